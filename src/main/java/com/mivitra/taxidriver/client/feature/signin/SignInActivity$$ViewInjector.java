/*
 * Binds the sign-in form onto a SignInActivity. inject finds the phone field, the password field
 * and the sign-in button in source, and stores all three in the target's fields. It sends
 * debounced clicks on the button to onSignInClick. reset nulls the three fields, so the target
 * stops holding the views, while the button keeps its listener.
 */
package com.mivitra.taxidriver.client.feature.signin;

import android.view.View;
import com.mivitra.taxidriver.R;
import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

public class SignInActivity$$ViewInjector<T extends com.mivitra.taxidriver.client.feature.signin.SignInActivity> implements Injector<T> {
  @Override public void inject(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edtPhone, "field 'edtPhone'");
    target.edtPhone = finder.castView(view, R.id.edtPhone, "field 'edtPhone'");
    view = finder.findRequiredView(source, R.id.edtPassword, "field 'edtPassword'");
    target.edtPassword = finder.castView(view, R.id.edtPassword, "field 'edtPassword'");
    view = finder.findRequiredView(source, R.id.btnSignIn, "field 'btnSignIn' and method 'onSignInClick'");
    target.btnSignIn = finder.castView(view, R.id.btnSignIn, "field 'btnSignIn'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onSignInClick();
        }
      });
  }

  @Override public void reset(T target) {
    target.edtPhone = null;
    target.edtPassword = null;
    target.btnSignIn = null;
  }
}

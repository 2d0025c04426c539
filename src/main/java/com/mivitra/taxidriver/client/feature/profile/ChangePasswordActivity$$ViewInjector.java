/*
 * Binds ChangePasswordActivity's three input fields, edtOldPass, edtNewPass and edtConfirmPass, to
 * the views of the same ids. Each is required, so a layout without one stops inject with an error
 * naming the field.
 */
package com.mivitra.taxidriver.client.feature.profile;

import android.view.View;
import com.mivitra.taxidriver.R;
import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

public class ChangePasswordActivity$$ViewInjector<T extends com.mivitra.taxidriver.client.feature.profile.ChangePasswordActivity> implements Injector<T> {
  @Override public void inject(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edtOldPass, "field 'edtOldPass'");
    target.edtOldPass = finder.castView(view, R.id.edtOldPass, "field 'edtOldPass'");
    view = finder.findRequiredView(source, R.id.edtNewPass, "field 'edtNewPass'");
    target.edtNewPass = finder.castView(view, R.id.edtNewPass, "field 'edtNewPass'");
    view = finder.findRequiredView(source, R.id.edtConfirmPass, "field 'edtConfirmPass'");
    target.edtConfirmPass = finder.castView(view, R.id.edtConfirmPass, "field 'edtConfirmPass'");
  }

  /**
   * Nulls all three fields so the activity holds none of the input views after reset.
   */
  @Override public void reset(T target) {
    target.edtOldPass = null;
    target.edtNewPass = null;
    target.edtConfirmPass = null;
  }
}

/*
 * Binds TermOfUseActivity's wvTerm to the view R.id.wvTermOfUse through ButterKnife. inject must
 * run after the layout is set, since a missing view fails the lookup, and reset drops the
 * reference again.
 */
package com.mivitra.taxidriver.client.feature.about;

import android.view.View;
import com.mivitra.taxidriver.R;
import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

public class TermOfUseActivity$$ViewInjector<T extends com.mivitra.taxidriver.client.feature.about.TermOfUseActivity> implements Injector<T> {
  @Override public void inject(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.wvTermOfUse, "field 'wvTerm'");
    target.wvTerm = finder.castView(view, R.id.wvTermOfUse, "field 'wvTerm'");
  }

  @Override public void reset(T target) {
    target.wvTerm = null;
  }
}

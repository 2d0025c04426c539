/*
 * Binds PlateNumberActivity's lvPlateNumber to the view R.id.lvPlateNumber through ButterKnife,
 * failing inject if the layout lacks it; reset nulls the field again.
 */
package com.mivitra.taxidriver.client.feature.profile;

import android.view.View;
import com.mivitra.taxidriver.R;
import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

public class PlateNumberActivity$$ViewInjector<T extends com.mivitra.taxidriver.client.feature.profile.PlateNumberActivity> implements Injector<T> {
  @Override public void inject(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.lvPlateNumber, "field 'lvPlateNumber'");
    // castView converts the found view to the field's declared type.
    target.lvPlateNumber = finder.castView(view, R.id.lvPlateNumber, "field 'lvPlateNumber'");
  }

  @Override public void reset(T target) {
    target.lvPlateNumber = null;
  }
}

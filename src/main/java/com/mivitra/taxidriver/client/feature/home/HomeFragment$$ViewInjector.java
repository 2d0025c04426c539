/*
 * Binds HomeFragment's four view fields from the layout through ButterKnife's Finder, and wires
 * the location and hailing buttons to the fragment's click handlers. inject must run before the
 * fragment reads those fields, and reset clears them again.
 */
package com.mivitra.taxidriver.client.feature.home;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

public class HomeFragment$$ViewInjector<T extends HomeFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView reports the quoted description when the id has no view, and castView
    // converts the view to the field's declared type.
    view = finder.findRequiredView(source, R.id.tvCarTypeHome, "field 'tvCarTypeHome'");
    target.tvCarTypeHome = finder.castView(view, R.id.tvCarTypeHome, "field 'tvCarTypeHome'");
    view = finder.findRequiredView(source, R.id.tvPlateNumberHome, "field 'tvPlateNumberHome'");
    target.tvPlateNumberHome = finder.castView(view, R.id.tvPlateNumberHome, "field 'tvPlateNumberHome'");
    view = finder.findRequiredView(source, R.id.btnSelectCar, "field 'btnSelectCar'");
    target.btnSelectCar = finder.castView(view, R.id.btnSelectCar, "field 'btnSelectCar'");
    view = finder.findRequiredView(source, R.id.llGoneInHome, "field 'llGoneInHome'");
    target.llGoneInHome = finder.castView(view, R.id.llGoneInHome, "field 'llGoneInHome'");
    view = finder.findRequiredView(source, R.id.btnLocation, "method 'onLocationClick'");
    // DebouncingOnClickListener drops clicks that follow too closely, so a double tap calls
    // onLocationClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onLocationClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btnHailing, "method 'onHailingClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onHailingClick();
      }
    });
  }

  /**
   * Only the four fields are nulled; the button listeners stay on their views.
   */
  @Override public void reset(T target) {
    target.tvCarTypeHome = null;
    target.tvPlateNumberHome = null;
    target.btnSelectCar = null;
    target.llGoneInHome = null;
  }
}

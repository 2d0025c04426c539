/*
 * Routes taps on btnSelectCar to onSelectCarClick and taps on btnLocation to onLocationClick of
 * SelectCarActivity, each through a debouncing ButterKnife listener that swallows rapid repeat
 * taps. Both views must be in the layout when inject runs.
 */
package com.mivitra.taxidriver.client.feature.home;

import android.view.View;
import com.mivitra.taxidriver.R;
import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

public class SelectCarActivity$$ViewInjector<T extends com.mivitra.taxidriver.client.feature.home.SelectCarActivity> implements Injector<T> {
  @Override public void inject(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btnSelectCar, "method 'onSelectCarClick'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onSelectCarClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btnLocation, "method 'onLocationClick'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onLocationClick();
        }
      });
  }

  /**
   * Left empty: the two views are only given listeners, never stored on the target, so nothing
   * needs nulling.
   */
  @Override public void reset(T target) {
  }
}

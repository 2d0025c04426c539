/*
 * Binds the drop-off screen's views and click handlers onto a DropOffFragment for ButterKnife.
 * inject looks up five required views by id and casts them into the fragment's fields. It also
 * attaches debouncing click listeners that forward taps on three other views to onEditTo,
 * onNavigatorDropOffClick and onDropOffClick. reset clears the five view fields again.
 */
package com.mivitra.taxidriver.client.feature.drop;

import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

public class DropOffFragment$$ViewInjector<T extends DropOffFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup carries a description that names the field or method in the error raised when
    // the id is missing from source, so the layout must contain every id used here.
    view = finder.findRequiredView(source, R.id.tvAddressFromPickUp, "field 'tvAddressFromPickUp'");
    target.tvAddressFromPickUp = finder.castView(view, R.id.tvAddressFromPickUp, "field 'tvAddressFromPickUp'");
    view = finder.findRequiredView(source, R.id.tvZipCodeFrom, "field 'tvZipCodeFrom'");
    target.tvZipCodeFrom = finder.castView(view, R.id.tvZipCodeFrom, "field 'tvZipCodeFrom'");
    view = finder.findRequiredView(source, R.id.tvAddressToPickUp, "field 'tvAddressToPickUp'");
    target.tvAddressToPickUp = finder.castView(view, R.id.tvAddressToPickUp, "field 'tvAddressToPickUp'");
    view = finder.findRequiredView(source, R.id.tvZipCodeTo, "field 'tvZipCodeTo'");
    target.tvZipCodeTo = finder.castView(view, R.id.tvZipCodeTo, "field 'tvZipCodeTo'");
    view = finder.findRequiredView(source, R.id.tvDurationNM, "field 'tvDurationNM'");
    target.tvDurationNM = finder.castView(view, R.id.tvDurationNM, "field 'tvDurationNM'");
    // Click-only views are not stored in fields; the anonymous listener captures target, so each
    // of these views holds a reference to the fragment through its listener.
    view = finder.findRequiredView(source, R.id.tvEditToDrop, "method 'onEditTo'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onEditTo();
        }
      });
    view = finder.findRequiredView(source, R.id.btnNavigatorDropOff, "method 'onNavigatorDropOffClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onNavigatorDropOffClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btnDropOff, "method 'onDropOffClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onDropOffClick();
        }
      });
  }

  /**
   * Nulls exactly the five fields that inject assigned; the click listeners stay attached to their
   * views.
   */
  @Override public void reset(T target) {
    target.tvAddressFromPickUp = null;
    target.tvZipCodeFrom = null;
    target.tvAddressToPickUp = null;
    target.tvZipCodeTo = null;
    target.tvDurationNM = null;
  }
}

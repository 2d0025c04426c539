/*
 * Binds ReportFragment's views and click handlers. inject looks up each view by id in the given
 * source, casts it and stores it in the fragment's fields. It also attaches listeners that forward
 * taps on the two date labels and the view-report button to their handler methods. reset clears
 * the three stored view fields so the fragment stops holding them.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

public class ReportFragment$$ViewInjector<T extends com.mivitra.taxidriver.client.feature.report.ReportFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // If the id is missing from the layout, findRequiredView raises an error whose text names the
    // quoted field or method.
    view = finder.findRequiredView(source, R.id.spnPaymentType, "field 'spnPaymentType'");
    target.spnPaymentType = finder.castView(view, R.id.spnPaymentType, "field 'spnPaymentType'");
    view = finder.findRequiredView(source, R.id.tvStartDate, "field 'tvStartDate' and method 'onStartDateClick'");
    target.tvStartDate = finder.castView(view, R.id.tvStartDate, "field 'tvStartDate'");
    // DebouncingOnClickListener ignores a click that comes before the previous one has been
    // handled, so a quick double tap calls the handler once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onStartDateClick();
        }
      });
    view = finder.findRequiredView(source, R.id.tvEndDate, "field 'tvEndDate' and method 'onEndDateClick'");
    target.tvEndDate = finder.castView(view, R.id.tvEndDate, "field 'tvEndDate'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onEndDateClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btnViewReport, "method 'onViewClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onViewClick();
        }
      });
  }

  @Override public void reset(T target) {
    target.spnPaymentType = null;
    target.tvStartDate = null;
    target.tvEndDate = null;
  }
}

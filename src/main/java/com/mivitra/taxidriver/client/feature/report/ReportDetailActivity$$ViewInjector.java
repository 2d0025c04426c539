/*
 * Binds the report screen's views to the fields of a ReportDetailActivity, wires the retry click,
 * and later clears those fields again. inject looks up each id in source through the ButterKnife
 * Finder, which throws if a required view is missing, and casts it to the field's type. The
 * description strings only name the field or method for that failure message. reset sets every
 * field inject assigned back to null, so the activity keeps no view references after unbinding.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

/**
 * Generic over T so one injector serves ReportDetailActivity and any subclass of it; it writes the
 * activity's package-private fields directly because both classes share a package.
 */
public class ReportDetailActivity$$ViewInjector<T extends ReportDetailActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.lvAllReport, "field 'lvReport'");
    target.lvReport = finder.castView(view, R.id.lvAllReport, "field 'lvReport'");
    view = finder.findRequiredView(source, R.id.tvTotalNumberOfReceiptAll, "field 'tvNumOfReceipt'");
    target.tvNumOfReceipt = finder.castView(view, R.id.tvTotalNumberOfReceiptAll, "field 'tvNumOfReceipt'");
    view = finder.findRequiredView(source, R.id.tvTotalMoneyFareAll, "field 'tvTotalFare'");
    target.tvTotalFare = finder.castView(view, R.id.tvTotalMoneyFareAll, "field 'tvTotalFare'");
    view = finder.findRequiredView(source, R.id.tvTotalMoneyASurchargeAll, "field 'tvTotalAirport'");
    target.tvTotalAirport = finder.castView(view, R.id.tvTotalMoneyASurchargeAll, "field 'tvTotalAirport'");
    view = finder.findRequiredView(source, R.id.tvTotalRushHourAll, "field 'tvTotalRushHour'");
    target.tvTotalRushHour = finder.castView(view, R.id.tvTotalRushHourAll, "field 'tvTotalRushHour'");
    view = finder.findRequiredView(source, R.id.tvTotalHeavyTraficAll, "field 'tvTotalHeavyTraffic'");
    target.tvTotalHeavyTraffic = finder.castView(view, R.id.tvTotalHeavyTraficAll, "field 'tvTotalHeavyTraffic'");
    view = finder.findRequiredView(source, R.id.tvTotalMoneyBookFeeAll, "field 'tvTotalBookingFee'");
    target.tvTotalBookingFee = finder.castView(view, R.id.tvTotalMoneyBookFeeAll, "field 'tvTotalBookingFee'");
    view = finder.findRequiredView(source, R.id.tvTotalTipsAll, "field 'tvTotalTip'");
    target.tvTotalTip = finder.castView(view, R.id.tvTotalTipsAll, "field 'tvTotalTip'");
    view = finder.findRequiredView(source, R.id.tvTotalPromoAll, "field 'tvTotalPromo'");
    target.tvTotalPromo = finder.castView(view, R.id.tvTotalPromoAll, "field 'tvTotalPromo'");
    view = finder.findRequiredView(source, R.id.tvTotalAll, "field 'tvTotal'");
    target.tvTotal = finder.castView(view, R.id.tvTotalAll, "field 'tvTotal'");
    view = finder.findRequiredView(source, R.id.tvTotalOtherAll, "field 'tvTotalOtherFeesAll'");
    target.tvTotalOtherFeesAll = finder.castView(view, R.id.tvTotalOtherAll, "field 'tvTotalOtherFeesAll'");
    view = finder.findRequiredView(source, R.id.tvTotalTechFeeAll, "field 'tvTotalTechFeeAll'");
    target.tvTotalTechFeeAll = finder.castView(view, R.id.tvTotalTechFeeAll, "field 'tvTotalTechFeeAll'");
    view = finder.findRequiredView(source, R.id.tvTotalTaxAll, "field 'tvTotalTaxAll'");
    target.tvTotalTaxAll = finder.castView(view, R.id.tvTotalTaxAll, "field 'tvTotalTaxAll'");
    view = finder.findRequiredView(source, R.id.tvTotalSubtotalAll, "field 'tvTotalSubtotalAll'");
    target.tvTotalSubtotalAll = finder.castView(view, R.id.tvTotalSubtotalAll, "field 'tvTotalSubtotalAll'");
    // One view gets both the field and the click handler, so the description names both for the
    // missing-view message.
    view = finder.findRequiredView(source, R.id.tvNoResultLM, "field 'tvNoResultLM' and method 'onRetryLoad'");
    target.tvNoResultLM = finder.castView(view, R.id.tvNoResultLM, "field 'tvNoResultLM'");
    // DebouncingOnClickListener ignores clicks that arrive before it re-enables after a handled
    // one, so a quick double tap on the retry row starts one page request rather than two.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onRetryLoad();
        }
      });
    // mProgressBar is typed as a plain View, so no cast is needed and any view class in the layout
    // fits this id.
    view = finder.findRequiredView(source, R.id.pbReport, "field 'mProgressBar'");
    target.mProgressBar = view;
  }

  /**
   * Nulls the same fields inject set; the click listener attached to tvNoResultLM is not removed
   * here.
   */
  @Override public void reset(T target) {
    target.lvReport = null;
    target.tvNumOfReceipt = null;
    target.tvTotalFare = null;
    target.tvTotalAirport = null;
    target.tvTotalRushHour = null;
    target.tvTotalHeavyTraffic = null;
    target.tvTotalBookingFee = null;
    target.tvTotalTip = null;
    target.tvTotalPromo = null;
    target.tvTotal = null;
    target.tvTotalOtherFeesAll = null;
    target.tvTotalTechFeeAll = null;
    target.tvTotalTaxAll = null;
    target.tvTotalSubtotalAll = null;
    target.tvNoResultLM = null;
    target.mProgressBar = null;
  }
}

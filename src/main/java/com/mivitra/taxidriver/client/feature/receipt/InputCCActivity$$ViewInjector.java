/*
 * Connects the card entry screen's views to an InputCCActivity in the ButterKnife injector form.
 * inject finds each required view by id in the source, casts it to the field's type and stores it
 * on the target. It then gives the scan button a listener that calls onScanCardClick. reset nulls
 * the seven view fields so the activity stops holding the views.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

public class InputCCActivity$$ViewInjector<T extends InputCCActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails on a missing id instead of returning null, and the quoted text names
    // the field in that failure message.
    view = finder.findRequiredView(source, R.id.edtCardHolder, "field 'mHolderEt'");
    target.mHolderEt = finder.castView(view, R.id.edtCardHolder, "field 'mHolderEt'");
    view = finder.findRequiredView(source, R.id.edtCardNumber, "field 'mCardEt'");
    target.mCardEt = finder.castView(view, R.id.edtCardNumber, "field 'mCardEt'");
    view = finder.findRequiredView(source, R.id.edtExpDate, "field 'mMonthYearEt'");
    target.mMonthYearEt = finder.castView(view, R.id.edtExpDate, "field 'mMonthYearEt'");
    view = finder.findRequiredView(source, R.id.edtCVV, "field 'mCvvEt'");
    target.mCvvEt = finder.castView(view, R.id.edtCVV, "field 'mCvvEt'");
    view = finder.findRequiredView(source, R.id.edtPostalCode, "field 'mZipEt'");
    target.mZipEt = finder.castView(view, R.id.edtPostalCode, "field 'mZipEt'");
    view = finder.findRequiredView(source, R.id.formBrain, "field 'mBrainLayout'");
    target.mBrainLayout = finder.castView(view, R.id.formBrain, "field 'mBrainLayout'");
    view = finder.findRequiredView(source, R.id.formMercury, "field 'mMercuryLayout'");
    target.mMercuryLayout = finder.castView(view, R.id.formMercury, "field 'mMercuryLayout'");
    view = finder.findRequiredView(source, R.id.btnScanCard, "method 'onScanCardClick'");
    // DebouncingOnClickListener ignores repeated clicks that arrive in quick succession, so a
    // double tap starts onScanCardClick once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onScanCardClick();
        }
      });
  }

  /**
   * The scan button keeps its listener; only the field references are cleared.
   */
  @Override public void reset(T target) {
    target.mHolderEt = null;
    target.mCardEt = null;
    target.mMonthYearEt = null;
    target.mCvvEt = null;
    target.mZipEt = null;
    target.mBrainLayout = null;
    target.mMercuryLayout = null;
  }
}

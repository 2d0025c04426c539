/*
 * Connects the payment completed screen's views to a PaymentCompletedActivity in the ButterKnife
 * injector form. inject binds the payment method label, the total label and the email field by id.
 * It routes clicks on the done and send mail buttons through debouncing listeners to onDoneClick
 * and onSendEmail. reset clears only the three field references and leaves the buttons' listeners
 * in place.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

public class PaymentCompletedActivity$$ViewInjector<T extends PaymentCompletedActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvPaymentMethod, "field 'tvPaymentMethod'");
    target.tvPaymentMethod = finder.castView(view, R.id.tvPaymentMethod, "field 'tvPaymentMethod'");
    view = finder.findRequiredView(source, R.id.tvTotal, "field 'tvTotal'");
    target.tvTotal = finder.castView(view, R.id.tvTotal, "field 'tvTotal'");
    view = finder.findRequiredView(source, R.id.edtEmail, "field 'edtEmail'");
    target.edtEmail = finder.castView(view, R.id.edtEmail, "field 'edtEmail'");
    // The view variable is reused for each button, and each listener captures target, so clicks
    // reach the activity bound by this call.
    view = finder.findRequiredView(source, R.id.btnDone, "method 'onDoneClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onDoneClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btnSendMail, "method 'onSendEmail'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onSendEmail();
        }
      });
  }

  @Override public void reset(T target) {
    target.tvPaymentMethod = null;
    target.tvTotal = null;
    target.edtEmail = null;
  }
}

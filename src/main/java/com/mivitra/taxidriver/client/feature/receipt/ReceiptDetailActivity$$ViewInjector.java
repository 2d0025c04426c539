/*
 * Wires ReceiptDetailActivity's ButterKnife-annotated fields and click handlers to views found in
 * source. inject looks up each required view by ID and assigns llSrc and tbScrollReceipt. It
 * attaches debouncing click listeners that forward to onScrollClick, onStatusClick or
 * onSubTotalClick. reset clears the two view fields again.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

public class ReceiptDetailActivity$$ViewInjector<T extends com.mivitra.taxidriver.client.feature.receipt.ReceiptDetailActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // One lookup serves both the field and its click handler; the description string only names
    // them in the error ButterKnife raises when the view is missing.
    view = finder.findRequiredView(source, R.id.llSrc, "field 'llSrc' and method 'onScrollClick'");
    target.llSrc = finder.castView(view, R.id.llSrc, "field 'llSrc'");
    // DebouncingOnClickListener ignores a second click arriving right after the first, so a double
    // tap does not run the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onScrollClick();
      }
    });
    view = finder.findRequiredView(source, R.id.tbScrollReceipt, "field 'tbScrollReceipt'");
    target.tbScrollReceipt = finder.castView(view, R.id.tbScrollReceipt, "field 'tbScrollReceipt'");
    ((View) finder.findRequiredView(source, R.id.trStatus, "method 'onStatusClick'")).setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onStatusClick();
      }
    });
    ((View) finder.findRequiredView(source, R.id.trCustomer, "method 'onStatusClick'")).setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onStatusClick();
      }
    });
    ((View) finder.findRequiredView(source, R.id.view1, "method 'onStatusClick'")).setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onStatusClick();
      }
    });
    ((View) finder.findRequiredView(source, R.id.ivScrollReceiptDetail, "method 'onScrollClick'")).setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onScrollClick();
      }
    });
    ((View) finder.findRequiredView(source, R.id.llSubtotal, "method 'onSubTotalClick'")).setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSubTotalClick();
      }
    });
  }

  @Override public void reset(T target) {
    target.llSrc = null;
    target.tbScrollReceipt = null;
  }
}

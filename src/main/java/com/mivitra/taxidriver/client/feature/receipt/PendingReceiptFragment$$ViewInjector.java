/*
 * Connects the receipt fragment's fields to the views in its layout and routes that layout's
 * clicks and basic-fare text changes to the fragment's handlers. inject looks up each required
 * view by id from the given source, casts it to the field's type where needed and stores it on the
 * target. Four clicks and one text listener are attached while injecting. reset later clears the
 * stored references, so the fragment must not touch these fields after reset until inject runs
 * again.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

/**
 * The type bound lets the one injector serve the fragment and any subclass, and each handler calls
 * the target as that subclass.
 */
public class PendingReceiptFragment$$ViewInjector<T extends PendingReceiptFragment> implements ButterKnife.Injector<T> {
    /**
     * finder decides how source is searched for ids, so the same code can bind against a root view
     * or another container. Every lookup here is required, so a layout missing any of these ids
     * fails during inject rather than leaving a null field.
     */
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The third argument only labels the error that findRequiredView raises when the id is
        // absent. It names the field and, where there is one, the bound method.
        view = finder.findRequiredView(source, R.id.rlTax, "field 'rlTax'");
        target.rlTax = finder.castView(view, R.id.rlTax, "field 'rlTax'");
        view = finder.findRequiredView(source, R.id.rlBookingFee, "field 'rlBookingFee'");
        target.rlBookingFee = finder.castView(view, R.id.rlBookingFee, "field 'rlBookingFee'");
        view = finder.findRequiredView(source, R.id.viewBF, "field 'viewBF'");
        // These divider views are stored as plain View with no cast, because their fields are
        // declared as View.
        target.viewBF = view;
        view = finder.findRequiredView(source, R.id.viewTax, "field 'viewTax'");
        target.viewTax = view;
        // This one lookup serves both a field and a click handler, so the same view is cast for
        // the field and then given its listener.
        view = finder.findRequiredView(source, R.id.btnCustomerPay, "field 'mButtonCustomerPay' and method 'onCustomerPay'");
        target.mButtonCustomerPay = finder.castView(view, R.id.btnCustomerPay, "field 'mButtonCustomerPay'");
        // DebouncingOnClickListener drops taps that arrive in quick succession after one it has
        // just handled. This keeps a double tap from calling the payment handler twice before it
        // can disable the button.
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            android.view.View p0
                    ) {
                        // target is declared final so the anonymous listener can capture it. The
                        // listener keeps that reference for as long as the view holds the
                        // listener.
                        target.onCustomerPay();
                    }
                });
        view = finder.findRequiredView(source, R.id.btnCash, "field 'mButtonPayCash' and method 'onCashClick'");
        target.mButtonPayCash = finder.castView(view, R.id.btnCash, "field 'mButtonPayCash'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            android.view.View p0
                    ) {
                        target.onCashClick();
                    }
                });
        view = finder.findRequiredView(source, R.id.btnInput, "field 'mButtonPayInput' and method 'onInputClick'");
        target.mButtonPayInput = finder.castView(view, R.id.btnInput, "field 'mButtonPayInput'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            android.view.View p0
                    ) {
                        target.onInputClick();
                    }
                });
        view = finder.findRequiredView(source, R.id.tvPromotion, "field 'tvPromotion'");
        target.tvPromotion = finder.castView(view, R.id.tvPromotion, "field 'tvPromotion'");
        view = finder.findRequiredView(source, R.id.tvTip, "field 'tvTip'");
        target.tvTip = finder.castView(view, R.id.tvTip, "field 'tvTip'");
        view = finder.findRequiredView(source, R.id.tvBookingFee, "field 'tvBookingFee'");
        target.tvBookingFee = finder.castView(view, R.id.tvBookingFee, "field 'tvBookingFee'");
        view = finder.findRequiredView(source, R.id.tvSymbolBookingFee, "field 'tvSymbolBookingFee'");
        target.tvSymbolBookingFee = finder.castView(view, R.id.tvSymbolBookingFee, "field 'tvSymbolBookingFee'");
        view = finder.findRequiredView(source, R.id.tvTechFee, "field 'tvTechFee'");
        target.tvTechFee = finder.castView(view, R.id.tvTechFee, "field 'tvTechFee'");
        view = finder.findRequiredView(source, R.id.tvSymbolTechFee, "field 'tvSymbolTechFee'");
        target.tvSymbolTechFee = finder.castView(view, R.id.tvSymbolTechFee, "field 'tvSymbolTechFee'");
        view = finder.findRequiredView(source, R.id.tvSymbolTax, "field 'tvSymbolTax'");
        target.tvSymbolTax = finder.castView(view, R.id.tvSymbolTax, "field 'tvSymbolTax'");
        view = finder.findRequiredView(source, R.id.tvSymbolTip, "field 'tvSymbolTip'");
        target.tvSymbolTip = finder.castView(view, R.id.tvSymbolTip, "field 'tvSymbolTip'");
        view = finder.findRequiredView(source, R.id.tvSymbolPromotion, "field 'tvSymbolPromotion'");
        target.tvSymbolPromotion = finder.castView(view, R.id.tvSymbolPromotion, "field 'tvSymbolPromotion'");
        view = finder.findRequiredView(source, R.id.tvSymbolSubTotal, "field 'tvSymbolSubTotal'");
        target.tvSymbolSubTotal = finder.castView(view, R.id.tvSymbolSubTotal, "field 'tvSymbolSubTotal'");
        view = finder.findRequiredView(source, R.id.tvSymbolTotal, "field 'tvSymbolTotal'");
        target.tvSymbolTotal = finder.castView(view, R.id.tvSymbolTotal, "field 'tvSymbolTotal'");
        view = finder.findRequiredView(source, R.id.symbolBasicFare, "field 'symbolBasicFare'");
        target.symbolBasicFare = finder.castView(view, R.id.symbolBasicFare, "field 'symbolBasicFare'");
        view = finder.findRequiredView(source, R.id.tvTax, "field 'tvTax'");
        target.tvTax = finder.castView(view, R.id.tvTax, "field 'tvTax'");
        view = finder.findRequiredView(source, R.id.tvTotalReceipt, "field 'tvTotalReceipt'");
        target.tvTotalReceipt = finder.castView(view, R.id.tvTotalReceipt, "field 'tvTotalReceipt'");
        view = finder.findRequiredView(source, R.id.tvSubTotal, "field 'tvSubTotal'");
        target.tvSubTotal = finder.castView(view, R.id.tvSubTotal, "field 'tvSubTotal'");
        // The basic-fare field is both stored and observed. Every edit, whether typed or set in
        // code, reaches the fragment through the TextWatcher below.
        view = finder.findRequiredView(source, R.id.editBasicFare, "field 'editBasicFare' and method 'onBasicFareTextChanged'");
        target.editBasicFare = finder.castView(view, R.id.editBasicFare, "field 'editBasicFare'");
        ((TextView) view).addTextChangedListener(
                new TextWatcher() {
                    @Override public void onTextChanged(
                            java.lang.CharSequence p0, int p1, int p2, int p3
                    ) {
                        // Only the new full text is forwarded; the start, before and count
                        // positions are dropped. So a setText on this field from the fragment's
                        // own code also runs onBasicFareTextChanged and recomputes the totals.
                        target.onBasicFareTextChanged(p0);
                    }
                    // beforeTextChanged and afterTextChanged are required by TextWatcher but
                    // unused, so they stay empty.
                    @Override public void beforeTextChanged(
                            java.lang.CharSequence p0, int p1, int p2, int p3
                    ) {  }
                    @Override public void afterTextChanged(
                            Editable p0
                    ) {  }
                });
        view = finder.findRequiredView(source, R.id.rlTechFee, "field 'rlTechFee'");
        target.rlTechFee = finder.castView(view, R.id.rlTechFee, "field 'rlTechFee'");
        view = finder.findRequiredView(source, R.id.viewBelowTF, "field 'viewBelowTF'");
        target.viewBelowTF = view;
        view = finder.findRequiredView(source, R.id.tvSubTotalMinimum, "field 'tvSubTotalMinimum'");
        target.tvSubTotalMinimum = finder.castView(view, R.id.tvSubTotalMinimum, "field 'tvSubTotalMinimum'");
        // imEdiSubTotal is bound only for its click, with no field, which is why reset has nothing
        // to clear for it.
        view = finder.findRequiredView(source, R.id.imEdiSubTotal, "method 'onSubTotalClick'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            android.view.View p0
                    ) {
                        target.onSubTotalClick();
                    }
                });
    }

    /**
     * Only field references are set to null here. The listeners attached in inject stay on the
     * views themselves, and there is no field for imEdiSubTotal to clear.
     */
    @Override public void reset(T target) {
        target.rlTax = null;
        target.rlBookingFee = null;
        target.viewBF = null;
        target.viewTax = null;
        target.mButtonCustomerPay = null;
        target.mButtonPayCash = null;
        target.mButtonPayInput = null;
        target.tvPromotion = null;
        target.tvTip = null;
        target.tvBookingFee = null;
        target.tvSymbolBookingFee = null;
        target.tvTechFee = null;
        target.tvSymbolTechFee = null;
        target.tvSymbolTax = null;
        target.tvSymbolTip = null;
        target.tvSymbolPromotion = null;
        target.tvSymbolSubTotal = null;
        target.tvSymbolTotal = null;
        target.symbolBasicFare = null;
        target.tvTax = null;
        target.tvTotalReceipt = null;
        target.tvSubTotal = null;
        target.editBasicFare = null;
        target.rlTechFee = null;
        target.viewBelowTF = null;
        target.tvSubTotalMinimum = null;
    }
}

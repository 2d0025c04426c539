/*
 * Connects the views of an inflated dialog layout to a ReceiptPendingDialog and wires its change
 * handlers. inject looks up each view by id in source, casts it to the type of the matching field
 * and stores it in the target. For the fare and other-fee inputs and the two checkboxes, it also
 * registers a listener that forwards every change to the dialog's matching handler method. reset
 * nulls the same fifteen fields that inject sets.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.mivitra.taxidriver.R;

/**
 * Writes the package-private fields of a ReceiptPendingDialog, or of a subclass, directly, so it
 * has to live in the same package as that class.
 */
public class ReceiptPendingDialog$$ViewInjector<T extends com.mivitra.taxidriver.client.feature.receipt.ReceiptPendingDialog> implements ButterKnife.Injector<T> {

    /**
     * source is the root view that the dialog passes to ButterKnife.inject. findRequiredView fails
     * with the given description if the id is absent, so every bound id must exist in that layout.
     * Listeners are added only here, so text set on these views before inject triggers nothing.
     */
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.llAirportSurcharge, "field 'llAirportSurcharge'");
        target.llAirportSurcharge = finder.castView(view, R.id.llAirportSurcharge, "field 'llAirportSurcharge'");
        view = finder.findRequiredView(source, R.id.llRushHour, "field 'llRushHour'");
        target.llRushHour = finder.castView(view, R.id.llRushHour, "field 'llRushHour'");
        view = finder.findRequiredView(source, R.id.llHeavyTraffic, "field 'llHeavyTraffic'");
        target.llHeavyTraffic = finder.castView(view, R.id.llHeavyTraffic, "field 'llHeavyTraffic'");
        view = finder.findRequiredView(source, R.id.llOthersFee, "field 'llOthersFee'");
        target.llOthersFee = finder.castView(view, R.id.llOthersFee, "field 'llOthersFee'");
        view = finder.findRequiredView(source, R.id.tvSymboOtherFee, "field 'mSymbolOtherFee'");
        target.mSymbolOtherFee = finder.castView(view, R.id.tvSymboOtherFee, "field 'mSymbolOtherFee'");
        // The description names the handler method as well, because this view drives a listener as
        // well as filling a field.
        view = finder.findRequiredView(source, R.id.edtOtherFee, "field 'edtOtherFee' and method 'onOtherTextChanged'");
        target.edtOtherFee = finder.castView(view, R.id.edtOtherFee, "field 'edtOtherFee'");
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(
                    CharSequence p0,
                    int p1,
                    int p2,
                    int p3
            ) {
                // Fires on every edit, including programmatic setText calls. The change details
                // are ignored, and the dialog rereads the text itself.
                target.onOtherTextChanged();
            }

            // Required by the TextWatcher interface; it does nothing.
            @Override
            public void beforeTextChanged(
                    CharSequence p0,
                    int p1,
                    int p2,
                    int p3
            ) {

            }

            // Required by the TextWatcher interface; it does nothing.
            @Override
            public void afterTextChanged(Editable p0) {

            }
        });
        view = finder.findRequiredView(source, R.id.tvSymbolFare, "field 'tvSymbolFare'");
        target.tvSymbolFare = finder.castView(view, R.id.tvSymbolFare, "field 'tvSymbolFare'");
        // This field is typed EditText, so castView yields an EditText here, while edtOtherFee
        // above is stored as a plain TextView.
        view = finder.findRequiredView(source, R.id.edtFare, "field 'edtFare' and method 'onFareTextChanged'");
        target.edtFare = finder.castView(view, R.id.edtFare, "field 'edtFare'");
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(
                    CharSequence p0,
                    int p1,
                    int p2,
                    int p3
            ) {
                target.onFareTextChanged();
            }

            @Override
            public void beforeTextChanged(
                    CharSequence p0,
                    int p1,
                    int p2,
                    int p3
            ) {

            }

            @Override
            public void afterTextChanged(Editable p0) {

            }
        });
        view = finder.findRequiredView(source, R.id.tvSymbolRushHour, "field 'tvSymbolRushHour'");
        target.tvSymbolRushHour = finder.castView(view, R.id.tvSymbolRushHour, "field 'tvSymbolRushHour'");
        view = finder.findRequiredView(source, R.id.tvRushHour, "field 'tvRushHour'");
        target.tvRushHour = finder.castView(view, R.id.tvRushHour, "field 'tvRushHour'");
        view = finder.findRequiredView(source, R.id.tvSymbolSubTotal, "field 'tvSymbolSubTotal'");
        target.tvSymbolSubTotal = finder.castView(view, R.id.tvSymbolSubTotal, "field 'tvSymbolSubTotal'");
        view = finder.findRequiredView(source, R.id.tvSubTotal, "field 'tvSubTotal'");
        target.tvSubTotal = finder.castView(view, R.id.tvSubTotal, "field 'tvSubTotal'");
        view = finder.findRequiredView(source, R.id.chbAirportSurchg, "field 'chbAirportSurchg' and method 'onAirportSurChecked'");
        target.chbAirportSurchg = finder.castView(view, R.id.chbAirportSurchg, "field 'chbAirportSurchg'");
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(
                    CompoundButton p0,
                    boolean p1
            ) {
                // The new state p1 is dropped; the dialog reads isChecked itself when it
                // recomputes.
                target.onAirportSurChecked();
            }
        });
        view = finder.findRequiredView(source, R.id.chbHeavyTraffic, "field 'chbHeavyTraffic' and method 'onHeavyTrafficChecked'");
        target.chbHeavyTraffic = finder.castView(view, R.id.chbHeavyTraffic, "field 'chbHeavyTraffic'");
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(
                    CompoundButton p0,
                    boolean p1
            ) {
                // This mirrors the airport checkbox: any toggle recomputes the subtotal in the
                // dialog.
                target.onHeavyTrafficChecked();
            }
        });
        view = finder.findRequiredView(source, R.id.tvSubTotalMinimum, "field 'tvSubTotalMinimum'");
        target.tvSubTotalMinimum = finder.castView(view, R.id.tvSubTotalMinimum, "field 'tvSubTotalMinimum'");
    }

    /**
     * Drops the view references from the target. The listeners stay attached to the views and
     * still refer to the target.
     */
    @Override public void reset(T target) {
        target.llAirportSurcharge = null;
        target.llRushHour = null;
        target.llHeavyTraffic = null;
        target.llOthersFee = null;
        target.mSymbolOtherFee = null;
        target.edtOtherFee = null;
        target.tvSymbolFare = null;
        target.edtFare = null;
        target.tvSymbolRushHour = null;
        target.tvRushHour = null;
        target.tvSymbolSubTotal = null;
        target.tvSubTotal = null;
        target.chbAirportSurchg = null;
        target.chbHeavyTraffic = null;
        target.tvSubTotalMinimum = null;
    }
}

/*
 * Builds a confirmation dialog for a pending receipt. The constructor inflates the layout, injects
 * its views, hides the rows for charges the receipt does not enable, and prefills values from the
 * PendingReceiptFragment. Each edit of the fare or other-fee text, and each toggle of either
 * checkbox, runs resetSubTotal, which sums the entered and enabled amounts and raises the result
 * to the receipt's minimum. The yes button parses the fare and other fee and passes them, with
 * both checkbox states, to fragment.setSubFare.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnCheckedChanged;
import butterknife.OnTextChanged;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.utils.NumberUtil;

/**
 * As a Builder it only configures the dialog; the caller still has to create or show it.
 */
public class ReceiptPendingDialog extends AlertDialog.Builder {

    @InjectView(R.id.llAirportSurcharge)
    RelativeLayout llAirportSurcharge;

    @InjectView(R.id.llRushHour)
    RelativeLayout llRushHour;

    @InjectView(R.id.llHeavyTraffic)
    RelativeLayout llHeavyTraffic;

    @InjectView(R.id.llOthersFee)
    RelativeLayout llOthersFee;

    @InjectView(R.id.tvSymboOtherFee)
    TextView mSymbolOtherFee;

    @InjectView(R.id.edtOtherFee)
    TextView edtOtherFee;

    @InjectView(R.id.tvSymbolFare)
    TextView tvSymbolFare;

    @InjectView(R.id.edtFare)
    EditText edtFare;

    @InjectView(R.id.tvSymbolRushHour)
    TextView tvSymbolRushHour;

    @InjectView(R.id.tvRushHour)
    TextView tvRushHour;

    @InjectView(R.id.tvSymbolSubTotal)
    TextView tvSymbolSubTotal;

    @InjectView(R.id.tvSubTotal)
    TextView tvSubTotal;

    @InjectView(R.id.chbAirportSurchg)
    CheckBox chbAirportSurchg;

    @InjectView(R.id.chbHeavyTraffic)
    CheckBox chbHeavyTraffic;

    @InjectView(R.id.tvSubTotalMinimum)
    TextView tvSubTotalMinimum;

    /**
     * Read by resetSubTotal to decide which amounts count and what the minimum is.
     */
    Receipt receipt;

    public ReceiptPendingDialog(final PendingReceiptFragment fragment) {

        super(fragment.getActivity(), R.style.AppCompat_AlertDialog);

        // Get the layout inflater
        LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.receipt_pending_dialog, null, false);

        // This must come before any use of the fields. It also attaches the change listeners, so
        // the setChecked and setText calls below already run resetSubTotal.
        ButterKnife.inject(this, view);
        setView(view);

        // This is assigned before those listener-triggering calls, so resetSubTotal never meets a
        // null receipt during construction.
        receipt = fragment.getReceipt();

        if (receipt.isAirportActive()) {
            chbAirportSurchg.setChecked(fragment.isAirportSurcharge());
        } else {
            llAirportSurcharge.setVisibility(View.GONE);
        }
        if (receipt.isHeavyTrafficActive()) {
            chbHeavyTraffic.setChecked(fragment.isHeavyTraffic());
        } else {
            llHeavyTraffic.setVisibility(View.GONE);
        }
        if (receipt.isRushHourActive()) {
            tvSymbolRushHour.setText(receipt.getCurrencySymbol());
            tvRushHour.setText(NumberUtil.roundNumber(receipt.getRushHour(), 2));
        } else {
            llRushHour.setVisibility(View.GONE);
        }
        if (receipt.isOtherFeeActive()) {
            mSymbolOtherFee.setText(receipt.getCurrencySymbol());
            double others = fragment.getOther();
            // A value of zero or less leaves the field empty, which resetSubTotal and the yes
            // button both read as 0.
            if (others > 0) {
                edtOtherFee.setText(NumberUtil.roundNumber(others, 2));
            }
        } else {
            llOthersFee.setVisibility(View.GONE);
        }
        tvSymbolFare.setText(receipt.getCurrencySymbol());
        tvSymbolSubTotal.setText(receipt.getCurrencySymbol());

        if (receipt.getFare() > 0) {
            edtFare.setText(NumberUtil.roundNumber(receipt.getFare(), 2));
            // Puts the cursor after the prefilled text so the user can keep typing at the end.
            edtFare.setSelection(edtFare.length());
        }

        // Needed because the handlers fire only on a change; with no fare and nothing checked,
        // nothing has run yet to fill tvSubTotal.
        resetSubTotal();
        setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty or unparsable text leaves the value at 0 instead of aborting the click.
                double fare = 0;
                try {
                    fare = Double.parseDouble(edtFare.getText().toString());
                } catch (NumberFormatException ignore) {
                    ignore.printStackTrace();
                }
                double other = 0;
                try {
                    other = Double.parseDouble(edtOtherFee.getText().toString());
                } catch (NumberFormatException ignore) {
                    ignore.printStackTrace();
                }
                // The checkbox states are read directly, so an unchecked box sends false whether
                // or not its row is visible.
                fragment.setSubFare(chbAirportSurchg.isChecked(), chbHeavyTraffic.isChecked(), fare, other);
            }
        });
        // This listener does nothing; the button just closes the dialog, and the fragment is not
        // called.
        setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
    }

    /**
     * Empty texts count as "0", and rush hour and other fee count only when the receipt enables
     * them. Example: fare "10", airport checked with surcharge 5, rush hour text "2", other empty,
     * minimum 20 gives 10+5+2+0=17. Since 17 is at or below 20, the subtotal shows 20 and the
     * minimum notice appears.
     */
    private void resetSubTotal() {
        try {
            String valueFare = "0";
            if (!TextUtils.isEmpty(edtFare.getText().toString())) {
                valueFare = edtFare.getText().toString();
            }
            String valueOther = "0";
            if (receipt.isOtherFeeActive() && !TextUtils.isEmpty(edtOtherFee.getText().toString())) {
                valueOther = edtOtherFee.getText().toString();
            }
            String valueRushHours = "0";
            if (receipt.isRushHourActive() && !TextUtils.isEmpty(tvRushHour.getText().toString())) {
                valueRushHours = tvRushHour.getText().toString();
            }
            double subTotal = Double.parseDouble(valueFare);
            if (chbAirportSurchg.isChecked()) {
                subTotal += receipt.getAirportSurcharge();
            }
            if (chbHeavyTraffic.isChecked()) {
                subTotal += receipt.getHeavyTraffic();
            }

            subTotal = subTotal + Double.parseDouble(valueRushHours) + Double.parseDouble(valueOther);
            // The comparison is <=, so a sum exactly equal to the minimum also shows the notice.
            if (subTotal <= receipt.getMinimum()) {
                subTotal = receipt.getMinimum();
                tvSubTotalMinimum.setVisibility(View.VISIBLE);
            } else {
                tvSubTotalMinimum.setVisibility(View.GONE);
            }
            tvSubTotal.setText(NumberUtil.roundNumber(subTotal, 2));
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    @OnCheckedChanged(R.id.chbHeavyTraffic)
    void onHeavyTrafficChecked() {
        resetSubTotal();
    }

    @OnCheckedChanged(R.id.chbAirportSurchg)
    void onAirportSurChecked() {
        resetSubTotal();
    }

    @OnTextChanged(R.id.edtFare)
    void onFareTextChanged() {
        resetSubTotal();
    }

    /**
     * Reached through the injector's TextWatcher on every change to the other-fee text, including
     * the prefill done in the constructor.
     */
    @OnTextChanged(R.id.edtOtherFee)
    void onOtherTextChanged() {
        try {
            resetSubTotal();
        } catch (NumberFormatException ignore) {
            ignore.printStackTrace();
        }
    }
}

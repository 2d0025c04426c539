/*
 * Shows the fare breakdown of a finished trip, lets the driver change the basic fare or
 * surcharges, and submits payment by cash, by passenger, or through card entry. The Receipt comes
 * from the arguments or saved state, and every fare change goes through resetTotalReceipt, which
 * applies the minimum and refreshes the subtotal and total. getPaymentObject builds the request
 * from the receipt and from amounts read back off the screen, and it records total and
 * paymentType. payment sends that request through callSocket. The outcome arrives as a
 * PaymentCompleteEvent on the Otto bus: on success the booking and receipt records are cleared and
 * PaymentCompletedActivity opens, otherwise the buttons are re-enabled.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.database.ReceiptDB;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.model.user.PaymentMethod;
import com.mivitra.taxidriver.client.core.payment.ErrorCode;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.NumberUtil;
import com.mivitra.taxidriver.client.feature.receipt.event.PaymentCompleteEvent;
import com.squareup.otto.Subscribe;

import java.util.List;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingReceiptFragment  extends DriverFragment {
    /**
     * These are the keys for the Receipt in arguments and saved state, and the extras passed to
     * InputCCActivity.
     */
    public static final String RECEIPT              = "receipt";
    public static final String PAYMENT_OBJECT       = "paymentObject";
    public static final String BOOK_ID              = "bookId";
    @InjectView(R.id.rlTax)
    RelativeLayout rlTax;
    @InjectView(R.id.rlTechFee)
    RelativeLayout rlTechFee;
    @InjectView(R.id.rlBookingFee)
    RelativeLayout rlBookingFee;
    @InjectView(R.id.viewBF)
    View viewBF;
    @InjectView(R.id.viewTax)
    View viewTax;
    @InjectView(R.id.viewBelowTF)
    View viewBelowTF;
    @InjectView(R.id.btnCustomerPay)
    Button mButtonCustomerPay;
    @InjectView(R.id.btnCash)
    Button mButtonPayCash;
    @InjectView(R.id.btnInput)
    Button mButtonPayInput;
    @InjectView(R.id.tvPromotion)
    TextView tvPromotion;
    @InjectView(R.id.tvTip)
    TextView tvTip;
    @InjectView(R.id.tvBookingFee)
    TextView tvBookingFee;
    @InjectView(R.id.tvSymbolBookingFee)
    TextView tvSymbolBookingFee;
    @InjectView(R.id.tvTechFee)
    TextView tvTechFee;
    @InjectView(R.id.tvSymbolTechFee)
    TextView tvSymbolTechFee;
    @InjectView(R.id.tvSymbolTax)
    TextView tvSymbolTax;
    @InjectView(R.id.tvSymbolTip)
    TextView tvSymbolTip;
    @InjectView(R.id.tvSymbolPromotion)
    TextView tvSymbolPromotion;
    @InjectView(R.id.tvSymbolSubTotal)
    TextView tvSymbolSubTotal;
    @InjectView(R.id.tvSymbolTotal)
    TextView tvSymbolTotal;
    @InjectView(R.id.symbolBasicFare)
    TextView symbolBasicFare;
    @InjectView(R.id.tvTax)
    TextView tvTax;
    @InjectView(R.id.tvTotalReceipt)
    TextView tvTotalReceipt;
    @InjectView(R.id.tvSubTotal)
    TextView tvSubTotal;
    @InjectView(R.id.tvSubTotalMinimum)
    TextView tvSubTotalMinimum;
    @InjectView(R.id.editBasicFare)
    EditText editBasicFare;
    private Receipt receipt;
    /**
     * Each flag adds its receipt amount to the subtotal only when true, and the payment request
     * sends 0.0 for that amount when false.
     */
    private boolean isAirportSurcharge, isHeavyTraffic;
    /**
     * This is 1 when the subtotal was raised to the receipt minimum and 0 otherwise, and it is
     * sent to the server as is. It is not saved with instance state, because resetTotalReceipt
     * sets it again whenever the view is rebuilt.
     */
    private int isMinimum;
    private double other;
    /**
     * paymentType and total are written by getPaymentObject and read by goToPaymentComplete. The
     * completion screen therefore shows the values from the most recent payment attempt.
     */
    int paymentType;
    double total;

    public double getOther() {
        return other;
    }

    public void setOther(double other) {
        this.other = other;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public void setReceipt(Receipt receipt) {
        this.receipt = receipt;
    }

    public boolean isAirportSurcharge() {
        return isAirportSurcharge;
    }

    public void setIsAirportSurcharge(boolean isAirportSurcharge) {
        this.isAirportSurcharge = isAirportSurcharge;
    }

    public boolean isHeavyTraffic() {
        return isHeavyTraffic;
    }

    public void setIsHeavyTraffic(boolean isHeavyTraffic) {
        this.isHeavyTraffic = isHeavyTraffic;
    }

    /**
     * Saved state takes precedence over arguments. When there is no saved state, the arguments
     * must hold a Receipt under RECEIPT, because later steps dereference it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            receipt = (Receipt) savedInstanceState.getSerializable(RECEIPT);
            isAirportSurcharge = savedInstanceState.getBoolean("isAirportSurcharge");
            isHeavyTraffic = savedInstanceState.getBoolean("isHeavyTraffic");
            other = savedInstanceState.getDouble("other", 0);
        } else {
            receipt = (Receipt) getArguments().getSerializable(RECEIPT);
        }

        initReceiptInfo();

        // All three pay buttons start hidden and are shown per fleet payment method. "credit"
        // shows both customer-pay and input, "cash" shows cash, and other types are ignored. A
        // null list leaves every button hidden.
        mButtonPayCash.setVisibility(View.GONE);
        mButtonCustomerPay.setVisibility(View.GONE);
        mButtonPayInput.setVisibility(View.GONE);

        List<PaymentMethod> listPaymentMethod = FleetInfoDB.getInstance(getActivity()).getListPaymentMethod();
        if(listPaymentMethod != null)
        {
            for(PaymentMethod method : listPaymentMethod)
            {
                switch (method.getType())
                {
                    case "credit":
                        mButtonCustomerPay.setVisibility(View.VISIBLE);
                        mButtonPayInput.setVisibility(View.VISIBLE);
                        break;
                    case "cash":
                        mButtonPayCash.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
        // Paying on the passenger's side needs a stored token. Without one, the customer-pay
        // button is hidden even when credit is enabled.
        if(TextUtils.isEmpty(receipt.getToken()))
            mButtonCustomerPay.setVisibility(View.GONE);
        // When the device switch setting is 1, the GPS-measured tour distance is shown as a
        // message.
        if(DeviceDB.getInstance(getActivity()).getSwitchStt() == 1) {
            Messages.showMessage(getActivity(), "Distance by GPS: " + receipt.getDistanceTour());
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.receipt_pending_activity;
    }

    /**
     * These are the same four values onViewCreated restores. The fare, as edited, survives inside
     * the serialized receipt.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(RECEIPT, receipt);
        outState.putBoolean("isAirportSurcharge", isAirportSurcharge);
        outState.putBoolean("isHeavyTraffic", isHeavyTraffic);
        outState.putDouble("other", other);
        super.onSaveInstanceState(outState);
    }

    /**
     * Any exception from the steps below is only logged, and every later step is skipped. For
     * example, a null getBookFrom would leave the tip, promotion and fare field unfilled.
     */
    public void initReceiptInfo(){
        try {
            setTitle(WordUtils.capitalize(getString(R.string.dropped_off)));

            tvSymbolSubTotal.setText(receipt.getCurrencySymbol());
            tvSymbolPromotion.setText(receipt.getCurrencySymbol());
            tvSymbolTip.setText(receipt.getCurrencySymbol());
            tvSymbolTotal.setText(receipt.getCurrencySymbol());
            symbolBasicFare.setText(receipt.getCurrencySymbol());

            // This runs before the tax and promotion rows are filled, so the receipt already holds
            // the recomputed subtotal from setSubTotal when those getters are called.
            resetTotalReceipt();

            if(receipt.isTaxActive()){
                tvSymbolTax.setText(receipt.getCurrencySymbol());
                tvTax.setText(NumberUtil.roundNumber(receipt.getTaxValueBaseOnSubTotal(), 2));
            }else{
                rlTax.setVisibility(View.GONE);
                viewTax.setVisibility(View.GONE);
            }

            // The booking-fee row appears only for bookings from "Partner", matched without regard
            // to case.
            if(receipt.getBookFrom().equalsIgnoreCase("Partner")){
                tvSymbolBookingFee.setText(receipt.getCurrencySymbol());
                tvBookingFee.setText(NumberUtil.roundNumber(receipt.getCommissionValue(), 2));
            }else{
                rlBookingFee.setVisibility(View.GONE);
                viewBF.setVisibility(View.GONE);
            }

            if(receipt.isTechFeeActive()){
                tvSymbolTechFee.setText(receipt.getCurrencySymbol());
                tvTechFee.setText(NumberUtil.roundNumber(receipt.getTechFeeValue(), 2));
            }else{
                rlTechFee.setVisibility(View.GONE);
                viewBelowTF.setVisibility(View.GONE);
            }

            tvTip.setText(NumberUtil.roundNumber(receipt.getTipValue(), 2));
            tvPromotion.setText(NumberUtil.roundNumber(receipt.getPromoValueBaseOnSubTotal(), 2));

            // set basic fare for input mode
            editBasicFare.setText(String.valueOf(receipt.getFare()));
            // This puts the cursor after the preset fare so typing appends to it. The setText
            // above has already triggered onBasicFareTextChanged, which recomputes the totals from
            // that fare.
            editBasicFare.setSelection(editBasicFare.length());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This applies surcharge flags, fare and other fees supplied from outside this fragment,
     * rounding the fare and the other fees to two places. The setText on the fare field re-runs
     * onBasicFareTextChanged as well, so totals are computed twice with the same inputs.
     */
    public void setSubFare(boolean isAirportSurcharge, boolean isHeavyTraffic, double fare, double other){
        setIsAirportSurcharge(isAirportSurcharge);
        setIsHeavyTraffic(isHeavyTraffic);
        setOther(NumberUtil.round(other,2));

        receipt.setFare(NumberUtil.round(fare, 2));
        editBasicFare.setText(String.valueOf(receipt.getFare()));
        resetTotalReceipt();
        tvTip.setText(NumberUtil.roundNumber(receipt.getTipValue(), 2));
        tvTechFee.setText(NumberUtil.roundNumber(receipt.getTechFeeValue(), 2));
        tvBookingFee.setText(NumberUtil.roundNumber(receipt.getCommissionValue(), 2));
        tvTax.setText(NumberUtil.roundNumber(receipt.getTaxValueBaseOnSubTotal(), 2));
        tvPromotion.setText(NumberUtil.roundNumber(receipt.getPromoValueBaseOnSubTotal(), 2));
    }

    /**
     * Empty text and a lone "." are skipped, leaving the previous fare and totals in place.
     * Partial entries such as "12." parse as 12.0, so the totals follow each keystroke.
     */
    @OnTextChanged(R.id.editBasicFare)
    void onBasicFareTextChanged(CharSequence text) {
        if(!TextUtils.isEmpty(text) && !text.toString().equals(".")) {
            receipt.setFare(Double.parseDouble(text.toString()));
            resetTotalReceipt();
            tvTip.setText(NumberUtil.roundNumber(receipt.getTipValue(), 2));
            tvTechFee.setText(NumberUtil.roundNumber(receipt.getTechFeeValue(), 2));
            tvBookingFee.setText(NumberUtil.roundNumber(receipt.getCommissionValue(), 2));
            tvTax.setText(NumberUtil.roundNumber(receipt.getTaxValueBaseOnSubTotal(), 2));
            tvPromotion.setText(NumberUtil.roundNumber(receipt.getPromoValueBaseOnSubTotal(), 2));
        }
    }

    /**
     * With a subtotal of 4.2 and a minimum of 5, the screen shows 5.0, the minimum label appears
     * and isMinimum becomes 1. A subtotal exactly equal to the minimum also counts as minimum.
     */
    private void resetTotalReceipt(){
        double subTotal = receipt.getSubTotal(isAirportSurcharge, isHeavyTraffic, other);
        //minimum check
        if (subTotal <= receipt.getMinimum()) {
            subTotal = NumberUtil.round(receipt.getMinimum(), 2);
            tvSubTotalMinimum.setVisibility(View.VISIBLE);
            isMinimum = 1;
        }else{
            subTotal = NumberUtil.round(subTotal,2);
            tvSubTotalMinimum.setVisibility(View.GONE);
            isMinimum = 0;
        }

        // The subtotal is shown with String.valueOf, so 5.0 appears as "5.0". The total below uses
        // roundNumber instead.
        tvSubTotal.setText(String.valueOf(subTotal));
        receipt.setSubTotal(subTotal);
        subTotal = receipt.getTotal(subTotal);
        // A negative total is shown as 0. getPaymentObject parses this text back, so the displayed
        // value is what is sent as total.
        if(subTotal < 0) subTotal = 0;
        tvTotalReceipt.setText(NumberUtil.roundNumber(subTotal, 2));
    }

    /**
     * The button is disabled before the request so repeated taps cannot send it twice.
     * setButtonClickable re-enables it on rejection, a network error or a failed result.
     */
    @OnClick(R.id.btnCustomerPay)
    void onCustomerPay() {
        Messages.showProgress(getActivity());
        mButtonCustomerPay.setClickable(false);
        payment(Receipt.PAY_BY_PASSENGER);
    }

    @OnClick(R.id.btnCash)
    void onCashClick() {
        Messages.showProgress(getActivity());
        mButtonPayCash.setClickable(false);
        payment(Receipt.PAY_BY_CASH);
    }

    /**
     * No server call is made here. The request JSON, built with PAY_BY_INPUT, and the booking id
     * go to InputCCActivity, and getPaymentObject also records total and paymentType for a later
     * FROM_INPUT completion. A displayed amount that cannot be parsed shows the correct-fare toast
     * instead.
     */
    @OnClick(R.id.btnInput)
    protected void onInputClick() {
        try {
            Intent intent = new Intent(getActivity(), InputCCActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(PAYMENT_OBJECT, getPaymentObject(Receipt.PAY_BY_INPUT).toString());
            intent.putExtra(BOOK_ID, receipt.getBookId());
            startActivity(intent);
        } catch (NumberFormatException e) {
            Messages.showToast(getActivity(), getString(R.string.input_correct_fare), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.imEdiSubTotal)
    void onSubTotalClick() {
        // The dialog gets this fragment, whose public setSubFare accepts new surcharges, a new
        // fare and other fees.
        ReceiptPendingDialog pendingDialog = new ReceiptPendingDialog(this);
        pendingDialog.show();
    }

    /**
     * The check uses the basic fare, not the total. A fare of 0 is refused even if the tip or fees
     * make the total positive. Otherwise a "complete" request in mode 1 is sent over the socket,
     * and its reply is handled in paymentComplete.
     */
    private void payment(int type) {
        try {
            JSONObject object = getPaymentObject(type);
            if(object.getDouble("fare") != 0) {
                RequestEvent event = new RequestEvent(object, "complete", this);
                event.setMode(1);
                callSocket(event);

            } else {
                Messages.showToast(getActivity(), getString(R.string.error_total_less_than), true);
                setButtonClickable();
            }

        } catch (NumberFormatException e) {
            Messages.showToast(getActivity(), getString(R.string.input_correct_fare), false);
            setButtonClickable();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only customer-pay and cash are re-enabled, since those are the only buttons the pay handlers
     * disable.
     */
    private void setButtonClickable(){
        mButtonCustomerPay.setClickable(true);
        mButtonPayCash.setClickable(true);
    }

    /**
     * The total, promotion, tip and tax are read back from the displayed text, so the request
     * carries exactly the rounded figures the driver sees. Text that Double.parseDouble rejects
     * throws NumberFormatException to the caller. Calling this also overwrites the total and
     * paymentType fields.
     */
    private JSONObject getPaymentObject(int type) throws JSONException, NumberFormatException {
        total = Double.parseDouble(tvTotalReceipt.getText().toString());
        paymentType = type;

        JSONObject object = new JSONObject();
        object.put("paymentType", paymentType);
        object.put("total", total);
        object.put("fare", receipt.getFare());
        // add heavy traffic + airport surcharge
        object.put("heavyTraffic", isHeavyTraffic ? receipt.getHeavyTraffic() : 0.0);
        object.put("airportSurcharge", isAirportSurcharge ? receipt.getAirportSurcharge() : 0.0);
        object.put("promoCode", receipt.getPromoCode());
        object.put("promoAmount", Double.parseDouble(tvPromotion.getText().toString()));
        object.put("tip", Double.parseDouble(tvTip.getText().toString()));
        object.put("techFee", NumberUtil.round(receipt.getTechFeeValue(),2));
        object.put("rushHour", receipt.getRushHour());
        object.put("partnerCommission", receipt.getCommissionValue());
        object.put("bookId", receipt.getBookId());
        // add tax
        object.put("tax", receipt.isTaxActive() ? Double.parseDouble(tvTax.getText().toString()) : 0.0);
        object.put("otherFees" , other);
        object.put("subTotal", receipt.getSubTotal());
        // add minimum
        object.put("isMinimum", isMinimum);

        return object;
    }

    @Override
    public void onRequestNetworkError(){
        setButtonClickable();
        super.onRequestNetworkError();
    }

    /**
     * Subscribed on the Otto bus. FROM_INPUT goes straight to the completion screen, FROM_RESULT
     * inspects the server reply, and any other action is ignored.
     */
    @Subscribe
    public void paymentComplete(PaymentCompleteEvent event) {
        switch (event.getAction()) {
            case PaymentCompleteEvent.FROM_INPUT:
                goToPaymentComplete();
                break;
            case PaymentCompleteEvent.FROM_RESULT:
                Messages.closeMessage();
                JSONObject object = (JSONObject) event.getObject();
                try {
                    // A reply without an integer returnCode throws JSONException, which is only
                    // logged, so neither the completion screen nor the buttons change.
                    int returnCode = object.getInt("returnCode");

                    switch (returnCode)
                    {
                        case 200:
                            try {
                                //auto/offline mode
                                JSONObject response = object.getJSONObject("response");
                                // A 200 response with onShift false marks the driver's status as 2
                                // locally and posts Operation(2) so other listeners see the
                                // change. Any failure in this block is logged and does not stop
                                // completion.
                                if(response.has("onShift"))
                                {
                                    boolean onShift = response.getBoolean("onShift");
                                    if(!onShift)
                                    {
                                        //force offline driver
                                        OperationDB.getInstance(getActivity()).updateStatusDriver(2);
                                        //notify offline status
                                        mBus.post(new Operation(2));
                                    }

                                }

                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }

                            // The booking and stored receipt are removed only on success, before
                            // leaving. The in-memory receipt still supplies the extras that
                            // follow.
                            BookDB.getInstance(getActivity()).deleteBook(receipt.getBookId());
                            ReceiptDB.getInstance(getActivity()).clear();

                            goToPaymentComplete();
                            break;
                        // 418 shows the generic payment-failure message, and every other code
                        // shows the message ErrorCode maps it to. Both cases re-enable the buttons
                        // for another try.
                        case 418:
                            setButtonClickable();
                            Messages.showToast(getActivity(), R.string.payment_fail, true);
                            break;
                        default:
                            setButtonClickable();
                            Messages.showToast(getActivity(), ErrorCode.getErrorCode(returnCode), true);
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * The total and payment type come from the last getPaymentObject call, not from the receipt.
     * FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing instance of
     * PaymentCompletedActivity in the task.
     */
    private void goToPaymentComplete(){
        Intent intent = new Intent(getActivity(), PaymentCompletedActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("receipt_symbol", receipt.getCurrencySymbol());
        intent.putExtra("bookId", receipt.getBookId());
        intent.putExtra("receipt_total", total);
        intent.putExtra("receipt_payment_type", paymentType);
        intent.putExtra("psgEmail", receipt.getPsgEmail());
        startActivity(intent);
    }
}

/*
 * Collects card details to pay a booking, submits them over the socket and reacts to the server's
 * reply. onCreate reads the booking's payment JSON from the intent and asks the server whether a
 * postal code is needed. That reply sets isShowZip, which later decides both whether the zip is
 * validated and whether it is sent. onSubmitClick checks the fields, then either sends "complete"
 * at once or first fetches a Braintree client token whose reply tokenizes the card. The socket
 * "complete" reply and a FROM_RESULT bus event both end in paymentComplete, which clears local
 * booking data on success or shows an error toast.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.InjectView;
import butterknife.OnClick;

import com.braintreepayments.api.Braintree;
import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.models.CardBuilder;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.database.ReceiptDB;
import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.model.user.PaymentMethod;
import com.mivitra.taxidriver.client.core.payment.CardEditText;
import com.mivitra.taxidriver.client.core.payment.CardHolderEditText;
import com.mivitra.taxidriver.client.core.payment.CardListener;
import com.mivitra.taxidriver.client.core.payment.CardType;
import com.mivitra.taxidriver.client.core.payment.CvvEditText;
import com.mivitra.taxidriver.client.core.payment.ErrorCode;
import com.mivitra.taxidriver.client.core.payment.MonthYearEditText;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.feature.receipt.event.PaymentCompleteEvent;
import com.mivitra.taxidriver.library.util.Log;
import com.squareup.otto.Subscribe;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card entry screen for paying a booking by card. It shows the formBrain or formMercury layout
 * depending on the fleet's "credit" gateway, and sends the card fields over the socket as a
 * "complete" request, or for a Braintree gateway the nonce the card is tokenized to.
 */
public class InputCCActivity extends DriverActivity implements CardListener, CardEditText.OnCardTypeChangedListener {
    @InjectView(R.id.edtCardHolder)
    CardHolderEditText mHolderEt;
    @InjectView(R.id.edtCardNumber)
    CardEditText mCardEt;
    @InjectView(R.id.edtExpDate)
    MonthYearEditText mMonthYearEt;
    @InjectView(R.id.edtCVV)
    CvvEditText mCvvEt;
    @InjectView(R.id.edtPostalCode)
    EditText mZipEt;
    @InjectView(R.id.formBrain)
    LinearLayout mBrainLayout;
    @InjectView(R.id.formMercury)
    RelativeLayout mMercuryLayout;
    @Inject
    ActionBar mActionBar;

    /**
     * The fleet's "credit" payment method; it is null when the fleet has none, and onSubmitClick
     * then treats the gateway as "mercury".
     */
    private PaymentMethod methods;
    public static final int SCAN_CARD = 100;
    /**
     * Booking payment data from the intent; onSubmitClick adds the card fields or the Braintree
     * nonce to this same object before sending it, so a second submit overwrites the same keys.
     */
    private JSONObject paymentObject;
    /**
     * Starts true, so the zip is required and sent until the isShowZipCode reply says otherwise.
     */
    private boolean isShowZip = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the injected edit texts, so they must already be bound when this runs.
        initListener();
        // The parse and the title share one try: if the extra is not valid JSON, the exception is
        // only printed, paymentObject stays null and the title is not set.
        try {
            paymentObject = new JSONObject(getIntent().getStringExtra("paymentObject"));
            String bookId = getIntent().getStringExtra("bookId");
            mActionBar.setTitle(getString(R.string.bookID) + ":" + bookId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // "mercury" shows the Mercury form and any other gateway shows the Brain form; with no
        // credit method neither visibility is changed, so the layout's own settings stay.
        methods = FleetInfoDB.getInstance(this).getPaymentMethods("credit");
        if (methods != null) {
            switch (methods.getGateway()) {
                case "mercury":
                    mBrainLayout.setVisibility(View.GONE);
                    mMercuryLayout.setVisibility(View.VISIBLE);
                    break;
                //default will be brain tree
                default:
                    mBrainLayout.setVisibility(View.VISIBLE);
                    mMercuryLayout.setVisibility(View.GONE);
                    break;
            }
        }

        // The answer comes back to onSocketResponse under "isShowZipCode" and shows or hides the
        // zip field.
        callSocket(new RequestEvent("isShowZipCode", this));
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.input_cc_activity;
    }

    private void initListener() {
        mCardEt.setOnCardTypeChangedListener(this);
        mCardEt.setFullTextListener(this);
        mMonthYearEt.setFullTextListener(this);
        mCvvEt.setFullTextListener(this);
    }

    @Override
    public void onFullTextChange(int pos) {
        if (pos == 0) {
            mMonthYearEt.requestFocus();
        } else if (pos == 1) {
            mCvvEt.requestFocus();
        } else {
            mZipEt.requestFocus();
        }
    }

    @Override
    public void onCardTypeChanged(CardType type) {
        mCvvEt.setCardType(type);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen without submitting and the done action submits; both return true
        // to mark the item as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.actionDone:
                onSubmitClick();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @OnClick(R.id.btnScanCard)
    public void onScanCardClick() {
        Intent scanIntent = new Intent(this, CardIOActivity.class);
        // disable unused features
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_USE_CARDIO_LOGO, false);
        // SCAN_CARD is arbitrary and is only used within this activity.
        startActivityForResult(scanIntent, SCAN_CARD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case SCAN_CARD:
                // A cancelled scan, or one without a result, leaves the card field unchanged. Only
                // the number is copied, because the scanner is not asked for expiry, CVV or postal
                // code.
                if (intent != null && intent.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                    CreditCard scanResult = intent.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                    mCardEt.setText(scanResult.cardNumber);
                }
                break;
        }
    }

    /**
     * Validates and submits the card. With no credit method the gateway defaults to "mercury",
     * which skips every field check.
     */
    public void onSubmitClick() {
        String gateWay = "mercury";
        if (methods != null) {
            gateWay = methods.getGateway();
        }

        // Checks run in field order and stop at the first failure with a single toast; for
        // example, an empty holder is reported before a bad card number. The zip is required only
        // while isShowZip is true.
        if (!gateWay.equals("mercury")) {
            if (TextUtils.isEmpty(mHolderEt.getText().toString())) {
                Messages.showToast(this, R.string.error_input_cardholder, false);
                return;
            }
            if (TextUtils.isEmpty(mCardEt.getCardNumber())) {
                Messages.showToast(this, R.string.error_input_card_number, false);
                return;
            }

            if (!mCardEt.isValid()) {
                Messages.showToast(this, R.string.error_card_number_invalid, false);
                return;
            }
            if (TextUtils.isEmpty(mMonthYearEt.getExpDate())) {
                Messages.showToast(this, R.string.error_input_exp_date, false);
                return;
            }
            if (!mMonthYearEt.getExpDate().contains("/") || !mMonthYearEt.isValid()) {
                Messages.showToast(this, R.string.error_exp_date_invalid_format, false);
                return;
            }
            if (TextUtils.isEmpty(mCvvEt.getText().toString())) {
                Messages.showToast(this, R.string.error_input_security_code, false);
                return;
            }

            if (!mCvvEt.isValid()) {
                Messages.showToast(this, R.string.cvv_invalid, false);
                return;
            }

            if (TextUtils.isEmpty(mZipEt.getText().toString()) && isShowZip) {
                Messages.showToast(this, R.string.postal_code_input_error, false);
                return;
            }
        }

        // Shown before the gateway branch; this method does not close it, and the handlers of
        // later replies close it.
        Messages.showProgress(this);

        // A Braintree fleet asks for a client token instead; its reply tokenizes the card and
        // sends "complete" with the nonce.
        if (gateWay.equals("Braintree")) {
            callSocket(new RequestEvent(QUPService.ACTION_GET_BRAINTREE_CLIENT_TOKEN, this));
            return;
        }

        try {
            // Any failure here, including a null paymentObject, is only printed.
            paymentObject.put("cardNumber", mCardEt.getCardNumber());
            paymentObject.put("expiredDate", mMonthYearEt.getExpDate());
            paymentObject.put("cvv", mCvvEt.getText().toString());
            paymentObject.put("cardHolder", mHolderEt.getText().toString());
            if (isShowZip)
                paymentObject.put("postalCode", mZipEt.getText().toString());
            RequestEvent event = new RequestEvent(paymentObject, "complete", this);
            event.setMode(1);
            callSocket(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestNetworkError() {
        super.onRequestNetworkError();
    }

    @Override
    public void onSocketResponse(final String action, final Object data) {
        switch (action) {
            case "getBraintreeClientToken":
                getBrainTreeClientTokenResponse((JSONObject) data);
                break;
            case "isShowZipCode":
                // Runs on the UI thread because it changes the zip field's visibility. data is
                // unboxed as a Boolean, so this reply must carry one.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ((boolean) data) {
                            isShowZip = true;
                            mZipEt.setVisibility(View.VISIBLE);
                        }
                        else {
                            isShowZip = false;
                            mZipEt.setVisibility(View.GONE);
                        }
                    }
                });
                break;
            case "complete":
                try {
                    // If the reply says the driver is no longer on shift, status 2 is stored and
                    // posted on the bus before the payment result is handled. A reply without
                    // onShift skips this step, and any exception is only printed.
                    JSONObject response = ((JSONObject) data).getJSONObject("response");
                    if (response.has("onShift") && !response.getBoolean("onShift")) {
                        OperationDB.getInstance(this).updateStatusDriver(2);
                        mBus.post(new Operation(2));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Closes the progress from onSubmitClick whether or not the shift update worked.
                Messages.closeMessage();
                paymentComplete((JSONObject) data);

                break;
        }
    }

    @Subscribe
    public void onPaymentComplete(PaymentCompleteEvent event) {
        switch (event.getAction()) {
            case PaymentCompleteEvent.FROM_RESULT:
                try {
                    JSONObject response = ((JSONObject) event.getObject()).getJSONObject("response");
                    if (response.has("onShift") && !response.getBoolean("onShift")) {
                        OperationDB.getInstance(this).updateStatusDriver(2);
                        mBus.post(new Operation(2));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Messages.closeMessage();
                paymentComplete((JSONObject) event.getObject());

                break;
        }
    }

    /**
     * Maps the reply's returnCode to an outcome. 200 deletes the booking with this intent's
     * bookId, clears the receipt table, posts FROM_INPUT and closes the screen. Each listed code
     * shows its own toast and keeps the screen open for correction, and any other code is turned
     * into a message by ErrorCode. A reply without returnCode is only printed, with no toast.
     */
    private void paymentComplete(JSONObject data) {
        try {
            int returnCode = data.getInt("returnCode");
            switch (returnCode) {
                case 200:
                    //delete receipt in local db
                    String bookId = getIntent().getStringExtra("bookId");
                    BookDB.getInstance(this).deleteBook(bookId);
                    ReceiptDB.getInstance(this).clear();
                    mBus.post(new PaymentCompleteEvent(PaymentCompleteEvent.FROM_INPUT));
                    finish();
                    break;
                case 421:
                    Messages.showToast(this, R.string.error_card_number_invalid, false);
                    break;
                case 429:
                    Messages.showToast(this, R.string.error_postal_code_invalid, false);
                    break;
                case 422:
                    Messages.showToast(this, R.string.error_exp_date_invalid_format, true);
                    break;
                case 430:
                    Messages.showToast(this, R.string.AVS_not_match, false);
                    break;
                case 431:
                    Messages.showToast(this, R.string.AVS_not_verified, false);
                    break;
                case 432:
                    Messages.showToast(this, R.string.cvv_invalid, false);
                    break;
                case 433:
                    Messages.showToast(this, R.string.cvv_not_match, false);
                    break;
                case 434:
                    Messages.showToast(this, R.string.cvv_not_veri, false);
                    break;
                case 435:
                    Messages.showToast(this, R.string.cvv_not_participate, false);
                    break;
                case 418:
                    Messages.showToast(this, R.string.payment_fail, true);
                    break;
                case 436:
                    Messages.showToast(this, R.string.stripe_card_declined, false);
                    break;
                case 437:
                    Messages.showToast(this, R.string.stripe_add_card_error, false);
                    break;
                default:
                    Messages.showToast(this, ErrorCode.getErrorCode(returnCode), true);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getBrainTreeClientTokenResponse(JSONObject data) {
        // On 200 the card entered on screen is tokenized with Braintree, and only the resulting
        // nonce, not the card fields, goes into paymentObject for the "complete" request. Any
        // other code shows a connection error.
        try {
            switch (data.getInt("returnCode")) {
                case 200:
                    JSONObject responseData = data.getJSONObject("response");
                    String clientToken = responseData.getString("clientToken");
                    Braintree brainTree = Braintree.getInstance(this, clientToken);
                    CardBuilder cardBuilder = new CardBuilder();
                    // The holder name is not passed to the card builder; the postal code is added
                    // only while the field is shown, as on the direct path.
                    cardBuilder.cardNumber(mCardEt.getCardNumber());
                    cardBuilder.expirationDate(mMonthYearEt.getExpDate());
                    cardBuilder.cvv(mCvvEt.getText().toString());
                    if (isShowZip)
                        cardBuilder.postalCode(mZipEt.getText().toString());

                    // Both listeners are registered before tokenize so that its result reaches
                    // them.
                    brainTree.addListener(new Braintree.PaymentMethodNonceListener() {
                        @Override
                        public void onPaymentMethodNonce(String paymentMethodNonce) {
                            try {
                                Log.d(TAG, "paymentMethodNonce :" + paymentMethodNonce);
                                paymentObject.put("payment_method_nonce", paymentMethodNonce);
                                // The gateway is set next to the nonce so the "complete" request
                                // names Braintree; mode 1 matches the direct path's request.
                                paymentObject.put("gateway", "Braintree");
                                RequestEvent event = new RequestEvent(paymentObject, "complete", InputCCActivity.this);
                                event.setMode(1);
                                callSocket(event);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });

                    brainTree.addListener(new Braintree.ErrorListener() {
                        @Override
                        public void onUnrecoverableError(Throwable throwable) {
                            // Either kind of error only closes the progress, so no message is
                            // shown and the entered card fields stay for another try.
                            Messages.closeMessage();
                        }

                        @Override
                        public void onRecoverableError(ErrorWithResponse errorWithResponse) {
                            Messages.closeMessage();
                        }
                    });

                    brainTree.tokenize(cardBuilder);
                    break;
                default:
                    Messages.showToast(this, R.string.error_connection, false);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Shows the result of a completed payment and lets the driver email the receipt before returning
 * to the main screen. onCreate fills the total and payment method from intent extras and keeps the
 * booking id. onSendEmail sends that id with the entered address in a "sendMailApp" socket
 * request. onSendMailResponse reports the outcome using the address saved in emailSent. Done and
 * back both go through onDoneClick, which reopens the main activity.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.utils.EmailValidator;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.ServiceUtil;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentCompletedActivity extends DriverActivity {
    @InjectView(R.id.tvPaymentMethod)
    TextView tvPaymentMethod;
    @InjectView(R.id.tvTotal)
    TextView tvTotal;
    @InjectView(R.id.edtEmail)
    EditText edtEmail;
    @Inject
    ActionBar mActionBar;

    /**
     * Intent extra keys that a caller uses to start this screen; RECEIPT_COMPLETE_FROM picks which
     * completion toast is shown.
     */
    public static final String RECEIPT_PAYMENT_TYPE = "receipt_payment_type";
    public static final String RECEIPT_SYMBOL = "receipt_symbol";
    public static final String RECEIPT_TOTAL = "receipt_total";
    public static final String PSG_EMAIL = "psgEmail";
    public static final String RECEIPT_COMPLETE_FROM = "completeFrom";
    public static final String RECEIPT_BOOK_ID = "bookId";

    private String bookId;
    /**
     * Address of the last send attempt, kept so the success toast names the address that was sent
     * even if the field is edited while waiting.
     */
    private String emailSent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        startServiceNotRunning();
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Joins the symbol and total with a space; for example, "$" and 12.5 give "$ 12.5", and a
        // missing total shows 0.0.
        tvTotal.setText(intent.getStringExtra(RECEIPT_SYMBOL) + " " + intent.getDoubleExtra(RECEIPT_TOTAL, 0));
        // Any payment type other than PAY_BY_CASH is shown as card; PAY_BY_CASH is also the
        // default when the extra is absent.
        tvPaymentMethod.setText(String.format(getString(R.string.you_get_paid_by), intent.getIntExtra(RECEIPT_PAYMENT_TYPE, Receipt.PAY_BY_CASH) == Receipt.PAY_BY_CASH ? getString(R.string.text_cash2) : getString(R.string.text_card)));
        bookId = intent.getStringExtra(RECEIPT_BOOK_ID);
        mActionBar.setTitle(getString(R.string.complete));
        mActionBar.setDisplayHomeAsUpEnabled(false);
        if (intent.getBooleanExtra(RECEIPT_COMPLETE_FROM, false)) {
            Messages.showToast(this, getString(R.string.cc_completed), true);
        } else {
            Messages.showToast(this, getString(R.string.payment_completed), true);
        }
        String psgEmail = intent.getStringExtra(PSG_EMAIL);
        if (!TextUtils.isEmpty(psgEmail)) {
            edtEmail.setText(psgEmail);
            // Places the cursor after the prefilled address so typing continues at the end.
            edtEmail.setSelection(psgEmail.length());
        }
    }

    @Override
    public void onBackPressed() {
        // After the default back handling it still runs onDoneClick, so back leads to the main
        // screen just as Done does.
        super.onBackPressed();
        onDoneClick();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.payment_completed_activity;
    }

    @OnClick(R.id.btnDone)
    protected void onDoneClick() {
        Intent intent = new Intent(this, QUpMainActivity.class);
        intent.putExtra("event", new FragmentEvent(1));
        // CLEAR_TOP removes any activities above an existing main activity instance. The
        // FragmentEvent(1) extra travels under the "event" key.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @OnClick(R.id.btnSendMail)
    protected void onSendEmail() {
        // Empty input asks for an email first, and an address that EmailValidator rejects shows an
        // invalid toast. Only a valid address shows progress and sends the request.
        emailSent = edtEmail.getText().toString();
        if (!TextUtils.isEmpty(emailSent)) {
            if (EmailValidator.validate(emailSent)) {
                Messages.showProgress(this);
                JSONObject paramObject = ServiceUtil.getJSONSendReceipt(emailSent, bookId);
                callSocket(new RequestEvent(paramObject, "sendMailApp", PaymentCompletedActivity.this));
            } else {
                Messages.showToast(this, getString(R.string.invalidate_email), false);
            }
        } else {
            Messages.showToast(this, getString(R.string.email_first), false);
        }
    }

    @Override
    public void onSocketResponse(final String action, final Object data) {
        switch (action) {
            case "sendMailApp":
                onSendMailResponse((JSONObject) data);
                break;
        }
    }

    public void onSendMailResponse(JSONObject data) {
        // Progress closes first, so every outcome, including a reply without returnCode, leaves no
        // spinner.
        Messages.closeMessage();
        try {
            // getString also returns a numeric returnCode as text, so both 200 and "200" count as
            // success.
            String returnCode = data.getString("returnCode");
            if ("200".equals(returnCode)) {
                Messages.showToast(this, String.format(getString(R.string.send_receipt_ok), emailSent), true);
            } else {
                Messages.showToast(this, getString(R.string.send_receipt_error), false);
            }
        } catch (JSONException e) {
            // A reply without returnCode is an error too.
            Messages.showToast(this, getString(R.string.send_receipt_error), false);
            e.printStackTrace();
        }
    }
}

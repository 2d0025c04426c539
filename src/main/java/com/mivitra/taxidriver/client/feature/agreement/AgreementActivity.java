package com.mivitra.taxidriver.client.feature.agreement;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.OnClick;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.core.utils.EmailValidator;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.ServiceUtil;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class AgreementActivity extends DriverActivity {
    @Inject ActionBar mActionBar;
    String emailSent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AgreementWebView wvAgreement = (AgreementWebView) findViewById(R.id.wvAgreement);
        TextView tvEmail = (TextView) findViewById(R.id.tvSendEmail);
        tvEmail.setText(Html.fromHtml(getString(R.string.agreement_send_mail)));
        wvAgreement.getSettings().setSupportZoom(false);
        wvAgreement.setVerticalScrollBarEnabled(false);
        wvAgreement.setHorizontalScrollBarEnabled(false);
        wvAgreement.setTag(findViewById(R.id.layoutAgreement));
        wvAgreement.loadUrl("file:///android_asset/Android_MOTOZONE_Licensing_Agreement.html");
        mActionBar.setDisplayHomeAsUpEnabled(false);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.agreement_activity;
    }

    @OnClick(R.id.imvAgree)
    void onAgreeClick() {
        Messages.showProgress(this);
        RequestEvent event = new RequestEvent(10, this);
        callSocket(event);
    }

    private void disconnect() {
        RequestEvent logoutEvent = new RequestEvent();
        logoutEvent.setMode(5);
        callSocket(logoutEvent);
    }

    @OnClick(R.id.layoutSendMail)
    void onSendMail() {
        View view = getLayoutInflater().inflate(R.layout.dialog_send_email, null, false);
        final EditText edtEmailTo = (EditText) view.findViewById(R.id.edtEmailTo);
        Messages.showMessageConfirm(this, view, R.string.cancel, R.string.send, new Messages.Listener() {
            @Override
            public void onClick() {
                emailSent = edtEmailTo.getText().toString().trim();
                if (!TextUtils.isEmpty(emailSent)) {
                    if (EmailValidator.validate(emailSent)) {
                        Messages.showProgress(AgreementActivity.this);
                        JSONObject jsonObject = ServiceUtil.getJSONSendAgree(emailSent);
                        RequestEvent requestEvent = new RequestEvent(jsonObject, "sendMailApp", AgreementActivity.this);
                        requestEvent.setMode(2);
                        callSocket(requestEvent);
                    } else
                        Messages.showToast(AgreementActivity.this, getString(R.string.invalidate_email), false);
                } else
                    Messages.showToast(AgreementActivity.this, getString(R.string.null_email), false);
            }
        });
    }

    @Override
    public void onRequestNetworkError() {
        super.onRequestNetworkError();
    }

    @Override
    public void onSocketResponse(String event, Object data) {
        switch (event) {
            case "getPlateByType":
                RequestEvent requestEvent = new RequestEvent("bookIn", this);
                callSocket(requestEvent);
                break;

            case "bookIn":
                Messages.closeMessage();
                if(Integer.parseInt(data.toString()) == 1)
                    OperationDB.getInstance(this).updateStatusDriver(1);
                if(TextUtils.isEmpty(OperationDB.getInstance(this).getPlateNumber())) {
                    startActivity(SelectCarActivity.class);
                } else {
                    Intent i = new Intent(this, QUpMainActivity.class);
                    i.putExtra("event", new FragmentEvent(1));
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
                finish();
                break;

            case "sendMailApp":
                Messages.closeMessage();
                try {
                    JSONObject response = (JSONObject) data;
                    String returnCode = response.getString("returnCode");
                    if ("200".equals(returnCode)) {
                        Messages.showToast(this, String.format(getString(R.string.send_agree_ok), emailSent), false);
                    } else {
                        Messages.showToast(this, getString(R.string.send_agree_error), false);
                    }
                } catch (JSONException e) {
                    Messages.showToast(this, getString(R.string.send_agree_error), false);
                    e.printStackTrace();
                }
                break;
        }
    }

    @OnClick(R.id.imvNotAgree)
    void onDeclineClick() {
        disconnect();
        QUPService.clearAllUserInfo(this);
        startActivity(SignInActivity.class);
        finish();
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}

/*
 * Screen where the driver enters a fleet code before signing in. onCreate prefills the field from
 * stored testing info and opens the keyboard. The continue click rejects an empty entry; otherwise
 * it posts the code as fleetId to a fixed server endpoint. A 200 return code or a network failure
 * both store the code in DeviceDB and replace this screen with SignInActivity, while any other
 * return code only shows an error toast and leaves the driver here.
 */
package com.mivitra.taxidriver.client.feature.signin;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import butterknife.InjectView;
import butterknife.OnClick;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.model.FleetResponse;
import com.mivitra.taxidriver.client.core.network.QUPWebServiceApi;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.library.network.QUpRestAdapter;

import java.util.HashMap;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FleetCodeActivity extends DriverActivity {

    /**
     * Used unguarded in onCreate, so injection has to have filled it before the title is set.
     */
    @Inject
    ActionBar mActionBar;

    @InjectView(R.id.edtFleetCode)
    EditText edtFleetCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBar.setTitle(getString(R.string.fleet_code));
        mActionBar.setDisplayHomeAsUpEnabled(false);
        // Element 1 of the testing info array prefills the field, and the caret is then moved to
        // the end so typing appends to it.
        edtFleetCode.setText(DeviceDB.getInstance(this).getTestingInfo()[1]);
        edtFleetCode.setSelection(edtFleetCode.length());
        showKeyboard(edtFleetCode);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fleet_code_activity;
    }

    @OnClick(R.id.btnContinueFleet)
    void onContinueClick() {
        // Only an empty string is rejected; whitespace-only input passes and is sent as is.
        if (TextUtils.isEmpty(edtFleetCode.getText().toString())) {
            Messages.showToast(this, R.string.input_fleet_code_error, false);
        } else {
            Messages.showProgress(this);
            hideKeyboard(edtFleetCode);
            // Each click builds a fresh adapter and service proxy, and no Gson converter is set on
            // it here.
            QUpRestAdapter restAdapter = new QUpRestAdapter();
            restAdapter.setEndpoint("https://fleet-server.example:443");
            QUPWebServiceApi webServiceApi = restAdapter.build().create(QUPWebServiceApi.class);
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("fleetId", edtFleetCode.getText().toString());
            webServiceApi.verifyFleetCode(hashMap, new Callback<FleetResponse>() {
                @Override
                public void success(FleetResponse fleetResponse, Response response) {
                    Messages.closeMessage();
                    // Only return code 200 counts as a valid fleet; the progress message is
                    // already closed, so the error toast stands alone and the driver can edit and
                    // retry.
                    if (fleetResponse.getReturnCode() == 200) {
                        DeviceDB.getInstance(FleetCodeActivity.this).addFleetCode(edtFleetCode.getText().toString());
                        startActivity(SignInActivity.class);
                        finish();
                    } else {
                        Messages.showToast(FleetCodeActivity.this, R.string.error_input_fleet_code_invalid, false);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // The fleet code is kept and sign-in continues even when verification fails
                    Messages.closeMessage();
                    DeviceDB.getInstance(FleetCodeActivity.this).addFleetCode(edtFleetCode.getText().toString());
                    startActivity(SignInActivity.class);
                    finish();
                }
            });
        }
    }

    protected void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    protected void showKeyboard(View view) {
        view.requestFocus();
        // Showing the keyboard is posted to the view's queue rather than done at once, so it runs
        // after the focus request is processed.
        view.post(mShowImeRunnable);
    }

    /**
     * Always targets edtFleetCode, whatever view was passed to showKeyboard, and does nothing when
     * the input method service is unavailable.
     */
    private Runnable mShowImeRunnable = new Runnable() {
        public void run() {
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(edtFleetCode, 0);
            }
        }
    };
}

/*
 * On creation the screen shows the password field only when it is required, refills the last phone
 * number, and enables the button only while the phone is non-blank; it then sends a disconnect. A
 * click saves the entered values and gets a GCM device token on a background thread, registering
 * only when none is stored. Back on the main thread it builds the authorise request and sends it
 * in CONNECT mode through callSocket. The answer reaches onSocketResponse, whose returnCode picks
 * the next screen or a message; code 11 makes the next attempt require a password.
 */
package com.mivitra.taxidriver.client.feature.signin;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.InjectView;
import butterknife.OnClick;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.model.setting.PlateNumber;
import com.mivitra.taxidriver.client.core.model.user.UserInfo;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.core.service.QUpListener;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.NumberUtil;
import com.mivitra.taxidriver.client.core.utils.ServiceUtil;
import com.mivitra.taxidriver.client.feature.agreement.AgreementActivity;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;
import com.mivitra.taxidriver.client.feature.update.UpdateActivity;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the driver in with a phone number, and a password when the fleet requires one (the
 * "password" extra, else DeviceDB.isPasswordRequire). The service connects and registers with
 * these, then the reply is routed as on the splash screen.
 */
public class SignInActivity extends DriverActivity implements OnPhoneChangedListener {

    /**
     * Comes from the dependency graph; onCreate uses it right after super.onCreate, so injection
     * must be done by then.
     */
    @Inject
    ActionBar mActionBar;

    @InjectView(R.id.edtPhone)
    EditText edtPhone;

    @InjectView(R.id.edtPassword)
    EditText edtPassword;

    @InjectView(R.id.btnSignIn)
    Button btnSignIn;

    /**
     * Decides whether the password is shown, checked and sent; onCreate sets it, and returnCode 11
     * raises it to true for the next click.
     */
    private boolean isPasswordRequire;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBar.setTitle(getString(R.string.sign_in));
        mActionBar.setDisplayHomeAsUpEnabled(false);

        // The intent's "password" extra wins; without it the stored fleet setting is used.
        isPasswordRequire = getIntent().getBooleanExtra("password", DeviceDB.getInstance(this).isPasswordRequire());
        edtPassword.setVisibility(isPasswordRequire ? View.VISIBLE : View.GONE);

        // The phone number signed in with last time
        String[] phoneCountry = DeviceDB.getInstance(this).getPhoneNumberAndCountry();
        // Null when nothing was saved; only index 0, the phone, goes into the field, with the
        // cursor at its end.
        if (phoneCountry != null) {
            edtPhone.setText(phoneCountry[0]);
            edtPhone.setSelection(edtPhone.length());
        }
        edtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onPhoneChanged(s.toString());
            }
        });
        // The watcher only sees later edits, so the button state is set once here for the refilled
        // or empty text.
        onPhoneChanged(edtPhone.getText().toString());

        // A socket still open from the last session would keep connect from registering again
        disconnect();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.sign_in_activity;
    }

    @Override
    public void onPhoneChanged(String phone) {
        // A phone of only spaces counts as empty: "  " trims to "" and disables the button.
        btnSignIn.setEnabled(!TextUtils.isEmpty(phone.trim()));
    }

    @OnClick(R.id.btnSignIn)
    void onSignInClick() {
        final String phone = edtPhone.getText().toString().trim();
        // The password is not trimmed, unlike the phone. It stays null when none is required, and
        // that null is what gets stored and sent.
        final String password = isPasswordRequire ? edtPassword.getText().toString() : null;
        if (TextUtils.isEmpty(phone)) {
            Messages.showToast(this, R.string.input_phone_error, false);
        } else if (isPasswordRequire && TextUtils.isEmpty(password)) {
            Messages.showToast(this, R.string.input_password_error, false);
        } else {
            Messages.showProgress(this);
            // Saved before any network work, so the number is refilled next time even if the
            // sign-in fails.
            DeviceDB.getInstance(this).addPhoneNumberAndCountry(phone, Locale.getDefault().getCountry(), password);
            // GCM registration blocks, so it runs in the background; onPostExecute then goes on on
            // the main thread.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String deviceToken = DeviceDB.getInstance(SignInActivity.this).getDeviceToken();
                    // A stored token is reused; only an empty one leads to registration, and only
                    // a successful registration is saved.
                    if (TextUtils.isEmpty(deviceToken)) {
                        try {
                            deviceToken = GoogleCloudMessaging.getInstance(SignInActivity.this)
                                    .register(getString(R.string.gcm_sender_id));
                            DeviceDB.getInstance(SignInActivity.this).addDeviceToken(deviceToken);
                        } catch (IOException e) {
                            // A failed registration leaves the token empty, which onPostExecute
                            // turns into the connection error.
                            e.printStackTrace();
                        }
                    }
                    return deviceToken;
                }

                @Override
                protected void onPostExecute(String deviceToken) {
                    if (TextUtils.isEmpty(deviceToken)) {
                        Messages.showMessage(SignInActivity.this, R.string.error_connection);
                    } else {
                        signIn(phone, password, deviceToken);
                    }
                }
            }.execute();
        }
    }

    /**
     * Adds the stored fleet id to the entered values and sends them in CONNECT mode; this activity
     * is passed to the event and gets the answer in onSocketResponse.
     */
    private void signIn(String phone, String password, String deviceToken) {
        UserInfo userInfo = new UserInfo();
        userInfo.setPhone(phone);
        userInfo.setPassword(password);
        userInfo.setFleetId(DeviceDB.getInstance(this).getFleetId());
        userInfo.setDeviceToken(deviceToken);
        JSONObject objAuthorise = ServiceUtil.getJSONAuthorise(userInfo, this);
        RequestEvent event = new RequestEvent(objAuthorise, this);
        event.setMode(RequestEvent.CONNECT);
        callSocket(event);
    }

    /**
     * Sends a bare DISCONNECT event. It runs on creation, on a network error, and for every
     * returnCode except 1 and -1.
     */
    private void disconnect() {
        RequestEvent event = new RequestEvent();
        event.setMode(RequestEvent.DISCONNECT);
        callSocket(event);
    }

    /**
     * Answers of the sign-in, routed on returnCode as SplashActivity does. A failed sign-in closes
     * the socket and stays on this screen so the driver can try again.
     */
    @Override
    public void onSocketResponse(String action, Object data) {
        // Registered, but the licence agreement is not accepted yet
        if (QUPService.ACTION_AGREEMENT.equals(action)) {
            Messages.closeMessage();
            startActivity(AgreementActivity.class);
            finish();
            return;
        }
        try {
            int returnCode = ((JSONObject) data).getInt("returnCode");
            // A returnCode outside the listed cases does nothing.
            switch (returnCode) {
                // Signed in: the progress closes, then the code chooses between the update
                // reminder, plate selection and the main screen.
                case 1:
                    Messages.closeMessage();
                    String currentRev = ((JSONObject) data).getString("currentRev");
                    // When isOlderVersion holds for the server's currentRev against 2.14.0 and no
                    // reminder has been given, the update screen opens as a reminder ("from" = 2).
                    if (NumberUtil.isOlderVersion(currentRev, "2.14.0") && !DeviceDB.getInstance(this).isUpdateAppReminded()) {
                        Intent updateActivity = new Intent(this, UpdateActivity.class);
                        updateActivity.putExtra("from", 2);
                        updateActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(updateActivity);
                        finish();
                    } else {
                        // With no plate stored, the plates for the vehicle's type are fetched and
                        // saved, and the driver picks one on SelectCarActivity; a network error
                        // there goes to this activity's handler.
                        if (TextUtils.isEmpty(OperationDB.getInstance(this).getPlateNumber())) {
                            RequestEvent eventPlate = new RequestEvent(OperationDB.getInstance(this).getVehicle().getType(), "getPlateByType", new QUpListener() {
                                @Override
                                public void onSocketResponse(String action, Object message) {
                                    Gson gson = new Gson();
                                    // The reply's text is parsed as a JSON array of PlateNumber.
                                    List<PlateNumber> listPlates = gson.fromJson(message.toString(), new TypeToken<List<PlateNumber>>() {}.getType());
                                    OperationDB.getInstance(SignInActivity.this).addPlateNumbers(listPlates);
                                    startActivity(SelectCarActivity.class);
                                    finish();
                                }

                                @Override
                                public void onRequestNetworkError() {
                                    SignInActivity.this.onRequestNetworkError();
                                }
                            });
                            callSocket(eventPlate);
                        } else {
                            // With a plate, the main screen opens with FragmentEvent(1); CLEAR_TOP
                            // reuses a main screen already in the task and drops the screens above
                            // it.
                            Intent main = new Intent(this, QUpMainActivity.class);
                            main.putExtra("event", new FragmentEvent(1));
                            main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(main);
                            finish();
                        }
                    }
                    break;
                case 0:
                    disconnect();
                    Messages.showMessage(this, R.string.server_unavailable);
                    break;
                // Codes 2 and 9 also clear the stored user info through QUPService before the
                // failure is shown.
                case 2:
                case 9:
                    disconnect();
                    QUPService.clearAllUserInfo(this);
                    Messages.showMessage(this, R.string.sign_in_failed);
                    break;
                // Only -1 leaves the socket as it is and just reports a connection error.
                case -1:
                    Messages.showMessage(this, R.string.error_connection);
                    break;
                case 4:
                    disconnect();
                    Messages.showMessage(this, R.string.error_sign_not_operation);
                    break;
                case 6:
                    disconnect();
                    Messages.showMessage(this, R.string.server_maintenance);
                    break;
                // Without a "from" extra the update screen is forced: it has no Later button and
                // ignores Back.
                case 7:
                    disconnect();
                    Messages.closeMessage();
                    startActivity(UpdateActivity.class);
                    finish();
                    break;
                case 8:
                    disconnect();
                    Messages.showMessage(this, R.string.user_inactivated);
                    break;
                case 10:
                    disconnect();
                    // The server's own text from "msg" is shown as it is.
                    Messages.showMessage(this, ((JSONObject) data).getString("msg"));
                    break;
                // The password setting is stored, the flag is raised and the field is shown on the
                // UI thread, so the next click checks the password and sends it.
                case 11:
                    disconnect();
                    DeviceDB.getInstance(this).addPasswordSetting(true);
                    isPasswordRequire = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            edtPassword.setVisibility(View.VISIBLE);
                        }
                    });
                    Messages.showMessage(this, R.string.password_required);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestNetworkError() {
        // The socket is closed before the error is shown, so the next click starts a fresh
        // connect.
        disconnect();
        Messages.showMessage(this, R.string.error_connection);
    }
}

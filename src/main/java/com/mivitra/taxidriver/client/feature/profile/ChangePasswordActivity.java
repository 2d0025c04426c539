/*
 * Lets the driver change their password. The save menu item runs local checks on the three text
 * fields, and only if all of them pass does it show a progress indicator and send a changePassword
 * request over the socket. The response closes the progress. On code "1" it stores the new
 * password in DeviceDB and shows a confirmation whose button closes the screen; any other code
 * shows a failure toast.
 */
package com.mivitra.taxidriver.client.feature.profile;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import butterknife.InjectView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.ServiceUtil;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to change password
 */
public class ChangePasswordActivity extends DriverActivity {

    @InjectView(R.id.edtOldPass)
    EditText edtOldPass;
    @InjectView(R.id.edtNewPass)
    EditText edtNewPass;
    @InjectView(R.id.edtConfirmPass)
    EditText edtConfirmPass;
    @Inject
    ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shows the up arrow; pressing it reaches the else branch in onOptionsItemSelected and
        // closes the screen.
        mActionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.change_pass_activity;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.actionSave) {

            onChangePass();
        } else {
            // Every item other than save, including home/up, closes the screen with a slide
            // animation and saves nothing.
            finish();
            overridePendingTransition(R.anim.from_right_to_left, 0);
        }

        return true;
    }

    /**
     * method to change password
     */
    private void onChangePass() {

        // Checks run in a fixed order and stop at the first failure, each with its own toast:
        // empty fields, confirm not equal to new, new equal to old, then the old password against
        // the one saved on the device.
        if (TextUtils.isEmpty(edtOldPass.getText())) {
            Messages.showToast(this, getString(R.string.null_old_pass), true);
            return;
        }

        if (TextUtils.isEmpty(edtNewPass.getText())) {
            Messages.showToast(this, getString(R.string.null_new_pass), true);
            return;
        }

        if (TextUtils.isEmpty(edtConfirmPass.getText())) {
            Messages.showToast(this, getString(R.string.null_confirm_pass), true);
            return;
        }

        if (!edtConfirmPass.getText().toString().equals(edtNewPass.getText().toString())) {
            Messages.showToast(this, getString(R.string.confirm_not_match), true);
            return;
        }

        if (edtConfirmPass.getText().toString().equals(edtOldPass.getText().toString())) {
            Messages.showToast(this, getString(R.string.newP_match_oldP), true);
            return;
        }

        // The old password is checked locally against DeviceDB after trimming, before any request
        // is sent; the earlier equality checks compare untrimmed text.
        if (!DeviceDB.getInstance(this).getPass().equals(edtOldPass.getText().toString().trim())) {
            Messages.showToast(this, getString(R.string.current_pass_incorrect), false);
            return;
        }

        Messages.showProgress(this);
        // The confirm text is sent as the new password; the check above made it equal to the new
        // field.
        JSONObject object = ServiceUtil.getJSONChangePass(edtOldPass.getText().toString().trim(), edtConfirmPass.getText().toString().trim());
        callSocket(new RequestEvent(object, "changePassword", this));
    }

    @Override
    public void onSocketResponse(String event, final Object data) {

        // Closing the progress first means it is dismissed whatever the response holds.
        Messages.closeMessage();

        // The dialog and toast below are shown from the UI thread, whichever thread delivers the
        // response.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                JSONObject object = (JSONObject) data;
                try {
                    String code = object.getString("code");
                    if ("1".equals(code)) {

                        // Storing the new password locally keeps the on-device check in
                        // onChangePass in step for the next change.
                        DeviceDB.getInstance(ChangePasswordActivity.this).editPassword(edtNewPass.getText().toString().trim());
                        Messages.showMessage(ChangePasswordActivity.this, getString(R.string.change_pass_ok), new Messages.Listener() {
                            @Override
                            public void onClick() {
                                ChangePasswordActivity.this.finish();
                                overridePendingTransition(R.anim.from_right_to_left, 0);
                            }
                        });

                    } else {
                        Messages.showToast(ChangePasswordActivity.this, getString(R.string.change_pass_failed), true);
                    }
                } catch (JSONException e) {
                    // A response without a string code field ends here with only a stack trace,
                    // and the screen stays open.
                    e.printStackTrace();
                }
            }
        });
    }
}

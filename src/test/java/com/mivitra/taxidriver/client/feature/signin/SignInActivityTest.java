/*
 * Drives the sign-in screen against the test server reached through Host. It covers a successful
 * sign-in and everything it stores across the device databases, a wrong password, local field
 * checks, server refusals, a password demanded by the server and an unreachable server. The
 * helpers open the screen from launch, fill and submit the form, and poll host.describe() for a
 * dialog whose text begins with a string resource. Each failure case checks that the screen stays
 * on top, and in one case that no driver was stored, before a second submission reaches the main
 * screen.
 */
package com.mivitra.taxidriver.client.feature.signin;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.mivitra.taxidriver.Host;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.FleetFareDB;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.database.RVSSettingDB;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.model.setting.Shift;
import com.mivitra.taxidriver.client.core.model.user.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Starts the app from its launch and waits until the sign-in screen is on top.
     */
    private SignInActivity signInScreen() {
        host.launch();
        return host.waitFor(SignInActivity.class);
    }

    /**
     * Sets both fields every time, so an empty password clears any earlier value, then steps once
     * before the click.
     */
    private void submit(SignInActivity signIn, String phone, String password) {
        ((EditText) signIn.findViewById(R.id.edtPhone)).setText(phone);
        ((EditText) signIn.findViewById(R.id.edtPassword)).setText(password);
        // Butter Knife takes one click per frame
        host.step();
        signIn.findViewById(R.id.btnSignIn).performClick();
    }

    /**
     * Matches "dialog [" followed by the resolved string, so a dialog whose message only begins
     * with that text also counts.
     */
    private void waitForMessage(final int text) {
        host.until("message " + host.app.getString(text), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.describe().contains("dialog [" + host.app.getString(text));
            }
        }, 30000);
    }

    @Test
    public void signInStoresTheDriverAndOpensTheMainScreen() throws Exception {
        // host.signIn must end on the main screen. The first recorded register request is then
        // read back to check what was sent, including the default fleet id.
        assertTrue(host.signIn("+12065551001", "drive123") instanceof QUpMainActivity);
        JSONObject register = (JSONObject) Host.received("register").get(0);
        assertEquals("driver", register.getString("appType"));
        assertEquals("+12065551001", register.getString("phone"));
        assertEquals("drive123", register.getString("password"));
        assertEquals("yago", register.getString("fleetId"));
        // The password, as every event, travels over TLS
        JSONArray log = new JSONArray(Host.control("GET", "/control/log", null));
        // Every entry of the control log, not only the register request, must be flagged tls.
        for (int i = 0; i < log.length(); i++) {
            assertTrue(log.getJSONObject(i).getBoolean("tls"));
        }

        // The values below are what the test server returns for this driver; each is read back
        // from the database that stores it.
        UserInfo driver = UserInfoDB.getInstance(host.app).getDriverInfo();
        assertEquals("d-2001", driver.getUserId());
        assertEquals("Alex", driver.getFirstName());
        assertEquals("drive123", driver.getPassword());
        Operation operation = OperationDB.getInstance(host.app).getOperation();
        assertEquals(1, operation.getStatus());
        assertEquals("America/Los_Angeles", operation.getTimezone());
        assertEquals(320, operation.getLiked());
        assertEquals("DMO-1001", OperationDB.getInstance(host.app).getPlateNumber());
        Shift shift = OperationDB.getInstance(host.app).getShift();
        assertEquals("Full time", shift.getName());
        assertTrue(shift.isFull());
        assertEquals("00:00-23:59", shift.getSun());
        // The free Sedan plates and the driver's own
        assertEquals(3, OperationDB.getInstance(host.app).getPlateNumbers().size());
        assertEquals("Sedan", OperationDB.getInstance(host.app).getPlateNumbers().get(0).getType().getName());
        assertEquals("yago", FleetInfoDB.getInstance(host.app).getFleetId());
        assertEquals("$", FleetInfoDB.getInstance(host.app).getCurrencySymbol());
        // The three-argument assertEquals compares as doubles, and a delta of 0 means the tip must
        // be exactly 15.
        assertEquals(15, FleetFareDB.getInstance(host.app).getFleetFare().getTips(), 0);
        assertEquals(2, RVSSettingDB.getInstance(host.app).getInboxNumber());
        assertTrue(DeviceDB.getInstance(host.app).isPasswordRequire());
    }

    @Test
    public void wrongPasswordGivesItsMessageAndTheDriverMayTryAgain() {
        SignInActivity signIn = signInScreen();
        submit(signIn, "+12065551001", "wrong");
        // The refusal arrives as a dialog, the screen stays and no driver is stored, so the retry
        // starts from nothing.
        waitForMessage(R.string.sign_in_failed);
        assertTrue(host.top() instanceof SignInActivity);
        assertNull(UserInfoDB.getInstance(host.app).getDriverInfo());

        // The dialog is closed first; the second submission with the right password must then
        // reach the main screen.
        Host.dialog().dismiss();
        submit(signIn, "+12065551001", "drive123");
        host.waitFor(QUpMainActivity.class);
    }

    @Test
    public void signInChecksItsFieldsAndShowsTheServersRefusals() {
        SignInActivity signIn = signInScreen();
        ((EditText) signIn.findViewById(R.id.edtPhone)).setText(" ");
        assertFalse(signIn.findViewById(R.id.btnSignIn).isEnabled());

        // With a phone but no password, the form is refused on the device: the toast appears and
        // no register request is recorded.
        submit(signIn, "+12065551001", "");
        assertEquals(host.app.getString(R.string.input_password_error), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.received("register").isEmpty());

        // An inactive driver
        submit(signIn, "+12065551003", "offline789");
        // Unlike the empty password, this refusal comes from the server and shows as a dialog.
        waitForMessage(R.string.user_inactivated);
        assertTrue(host.top() instanceof SignInActivity);
    }

    @Test
    public void passwordAskedByTheServerShowsThePasswordField() {
        signInScreen();
        // The device believes the fleet signs in without a password
        DeviceDB.getInstance(host.app).addPasswordSetting(false);
        SignInActivity signIn = host.start(new Intent(host.app, SignInActivity.class));
        EditText password = (EditText) signIn.findViewById(R.id.edtPassword);
        assertEquals(View.GONE, password.getVisibility());

        // An empty password makes the server ask for one. The screen then shows the field, and the
        // device records that a password is required.
        submit(signIn, "+12065551001", "");
        waitForMessage(R.string.password_required);
        assertEquals(View.VISIBLE, password.getVisibility());
        assertTrue(DeviceDB.getInstance(host.app).isPasswordRequire());

        Host.dialog().dismiss();
        submit(signIn, "+12065551001", "drive123");
        host.waitFor(QUpMainActivity.class);
    }

    @Test
    public void unreachableServerGivesTheConnectionMessageAndTheDriverMayTryAgain() {
        SignInActivity signIn = signInScreen();
        // Points the device at an address that cannot be reached; the connection error appears as
        // a dialog over the same screen.
        DeviceDB.getInstance(host.app).addTestingInfo("http://nowhere.example:80");
        submit(signIn, "+12065551001", "drive123");
        waitForMessage(R.string.error_connection);
        assertTrue(host.top() instanceof SignInActivity);

        // The network is back
        Host.dialog().dismiss();
        // Restoring the working address lets the same screen sign in on the second try, with no
        // restart.
        DeviceDB.getInstance(host.app).addTestingInfo("https://dispatch.example:443");
        submit(signIn, "+12065551001", "drive123");
        host.waitFor(QUpMainActivity.class);
    }
}

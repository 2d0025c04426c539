/*
 * Covers how the start screen routes the app. A fresh install goes to sign-in. A disabled GPS
 * provider holds the start behind a dialog until it is enabled. A stored driver is signed in again
 * without the form and routed by the server's answer to the main screen, car choice, the update
 * screen, a refusal dialog or back to sign-in. restart stops the current Host, builds a new one,
 * optionally posts a driver change to the control endpoint and launches, so each restart keeps the
 * stored data but gets a new answer.
 */
package com.mivitra.taxidriver.client.feature.splash;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.mivitra.taxidriver.Host;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.client.feature.update.UpdateActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * The one driver every test signs in with, and whose record restart changes.
     */
    private static final String PHONE = "+12065551001";

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Closes the app and starts it again; the stand-in first gets the driver's change, if any. */
    private void restart(String driverChange) {
        // restart replaces the host field, so tearDown stops the last Host made.
        host.stop();
        host = new Host();
        // The change is a JSON fragment placed after the phone; for example "\"returnCode\":7"
        // yields an object with that phone and returnCode 7, and null posts nothing.
        if (driverChange != null) {
            Host.control("POST", "/control/driver", "{\"phone\":\"" + PHONE + "\"," + driverChange + "}");
        }
        host.launch();
    }

    private void waitForMessage(final String text) {
        host.until(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.describe().contains("dialog [" + text);
            }
        }, 30000);
    }

    @Test
    public void freshInstallVerifiesTheFleetAndOpensSignIn() {
        host.launch();
        SignInActivity signIn = host.waitFor(SignInActivity.class);
        // Even a fresh install's sign-in screen is opened with the password extra.
        assertTrue(signIn.getIntent().hasExtra("password"));
    }

    @Test
    public void startWithoutGpsAsksForItAndGoesOnOnceItIsOn() {
        LocationManager locationManager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is switched off before launch, so the start screen stops and asks for
        // it.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        host.launch();
        waitForMessage(host.app.getString(R.string.gps_require));
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        // The dialog's positive button must send an intent for the location settings, read as the
        // last entry of host.external.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.external.get(host.external.size() - 1).getAction());
        // While GPS is still off, pumping leaves the start screen on top; switching it on lets the
        // start continue to sign-in with no further tap.
        host.pump(5000);
        assertTrue(host.top() instanceof SplashActivity);

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host.waitFor(SignInActivity.class);
    }

    @Test
    public void storedDriverIsSignedInByTheServiceAndRouted() throws Exception {
        Activity main = host.signIn(PHONE, "drive123");
        // The app's icon, tapped while the app runs, brings back its screen
        host.start(new Intent(host.app, SplashActivity.class));
        host.pump(500);
        // Compared by identity: the same main activity returns rather than a new one.
        assertTrue(host.top() == main);

        restart(null);
        host.waitFor(QUpMainActivity.class);
        // With the stored phone and password, without the sign-in screen
        assertEquals(1, Host.received("register").size());
        JSONObject register = (JSONObject) Host.received("register").get(0);
        assertEquals(PHONE, register.getString("phone"));
        assertEquals("drive123", register.getString("password"));

        // The fleet took the car away: the driver chooses one again
        restart("\"plateId\":\"\"");
        host.waitFor(SelectCarActivity.class);
    }

    @Test
    public void storedDriverRefusedByTheServerIsRoutedOnTheReturnCode() {
        host.signIn(PHONE, "drive123");

        // Each restart keeps the stored driver and changes only the server's returnCode. 7 opens
        // the update screen without a later button, 8 shows the inactive dialog over the start
        // screen, 10 shows the server's own msg text, and 9 goes to sign-in and clears the stored
        // driver.
        restart("\"returnCode\":7");
        UpdateActivity update = host.waitFor(UpdateActivity.class);
        assertEquals(View.GONE, update.findViewById(R.id.btnUpdateLater).getVisibility());

        restart("\"returnCode\":8");
        waitForMessage(host.app.getString(R.string.user_inactivated));
        assertTrue(host.top() instanceof SplashActivity);

        restart("\"returnCode\":10,\"msg\":\"Call the fleet office\"");
        waitForMessage("Call the fleet office");

        restart("\"returnCode\":9");
        host.waitFor(SignInActivity.class);
        assertNull(UserInfoDB.getInstance(host.app).getDriverInfo());
    }

    @Test
    public void changeOfTheFleetsPasswordRuleSendsTheStoredDriverToSignIn() {
        host.signIn(PHONE, "drive123");
        // The device last knew a fleet without passwords; the fleet now requires one
        DeviceDB.getInstance(host.app).addPasswordSetting(false);

        restart(null);
        SignInActivity signIn = host.waitFor(SignInActivity.class);
        // The sign-in screen is opened with password true and shows the field, and the device's
        // stored rule becomes "required".
        assertTrue(signIn.getIntent().getBooleanExtra("password", false));
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.edtPassword).getVisibility());
        assertTrue(DeviceDB.getInstance(host.app).isPasswordRequire());
    }

    @Test
    public void unreachableServerAtTheStartOffersToTryAgain() {
        host.signIn(PHONE, "drive123");
        // The stored driver remains but the address cannot be reached, so the restart stops at the
        // connection dialog, whose positive button retries once the address is restored.
        DeviceDB.getInstance(host.app).addTestingInfo("http://nowhere.example:80");

        restart(null);
        waitForMessage(host.app.getString(R.string.error_connection));
        // The network is back: try again
        DeviceDB.getInstance(host.app).addTestingInfo("https://dispatch.example:443");
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(QUpMainActivity.class);
    }
}

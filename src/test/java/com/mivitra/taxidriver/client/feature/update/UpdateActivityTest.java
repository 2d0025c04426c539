/*
 * Tests the update screen reached after sign-in when the server reports another app revision. A
 * minimum revision forces the update: there is no later button, back is ignored, and the store
 * listing is opened. A current revision only reminds once; the driver then goes on to the main
 * screen or, without a car, to car choice. signInWith posts the server setting, launches, signs in
 * through the form and waits for the update screen.
 */
package com.mivitra.taxidriver.client.feature.update;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivitra.taxidriver.Host;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Signs the driver in from the app's start, with the stand-in's server setting changed. */
    private UpdateActivity signInWith(String serverChange) {
        // Posted before launch, so the setting is in place before the app first reaches the
        // server.
        Host.control("POST", "/control/server", serverChange);
        host.launch();
        SignInActivity signIn = host.waitFor(SignInActivity.class);
        ((EditText) signIn.findViewById(R.id.edtPhone)).setText("+12065551001");
        ((EditText) signIn.findViewById(R.id.edtPassword)).setText("drive123");
        signIn.findViewById(R.id.btnSignIn).performClick();
        return host.waitFor(UpdateActivity.class);
    }

    @Test
    public void signInRefusedForAnOldAppForcesTheUpdate() {
        UpdateActivity update = signInWith("{\"minRev\":\"2.15.0\"}");
        assertEquals(host.app.getString(R.string.update_required),
                ((TextView) update.findViewById(R.id.tvUpdateMessage)).getText().toString());
        assertEquals(View.GONE, update.findViewById(R.id.btnUpdateLater).getVisibility());
        update.onBackPressed();
        // Back is ignored while the update is required: the activity is not finishing.
        assertFalse(update.isFinishing());

        update.findViewById(R.id.btnUpdateNow).performClick();
        host.step();
        // The last recorded external intent must view the store details for the app's own package.
        Intent store = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + host.app.getPackageName(), store.getDataString());
    }

    @Test
    public void newerVersionIsRemindedOnceThenTheDriverGoesOn() {
        UpdateActivity update = signInWith("{\"currentRev\":\"2.15.0\"}");
        assertEquals(host.app.getString(R.string.update_reminder),
                ((TextView) update.findViewById(R.id.tvUpdateMessage)).getText().toString());
        assertEquals(View.VISIBLE, update.findViewById(R.id.btnUpdateLater).getVisibility());

        update.findViewById(R.id.btnUpdateLater).performClick();
        host.waitFor(QUpMainActivity.class);
        // Putting the update off records on the device that the reminder was shown.
        assertTrue(DeviceDB.getInstance(host.app).isUpdateAppReminded());

        // The next start goes straight to the main screen
        host.stop();
        // A new Host with the same server setting: since the reminder was recorded, the start
        // skips the update screen, and only one register request is counted.
        host = new Host();
        Host.control("POST", "/control/server", "{\"currentRev\":\"2.15.0\"}");
        host.launch();
        host.waitFor(QUpMainActivity.class);
        assertEquals(1, Host.received("register").size());
    }

    @Test
    public void reminderPutOffByADriverWithoutACarGoesToCarChoice() {
        // The driver's plate is emptied before sign-in, so putting off the update leads to car
        // choice, with three plates stored.
        Host.control("POST", "/control/driver", "{\"phone\":\"+12065551001\",\"plateId\":\"\"}");
        UpdateActivity update = signInWith("{\"currentRev\":\"2.15.0\"}");
        update.findViewById(R.id.btnUpdateLater).performClick();
        host.waitFor(SelectCarActivity.class);
        assertEquals(3, OperationDB.getInstance(host.app).getPlateNumbers().size());
    }
}

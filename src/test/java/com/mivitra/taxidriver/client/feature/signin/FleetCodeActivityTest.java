/*
 * Checks, under Robolectric, the fleet-code screen opened on top of the sign-in screen. An empty
 * code is refused at once with a toast. An unknown code is refused after a round trip, and the
 * stored fleet keeps its default. An accepted code is stored, sent with the next request and
 * followed by a new sign-in screen. Every test builds its own Host in setUp and stops it in
 * tearDown.
 */
package com.mivitra.taxidriver.client.feature.signin;

import android.content.Intent;
import android.widget.EditText;

import com.mivitra.taxidriver.Host;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.database.DeviceDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FleetCodeActivityTest {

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
     * Polls until the latest toast reads exactly the given text; equals is called on text, so
     * while no toast exists the condition is simply false.
     */
    private void waitForToast(final String text) {
        host.until("toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        }, 30000);
    }

    @Test
    public void fleetCodeIsVerifiedAndStoredBeforeSignIn() {
        host.launch();
        SignInActivity first = host.waitFor(SignInActivity.class);
        // Nothing in the app opens this screen (the fleet code defaults to "yago"): open it here
        FleetCodeActivity fleetCode = host.start(new Intent(host.app, FleetCodeActivity.class));
        EditText code = (EditText) fleetCode.findViewById(R.id.edtFleetCode);
        assertEquals("yago", code.getText().toString());

        // An empty code is rejected on the device, so the toast is read straight away instead of
        // being polled.
        code.setText("");
        fleetCode.findViewById(R.id.btnContinueFleet).performClick();
        assertEquals(host.app.getString(R.string.input_fleet_code_error), ShadowToast.getTextOfLatestToast());

        code.setText("nofleet");
        // One step before the click, as the sign-in test's submit does, so this second click on
        // the button is not dropped.
        host.step();
        fleetCode.findViewById(R.id.btnContinueFleet).performClick();
        waitForToast(host.app.getString(R.string.error_input_fleet_code_invalid));
        // The refused code leaves this screen on top and the stored fleet id at its default.
        assertSame(fleetCode, host.top());
        assertEquals("yago", DeviceDB.getInstance(host.app).getFleetId());

        code.setText("YAGO");
        host.step();
        fleetCode.findViewById(R.id.btnContinueFleet).performClick();
        SignInActivity signIn = host.waitFor(SignInActivity.class);
        // Acceptance opens a new sign-in screen rather than returning to the first, so the two
        // instances must differ.
        assertNotSame(first, signIn);
        assertEquals("YAGO", DeviceDB.getInstance(host.app).getFleetId());
        // The control endpoint's request log must show the fleet id sent with the case as typed.
        assertTrue(Host.control("GET", "/control/requests", null).contains("\"fleetId\":\"YAGO\""));
    }
}

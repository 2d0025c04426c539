/*
 * Covers AgreementActivity, which opens when a driver who has not yet accepted the agreement signs
 * in. Agreeing sends an agreement request, loads the driver's data and books in before
 * SelectCarActivity shows. Declining clears the stored vehicle and driver and returns to
 * SignInActivity without sending the agreement. Host.control changes the test server's replies so
 * the driver data arrive incomplete or not at all, and Host.received lists the requests each step
 * produced. The mail test goes through the e-mail dialog and checks the toast for each kind of
 * input.
 */
package com.mivitra.taxidriver.client.feature.agreement;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.mivitra.taxidriver.Host;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AgreementActivityTest {

    private Host host;
    private AgreementActivity agreement;

    @Before
    public void setUp() {
        host = new Host();
        // This driver has not accepted the agreement yet
        agreement = (AgreementActivity) host.signIn("+12065551002", "taxi456");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Finds the view on the agreement activity kept from setUp, not on whatever screen is on top.
     */
    private void click(int id) {
        host.step();
        agreement.findViewById(id).performClick();
    }

    /** Opens the e-mail dialog, types the address and presses Send. */
    private void sendTo(String email) {
        click(R.id.layoutSendMail);
        host.step();
        // The cast relies on the dialog now showing being the e-mail AlertDialog opened by the tap
        // above.
        AlertDialog dialog = (AlertDialog) Host.dialog();
        ((EditText) dialog.findViewById(R.id.edtEmailTo)).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
    }

    @Test
    public void agreeingSendsTheAgreementLoadsTheDriverAndBooksIn() {
        assertNull(UserInfoDB.getInstance(host.app).getDriverInfo());
        click(R.id.imvAgree);
        host.waitFor(SelectCarActivity.class);
        // Exactly one request of each kind shows that agreeing neither repeats the agreement call
        // nor the book-in call.
        assertEquals(1, Host.received("agreement").size());
        assertEquals(1, Host.received("bookIn").size());
        assertEquals("d-2002", UserInfoDB.getInstance(host.app).getDriverInfo().getUserId());
        // Status 1 is the booked-in value, the same one HomeFragmentTest waits for after booking
        // in.
        assertEquals(1, OperationDB.getInstance(host.app).getStatusDriver());
        assertEquals("Van", OperationDB.getInstance(host.app).getVehicle().getType());
        assertEquals(2, OperationDB.getInstance(host.app).getPlateNumbers().size());
        assertTrue(Host.control("GET", "/control/state", null).contains("\"phone\":\"+12065551002\",\"password\":\"taxi456\",\"fleetId\":\"yago\",\"firstName\":\"Maria\",\"lastName\":\"Chen\",\"status\":\"bookIn\""));
    }

    @Test
    public void driverDataMissingOrNotAnsweredShowsAConnectionError() {
        final String error = host.app.getString(R.string.error_connection);
        // Polled by host.until until the latest toast is the connection error.
        Callable<Boolean> shown = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return error.equals(ShadowToast.getTextOfLatestToast());
            }
        };
        // The driver's data come without the operation
        Host.control("POST", "/control/replies", "{\"getDriverInfo\":{\"drop\":[\"operation\"]}}");
        click(R.id.imvAgree);
        host.until("the error", shown, 5000);
        // They do not come at all, while the agreement is answered
        ShadowToast.reset();
        Host.control("POST", "/control/replies", "{\"getDriverInfo\":{\"withhold\":true}}");
        click(R.id.imvAgree);
        // A withheld reply fails only after the client's wait runs out, hence 30 seconds instead
        // of the 5 used above.
        host.until("the error after the timeout", shown, 30000);
        // One agreement request per attempt: both attempts got as far as sending it, yet neither
        // stored the driver.
        assertEquals(2, Host.received("agreement").size());
        assertNull(UserInfoDB.getInstance(host.app).getDriverInfo());
    }

    @Test
    public void decliningWipesTheDriversDataAndReturnsToSignIn() {
        click(R.id.imvNotAgree);
        host.waitFor(SignInActivity.class);
        assertNull(OperationDB.getInstance(host.app).getVehicle());
        assertNull(UserInfoDB.getInstance(host.app).getDriverInfo());
        assertTrue(Host.received("agreement").isEmpty());
    }

    @Test
    public void agreementIsMailedToAValidAddressOnly() throws Exception {
        // An empty address and one with nothing after the at sign are each stopped on the device
        // with different messages, before any sendMailApp request goes out.
        sendTo("");
        assertEquals(host.app.getString(R.string.null_email), ShadowToast.getTextOfLatestToast());
        sendTo("maria.chen@");
        assertEquals(host.app.getString(R.string.invalidate_email), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.received("sendMailApp").isEmpty());

        sendTo("maria.chen@mail.example");
        final String sent = host.app.getString(R.string.send_agree_ok, "maria.chen@mail.example");
        host.until("the toast " + sent, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sent.equals(ShadowToast.getTextOfLatestToast());
            }
        }, 30000);
        JSONObject mail = (JSONObject) Host.received("sendMailApp").get(0);
        assertEquals(1, mail.getInt("type"));
        assertEquals("maria.chen@mail.example", mail.getString("email"));
        // After a successful send, the agreement screen stays on top.
        assertTrue(host.top() == agreement);
    }
}

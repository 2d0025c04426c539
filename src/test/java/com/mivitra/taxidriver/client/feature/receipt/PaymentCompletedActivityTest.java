/*
 * Tests the screen shown after a cash payment: mailing the receipt and going back to the main
 * screen, and refusing an empty or malformed address. paidInCash reaches the screen by dropping
 * off through PendingReceiptFragmentTest.dropOff and tapping cash, then pumps so the screen can
 * fill in. A partner offer fills in the passenger's address; a street hail leaves it empty.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.widget.EditText;

import com.mivitra.taxidriver.Host;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.feature.home.HomeFragment;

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
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PaymentCompletedActivityTest {

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Drops off (offer pushed, or a street hail when null) and is paid in cash. */
    private PaymentCompletedActivity paidInCash(String offer) throws Exception {
        // btnCash takes the cash payment from the pending receipt.
        PendingReceiptFragmentTest.dropOff(host, offer).getView().findViewById(R.id.btnCash).performClick();
        PaymentCompletedActivity completed = host.waitFor(PaymentCompletedActivity.class);
        host.pump(300);
        return completed;
    }

    @Test
    public void receiptIsMailedToThePassengerAndDoneReturnsToTheMainScreen() throws Exception {
        // A partner offer fills in the passenger's address.
        PaymentCompletedActivity completed = paidInCash(PendingReceiptFragmentTest.PARTNER_OFFER);
        EditText email = (EditText) completed.findViewById(R.id.edtEmail);
        assertEquals("jamie.lee@mail.example", email.getText().toString());

        completed.findViewById(R.id.btnSendMail).performClick();
        host.until("the receipt sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "The receipt was sent to jamie.lee@mail.example.".equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000);
        JSONObject sent = (JSONObject) Host.received("sendMailApp").get(0);
        // The sendMailApp request has type 2 and the booking id from the screen's bookId extra.
        assertEquals(2, sent.getInt("type"));
        String bookId = completed.getIntent().getStringExtra("bookId");
        assertEquals(bookId, sent.getString("bookId"));
        // The first mail in the server's outbox goes to that address, and its subject contains the
        // booking id.
        JSONObject mail = new JSONArray(Host.control("GET", "/control/outbox", null)).getJSONObject(0);
        assertEquals("jamie.lee@mail.example", mail.getString("to"));
        assertTrue(mail.getString("subject").contains(bookId));

        host.pump(300);
        // Done returns to the main activity, which shows Home.
        completed.findViewById(R.id.btnDone).performClick();
        host.waitFor(QUpMainActivity.class);
        PendingReceiptFragmentTest.waitForContent(host, HomeFragment.class);
    }

    @Test
    public void emptyOrInvalidEmailIsRefused() throws Exception {
        // A street hail has no passenger, so no address is filled in.
        PaymentCompletedActivity completed = paidInCash(null);
        EditText email = (EditText) completed.findViewById(R.id.edtEmail);
        assertEquals("", email.getText().toString());
        completed.findViewById(R.id.btnSendMail).performClick();
        host.pump(300);
        assertEquals(host.app.getString(R.string.email_first), ShadowToast.getTextOfLatestToast());

        // An address with nothing after the @ is refused with invalidate_email.
        email.setText("jamie.lee@");
        completed.findViewById(R.id.btnSendMail).performClick();
        host.pump(300);
        assertEquals(host.app.getString(R.string.invalidate_email), ShadowToast.getTextOfLatestToast());
        // Neither refused address was sent.
        assertTrue(Host.received("sendMailApp").isEmpty());
    }
}

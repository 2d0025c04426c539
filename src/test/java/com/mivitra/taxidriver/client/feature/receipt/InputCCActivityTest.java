/*
 * Tests the card entry form reached from a street hail's drop-off. It covers field validation and
 * its messages, card scanning through card.io, payment by card both with and without a Braintree
 * fleet, and the optional postal code. openForm reuses PendingReceiptFragmentTest.dropOff and
 * waits for the form's isShowZipCode request. Tests fill fields with fill or set and submit with
 * done, reading the outcome from the latest toast or from the complete request that
 * PendingReceiptFragmentTest.lastComplete returns. Host.control calls made before openForm change
 * the fleet's gateway, its zip setting or card acceptance.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.braintreepayments.api.Braintree;
import com.mivitra.taxidriver.Host;
import com.mivitra.taxidriver.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// card.io's classes come without stack map frames, which the JVM's verifier wants; instrumented,
// they get them.
@Config(instrumentedPackages = "io.card")
public class InputCCActivityTest {

    private Host host;
    /**
     * The form under test, set by openForm.
     */
    private InputCCActivity form;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        // The Braintree test nonce is static, so clearing it keeps a nonce set in one test from
        // reaching the next.
        Braintree.setTestNonce(null);
        host.stop();
    }

    /** After a street hail's drop-off, "Enter card" opens the card form; it asks isShowZipCode. */
    private void openForm() throws Exception {
        // A null offer makes dropOff end a street hail.
        PendingReceiptFragmentTest.dropOff(host, null).getView().findViewById(R.id.btnInput).performClick();
        form = host.waitFor(InputCCActivity.class);
        host.until("the isShowZipCode reply", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Host.received("isShowZipCode").isEmpty();
            }
        }, 10000);
        // Gives the isShowZipCode reply time to set the postal code field's visibility before a
        // test checks it.
        host.pump(500);
    }

    private void set(int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private void fill(String holder, String number, String exp, String cvv, String zip) {
        set(R.id.edtCardHolder, holder);
        set(R.id.edtCardNumber, number);
        set(R.id.edtExpDate, exp);
        set(R.id.edtCVV, cvv);
        set(R.id.edtPostalCode, zip);
    }

    /** Taps Done on the toolbar; returns the toast shown. */
    private String done() {
        // Resetting first makes the method return null when done shows no toast, rather than an
        // older toast's text.
        ShadowToast.reset();
        form.onOptionsItemSelected(((Toolbar) form.findViewById(R.id.toolbar)).getMenu().findItem(R.id.actionDone));
        host.pump(300);
        return ShadowToast.getTextOfLatestToast();
    }

    private String msg(int id) {
        return host.app.getString(id);
    }

    private void waitForToast(final int id) {
        host.until(msg(id), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return msg(id).equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000);
    }

    @Test
    public void validCardIsSentWithCompleteAndPaymentCompletes() throws Exception {
        openForm();
        // By default the fleet shows the postal code field.
        assertEquals(View.VISIBLE, form.findViewById(R.id.edtPostalCode).getVisibility());
        fill("Jamie Lee", "4111 1111 1111 1111", "12/35", "123", "98101");
        // The stand-in's card charges answer unpaid until the test accepts card payments.
        done();
        // The first charge is refused with payment_fail and the form stays in front.
        waitForToast(R.string.payment_fail);
        assertSame(form, host.top());
        Host.control("POST", "/control/cards", "{\"accept\":true}");
        done();
        PaymentCompletedActivity completed = host.waitFor(PaymentCompletedActivity.class);
        JSONObject complete = PendingReceiptFragmentTest.lastComplete();
        // The complete request has paymentType 2 and the card number without the spaces typed:
        // "4111 1111 1111 1111" becomes "4111111111111111".
        assertEquals(2, complete.getInt("paymentType"));
        assertEquals("4111111111111111", complete.getString("cardNumber"));
        assertEquals("12/35", complete.getString("expiredDate"));
        assertEquals("123", complete.getString("cvv"));
        assertEquals("Jamie Lee", complete.getString("cardHolder"));
        assertEquals("98101", complete.getString("postalCode"));
        assertEquals("You get paid by card",
                PendingReceiptFragmentTest.text(completed.getWindow().getDecorView(), R.id.tvPaymentMethod));
    }

    @Test
    public void invalidFieldsAreRefusedWithTheirMessagesAndADeclineIsShown() throws Exception {
        openForm();
        // The checks run in field order, one message per Done: holder, number present, number
        // valid, expiry present, expiry format, security code.
        assertEquals(msg(R.string.error_input_cardholder), done());
        set(R.id.edtCardHolder, "Jamie Lee");
        assertEquals(msg(R.string.error_input_card_number), done());
        set(R.id.edtCardNumber, "4111111111111112");
        // This number differs from the valid one only in its last digit.
        assertEquals(msg(R.string.error_card_number_invalid), done());
        set(R.id.edtCardNumber, "4111111111111111");
        assertEquals(msg(R.string.error_input_exp_date), done());
        set(R.id.edtExpDate, "13/35");
        // Month 13 is refused as a bad format.
        assertEquals(msg(R.string.error_exp_date_invalid_format), done());
        set(R.id.edtExpDate, "01/20");
        // An expiry already in the past gets the same format message.
        assertEquals(msg(R.string.error_exp_date_invalid_format), done());
        set(R.id.edtExpDate, "12/35");
        assertEquals(msg(R.string.error_input_security_code), done());
        // An American Express number wants a 4-digit security code.
        set(R.id.edtCardNumber, "378282246310005");
        set(R.id.edtCVV, "123");
        // The 15-digit number makes a 3-digit code invalid.
        assertEquals(msg(R.string.cvv_invalid), done());
        set(R.id.edtCVV, "1234");
        // With a 4-digit code the form moves on to the postal code, which was never set.
        assertEquals(msg(R.string.postal_code_input_error), done());
        // No refused form reached the server.
        assertTrue(Host.received("complete").isEmpty());

        // Valid here, declined by the card processor.
        fill("Jamie Lee", "4000000000000002", "12/35", "123", "98101");
        done();
        waitForToast(R.string.stripe_card_declined);
        assertSame(form, host.top());
        // The decline comes after the complete request, which was sent exactly once.
        assertEquals(1, Host.received("complete").size());
    }

    @Test
    public void scanResultFillsTheNumberAndMovesOnToTheExpiry() throws Exception {
        openForm();
        form.findViewById(R.id.btnScanCard).performClick();
        host.pump(200);
        Intent scan = host.external.get(host.external.size() - 1);
        assertEquals("io.card.payment.CardIOActivity", scan.getComponent().getClassName());
        // The default of true makes this fail if the extra is missing, so the scan must set it to
        // false.
        assertFalse(scan.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true));

        // The camera reads the card; card.io returns it to the form.
        Intent result = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("4111111111111111", 12, 2035, null, null, null));
        // onActivityResult is called directly with the form's SCAN_CARD request code.
        shadowOf(form).callOnActivityResult(InputCCActivity.SCAN_CARD, Activity.RESULT_OK, result);
        assertEquals("4111111111111111", ((EditText) form.findViewById(R.id.edtCardNumber)).getText().toString());
        // After a scan, focus moves to the expiry field.
        assertTrue(form.findViewById(R.id.edtExpDate).isFocused());
    }

    @Test
    public void braintreeFleetTokenizesTheCardAndSendsTheNonce() throws Exception {
        // Switches the fleet to Braintree before the form opens.
        Host.control("POST", "/control/fleet", "{\"gateway\":\"Braintree\"}");
        Host.control("POST", "/control/cards", "{\"accept\":true}");
        openForm();
        fill("Jamie Lee", "4111111111111111", "12/35", "123", "98101");
        done();
        // With Braintree the form first asks the server for a client token.
        host.until("the client token asked for", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Host.received("getBraintreeClientToken").isEmpty();
            }
        }, 10000);
        // The Braintree stand-in answers unpaid: nothing is charged and the progress closes.
        host.until("the progress closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.dialog() == null;
            }
        }, 10000);
        // Without a nonce, no complete request is sent and the form stays in front.
        assertTrue(Host.received("complete").isEmpty());
        assertSame(form, host.top());

        // With a nonce set, the next Done completes the payment.
        Braintree.setTestNonce("nonce-tokenized");
        done();
        host.waitFor(PaymentCompletedActivity.class);
        JSONObject complete = PendingReceiptFragmentTest.lastComplete();
        // The complete request carries the nonce and the gateway name, and no card number.
        assertEquals("nonce-tokenized", complete.getString("payment_method_nonce"));
        assertEquals("Braintree", complete.getString("gateway"));
        assertFalse(complete.has("cardNumber"));
    }

    @Test
    public void zipFieldFollowsIsShowZipCode() throws Exception {
        // With showZipCode off, the postal code field is hidden.
        Host.control("POST", "/control/fleet", "{\"showZipCode\":false}");
        Host.control("POST", "/control/cards", "{\"accept\":true}");
        openForm();
        assertEquals(View.GONE, form.findViewById(R.id.edtPostalCode).getVisibility());
        // An empty postal code is accepted, and no postalCode is sent.
        fill("Jamie Lee", "4111111111111111", "12/35", "123", "");
        done();
        host.waitFor(PaymentCompletedActivity.class);
        assertFalse(PendingReceiptFragmentTest.lastComplete().has("postalCode"));
    }
}

/*
 * Drives the driver app under Robolectric from sign-in through a drop-off to the pending receipt,
 * then checks how the receipt adds up the fare and what each payment sends. Each test gets a fresh
 * Host in setUp and stops it in tearDown, so no app or server state crosses tests. The static
 * helpers, which the receipt list test also imports, walk the screens in the order the app needs:
 * sign in, accept an offer or start a street hail, confirm, drop off, confirm again, then wait for
 * the PendingReceiptFragment. Payments are checked through the last payload recorded under
 * "complete" and through the screen or database state that follows it.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivitra.taxidriver.Host;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.feature.drop.DropOffFragment;
import com.mivitra.taxidriver.client.feature.home.HomeFragment;
import com.mivitra.taxidriver.client.feature.pickup.PickUpFragment;
import com.mivitra.taxidriver.client.feature.profile.ProfileFragment;
import com.mivitra.taxidriver.client.feature.request.RequestActivity;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PendingReceiptFragmentTest {

    /** An offer from a partner, with a 10 % promo, for a passenger with a stored card token. */
    static final String PARTNER_OFFER = "{\"passenger\":\"+12065552001\",\"bookFrom\":\"Partner\",\"pickup\":\"pl-airport\","
            + "\"promo\":{\"code\":\"SAVE10\",\"type\":\"percent\",\"value\":10}}";

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    // ---------------------------------------------------------------------------------------
    // The way to a pending receipt, shared by the receipt tests

    static Fragment content(Host host) {
        // Reads whatever fragment sits in the main activity's content frame; the cast means it
        // only works while the main activity is on top, and otherwise throws ClassCastException.
        return ((QUpMainActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Polls for up to 30 seconds until the content frame holds a fragment of the class that is
     * also resumed, so callers never touch the buttons of a fragment that has not finished
     * starting; the final cast returns what the frame holds then.
     */
    static <T extends Fragment> T waitForContent(final Host host, final Class<T> cls) {
        host.until(cls.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cls.isInstance(content(host)) && content(host).isResumed();
            }
        }, 30000);
        return cls.cast(content(host));
    }

    /** Taps the positive button of the confirmation on screen. */
    static void confirm(Host host) {
        // Waits up to 10 seconds for an AlertDialog before clicking, so the tap never goes to a
        // dialog that is not up yet; a dialog of any other type does not end the wait.
        host.until("a confirmation", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.dialog() instanceof AlertDialog;
            }
        }, 10000);
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * From the app's start: signs the driver in, takes a booking to the drop-off screen (the
     * offer pushed and accepted and the passenger picked up, or a street hail when offer is null)
     * and drops off.
     */
    static PendingReceiptFragment dropOff(Host host, String offer) throws Exception {
        host.signIn("+12065551001", "drive123");
        if (offer != null) {
            // The pushed offer opens RequestActivity; accepting it leads to the pick-up screen,
            // whose pick-up button asks for the confirmation handled below.
            Host.push("rqJob", new JSONObject(offer));
            host.waitFor(RequestActivity.class).findViewById(R.id.btnYes).performClick();
            waitForContent(host, PickUpFragment.class)
                    .getView().findViewById(R.id.btnPickUp).performClick();
        } else {
            // With no offer the trip starts from the home screen's hailing button, which also ends
            // in a confirmation.
            waitForContent(host, HomeFragment.class)
                    .getView().findViewById(R.id.btnHailing).performClick();
        }
        // One confirm serves both branches: the pick-up or hail confirmation must be accepted
        // before the drop-off screen appears.
        confirm(host);
        waitForContent(host, DropOffFragment.class)
                .getView().findViewById(R.id.btnDropOff).performClick();
        // The drop-off asks for its own confirmation; only after it does the pending receipt take
        // the content frame.
        confirm(host);
        return waitForContent(host, PendingReceiptFragment.class);
    }

    /**
     * The view is cast, so the id must be a TextView or a subclass such as EditText; an id missing
     * from the tree gives a NullPointerException.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Takes the newest "complete" payload, so it must run after a payment was sent; on an empty
     * record get(-1) throws.
     */
    static JSONObject lastComplete() {
        List<Object> sent = Host.received("complete");
        return (JSONObject) sent.get(sent.size() - 1);
    }

    // ---------------------------------------------------------------------------------------

    @Test
    public void pendingReceiptSumsTheFareAndCashPaysIt() throws Exception {
        PendingReceiptFragment fragment = dropOff(host, PARTNER_OFFER);
        View v = fragment.getView();
        assertTrue(shown(v, R.id.rlTax) && shown(v, R.id.rlTechFee) && shown(v, R.id.rlBookingFee));
        assertTrue(shown(v, R.id.btnCash) && shown(v, R.id.btnCustomerPay) && shown(v, R.id.btnInput));

        // A fare under the minimum of 8: the subtotal is raised to it.
        ((EditText) v.findViewById(R.id.editBasicFare)).setText("5");
        // Fare 5 is under the minimum of 8, so the subtotal shows 8.0 and the total is 8 + 0.80
        // tax + 1.20 tip + 0.80 booking fee + 0.50 tech fee - 0.80 promo = 10.50.
        assertEquals("8.0", text(v, R.id.tvSubTotal));
        assertTrue(shown(v, R.id.tvSubTotalMinimum));
        assertEquals("10.50", text(v, R.id.tvTotalReceipt));

        // Tax 10 %, tip 15 %, booking fee 10 %, promo 10 % of the subtotal; tech fee 0.50.
        ((EditText) v.findViewById(R.id.editBasicFare)).setText("40");
        assertEquals("40.0", text(v, R.id.tvSubTotal));
        assertFalse(shown(v, R.id.tvSubTotalMinimum));
        assertEquals("4.00", text(v, R.id.tvTax));
        assertEquals("6.00", text(v, R.id.tvTip));
        assertEquals("4.00", text(v, R.id.tvBookingFee));
        assertEquals("0.50", text(v, R.id.tvTechFee));
        assertEquals("4.00", text(v, R.id.tvPromotion));
        // 40 + 4 + 6 + 4 + 0.50 - 4 = 50.50: the promo is the one row subtracted, every other row
        // is added.
        assertEquals("50.50", text(v, R.id.tvTotalReceipt));

        v.findViewById(R.id.btnCash).performClick();
        PaymentCompletedActivity completed = host.waitFor(PaymentCompletedActivity.class);
        JSONObject complete = lastComplete();
        // Cash is recorded as paymentType 0, and the subtotal sent is the fare before the
        // additions.
        assertEquals(0, complete.getInt("paymentType"));
        assertEquals(50.5, complete.getDouble("total"), 0.001);
        assertEquals(40, complete.getDouble("subTotal"), 0.001);
        assertEquals("SAVE10", complete.getString("promoCode"));
        assertEquals("$ 50.5", text(completed.getWindow().getDecorView(), R.id.tvTotal));
        assertEquals("You get paid by cash", text(completed.getWindow().getDecorView(), R.id.tvPaymentMethod));
        // Once the cash payment completes, no local booking is left.
        assertNull(BookDB.getInstance(host.app).getBooking());
    }

    @Test
    public void dialogSurchargesFollowIntoTheTotalAndCustomerPaySendsThem() throws Exception {
        PendingReceiptFragment fragment = dropOff(host, PARTNER_OFFER);
        // The edit icon opens the surcharge dialog, which is read through Host.dialog because it
        // is not part of the fragment's view.
        fragment.getView().findViewById(R.id.imEdiSubTotal).performClick();
        Dialog dialog = Host.dialog();
        // Picked up at the airport: airport surcharge offered; heavy traffic and other fees are
        // on for the fleet, rush hour is off.
        View d = dialog.getWindow().getDecorView();
        assertTrue(shown(d, R.id.llAirportSurcharge) && shown(d, R.id.llHeavyTraffic));
        assertTrue(shown(d, R.id.llOthersFee) && !shown(d, R.id.llRushHour));

        ((EditText) d.findViewById(R.id.edtFare)).setText("12");
        // The dialog shows two decimals, while the fragment's own fields show one.
        assertEquals("12.00", text(d, R.id.tvSubTotal));
        ((CheckBox) d.findViewById(R.id.chbAirportSurchg)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.chbHeavyTraffic)).setChecked(true);
        ((EditText) d.findViewById(R.id.edtOtherFee)).setText("1");
        // Fare 12 + airport 5 + heavy traffic 2 + other fee 1 = 20.00; the 5 and the 2 are the
        // values the payload carries later.
        assertEquals("20.00", text(d, R.id.tvSubTotal));
        // Under the minimum the dialog shows the minimum and its note.
        ((CheckBox) d.findViewById(R.id.chbAirportSurchg)).setChecked(false);
        ((EditText) d.findViewById(R.id.edtFare)).setText("1");
        // Without the airport charge 1 + 2 + 1 = 4, under the minimum, so the dialog shows 8.00.
        assertEquals("8.00", text(d, R.id.tvSubTotal));
        assertTrue(shown(d, R.id.tvSubTotalMinimum));
        ((CheckBox) d.findViewById(R.id.chbAirportSurchg)).setChecked(true);
        ((EditText) d.findViewById(R.id.edtFare)).setText("12");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main loop so the dialog's result reaches the fragment before its views are
        // read.
        host.pump(200);

        View v = fragment.getView();
        assertEquals("12.0", text(v, R.id.editBasicFare));
        // The fare field takes only the dialog's fare while the subtotal keeps the surcharges; the
        // total is 20 + 2 tax + 3 tip + 2 booking fee + 0.50 tech fee - 2 promo = 25.50.
        assertEquals("20.0", text(v, R.id.tvSubTotal));
        assertEquals("25.50", text(v, R.id.tvTotalReceipt));

        // Tells the test server to accept the card charge, so the customer-pay path reaches
        // PaymentCompletedActivity.
        Host.control("POST", "/control/cards", "{\"accept\":true}");
        v.findViewById(R.id.btnCustomerPay).performClick();
        host.waitFor(PaymentCompletedActivity.class);
        JSONObject complete = lastComplete();
        // Customer pay is recorded as paymentType 1, and each surcharge travels as its own field.
        assertEquals(1, complete.getInt("paymentType"));
        assertEquals(5, complete.getDouble("airportSurcharge"), 0.001);
        assertEquals(2, complete.getDouble("heavyTraffic"), 0.001);
        assertEquals(1, complete.getDouble("otherFees"), 0.001);
        assertEquals(25.5, complete.getDouble("total"), 0.001);
    }

    @Test
    public void streetHailHidesPartnerAndTokenRowsZeroFareOnlyToastsAndOffShiftGoesOffline() throws Exception {
        PendingReceiptFragment fragment = dropOff(host, null);
        View v = fragment.getView();
        // A street hail shows no booking-fee row and no customer-pay button, leaving cash as the
        // way to pay.
        assertTrue(!shown(v, R.id.rlBookingFee) && !shown(v, R.id.btnCustomerPay) && shown(v, R.id.btnCash));
        v.findViewById(R.id.imEdiSubTotal).performClick();
        // For a hail the surcharge dialog offers no airport row; the negative button then closes
        // it without changing the fare.
        assertFalse(shown(Host.dialog().getWindow().getDecorView(), R.id.llAirportSurcharge));
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.pump(200);

        ((EditText) v.findViewById(R.id.editBasicFare)).setText("0");
        v.findViewById(R.id.btnCash).performClick();
        host.pump(500);
        // A zero fare is refused with a toast: nothing is recorded under "complete" and the cash
        // button stays clickable for another try.
        assertEquals(host.app.getString(R.string.error_total_less_than), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.received("complete").isEmpty());
        assertTrue(v.findViewById(R.id.btnCash).isClickable());

        // The shift ends before the payment: the reply says so and the driver goes off duty.
        Host.control("POST", "/control/driver", "{\"phone\":\"+12065551001\",\"shiftOver\":true}");
        ((EditText) v.findViewById(R.id.editBasicFare)).setText("9");
        v.findViewById(R.id.btnCash).performClick();
        host.waitFor(PaymentCompletedActivity.class);
        // With the shift reported over, the payment still completes and the stored driver status
        // then reads 2.
        assertEquals(2, OperationDB.getInstance(host.app).getStatusDriver());
    }

    @Test
    public void unpaidDropOffComesBackFromTheServerAfterSigningInAgain() throws Exception {
        // The booking id is kept before the exit, because exiting wipes the local copy.
        String bookId = dropOff(host, null).getReceipt().getBookId();
        // Exit wipes the local booking and receipt; the server still holds the drop-off.
        ListView drawer = (ListView) host.top().findViewById(R.id.left_drawer);
        // Position 7 of the drawer is the exit entry; performItemClick needs a row view, which is
        // built here from the adapter.
        drawer.performItemClick(drawer.getAdapter().getView(7, null, drawer), 7, 7);
        Activity signIn = host.waitFor(SignInActivity.class);
        ((EditText) signIn.findViewById(R.id.edtPhone)).setText("+12065551001");
        ((EditText) signIn.findViewById(R.id.edtPassword)).setText("drive123");
        signIn.findViewById(R.id.btnSignIn).performClick();
        PendingReceiptFragment fragment = waitForContent(host, PendingReceiptFragment.class);
        // Exactly one ticketDetail request: after signing in again the app asks for the unpaid
        // drop-off once and rebuilds the receipt from it.
        assertEquals(1, Host.received("ticketDetail").size());
        assertEquals(bookId, fragment.getReceipt().getBookId());
        // 10.50 matches a hail at the minimum fare of 8: 8 + 0.80 tax + 1.20 tip + 0.50 tech fee,
        // with no booking fee and no promo.
        assertEquals("10.50", text(fragment.getView(), R.id.tvTotalReceipt));
        // Shown again from the device's copy, the receipt keeps its destination.
        String destination = fragment.getReceipt().getDestination();
        assertFalse(destination.isEmpty());
        // Leaving for the profile and reopening drawer entry 1 shows the receipt again, and its
        // destination must match the one read before.
        host.openDrawer(0, ProfileFragment.class);
        assertEquals(destination, host.openDrawer(1, PendingReceiptFragment.class).getReceipt().getDestination());
    }
}

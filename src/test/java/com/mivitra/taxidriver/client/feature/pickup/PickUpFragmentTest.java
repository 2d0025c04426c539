/*
 * Drives the pick-up screen of a signed-in driver under Robolectric. Each test reaches a
 * PickUpFragment in one of two ways: by accepting an offer pushed through Host, or by opening
 * stored reservation 9001 from My trips. It then clicks that screen's buttons and checks the
 * views, the bookings in BookDB, and what Host.received lists for each request name. setUp signs
 * in before every test and tearDown stops the host. The helpers wait on conditions with time
 * limits and call host.pump between steps so the app's queued work can advance.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivitra.taxidriver.Host;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.feature.drop.DropOffFragment;
import com.mivitra.taxidriver.client.feature.drop.NavigationActivity;
import com.mivitra.taxidriver.client.feature.home.HomeFragment;
import com.mivitra.taxidriver.client.feature.request.RequestActivity;
import com.mivitra.taxidriver.client.feature.trips.MyTripsFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PickUpFragmentTest {

    private Host host;
    private QUpMainActivity main;

    @Before
    public void setUp() {
        host = new Host();
        // signIn returns an activity; the cast makes setUp fail at once if sign-in does not land
        // on the main screen.
        main = (QUpMainActivity) host.signIn("+12065551001", "drive123");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * The fragment now held by the main layout's content frame, or null when the frame holds none.
     */
    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void waitForContent(final Class<? extends Fragment> cls) {
        // Both parts are needed: after another activity such as NavigationActivity finishes, the
        // frame may already hold the right fragment while main is not yet in front. The class's
        // simple name labels the wait, which gives up after 20 s.
        host.until(cls.getSimpleName(), () -> host.top() == main && cls.isInstance(content()), 20000);
    }

    /**
     * Pumping first lets the confirmation dialog appear; the cast assumes Host.dialog() is an
     * AlertDialog. Pumping after the click lets the confirmed action start.
     */
    private void confirm() {
        host.pump(200);
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(200);
    }

    /** A pushed offer, accepted: the pick-up screen of a started trip. */
    private Book acceptOffer() throws Exception {
        // The offer carries a pickup place id and a passenger number; Host pushes it under the
        // name rqJob.
        Host.push("rqJob", new JSONObject().put("pickup", "pl-westlake").put("passenger", "+12065552001"));
        host.until("the offer", () -> host.top() instanceof RequestActivity, 20000);
        // btnYes accepts the offer, which puts main back in front with the pick-up screen.
        host.top().findViewById(R.id.btnYes).performClick();
        waitForContent(PickUpFragment.class);
        host.pump(500);
        // The booking BookDB holds as current after acceptance; tests compare its id with what the
        // host later receives.
        return BookDB.getInstance(host.app).getBooking();
    }

    /** The stored reservation 9001, opened from My trips. */
    private void openReservation() {
        // Drawer item 2 opens My trips.
        main.onItemMenuClick(2);
        waitForContent(MyTripsFragment.class);
        ListView list = (ListView) main.findViewById(R.id.lvMyBook);
        // The list fills after the screen opens, so the loop below would see no rows without this
        // wait.
        host.until("the trip list", () -> list.getAdapter().getCount() > 0, 10000);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows come from the adapter rather than the list's children, so rows outside the
            // visible area are searched too; if none shows 9001, nothing is clicked and the wait
            // below times out.
            View row = list.getAdapter().getView(i, null, list);
            List<String> texts = new ArrayList<>();
            Host.texts(row, texts);
            if (texts.contains("9001")) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
            }
        }
        waitForContent(PickUpFragment.class);
        host.pump(300);
    }

    @Test
    public void anAcceptedTripGoesArrivedCallNavigateAndPickedUp() throws Exception {
        Book book = acceptOffer();
        // A freshly accepted trip shows the pick-up controls and hides the start-trip button, the
        // reverse of a reservation not yet started.
        assertEquals(View.VISIBLE, main.findViewById(R.id.containPickUp).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.startTrip).getVisibility());

        main.findViewById(R.id.btnArrived).performClick();
        // Waits for exactly one arrive request; its payload, as a string, is the booking id.
        host.until("arrived", () -> Host.received("arrive").size() == 1, 10000);
        assertEquals(book.getBookId(), Host.received("arrive").get(0).toString());
        assertFalse(main.findViewById(R.id.btnArrived).isClickable());
        // the button stays blocked for 30 s, even on a new pick-up screen
        host.pump(10000);
        // Leaving for About and coming back builds a new PickUpFragment, which still finds the
        // button blocked 10 s after the click.
        main.onItemMenuClick(6); // About
        host.pump(500);
        main.onItemMenuClick(1); // the current job again
        waitForContent(PickUpFragment.class);
        assertFalse(main.findViewById(R.id.btnArrived).isClickable());
        // (the block's rest is reckoned from the wall clock, which the host's fake time leaves)
        host.pump(30000);
        // About 40.5 s have been pumped since the click, past the 30 s block.
        assertTrue(main.findViewById(R.id.btnArrived).isClickable());

        main.findViewById(R.id.btnCall).performClick();
        host.pump(200);
        // host.external collects the intents sent out of the app; the last one is the call just
        // placed.
        Intent call = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel: +12065550199", call.getData().toString());

        main.findViewById(R.id.btnNavigation).performClick();
        NavigationActivity navigation = host.waitFor(NavigationActivity.class);
        // NavigationActivity gets the booking as the Serializable extra "book".
        assertEquals(book.getBookId(), ((Book) navigation.getIntent().getSerializableExtra("book")).getBookId());
        navigation.finish();
        // Main must be in front again before its pick-up button is clicked.
        host.until("back", () -> host.top() == main, 10000);

        main.findViewById(R.id.btnPickUp).performClick();
        confirm();
        waitForContent(DropOffFragment.class);
        // After pick-up, the stored booking's status is 3 and the pickup request carries the
        // booking id.
        assertEquals(3, BookDB.getInstance(host.app).getBooking().getStatus());
        assertEquals(book.getBookId(), Host.received("pickup").get(0).toString());
    }

    @Test
    public void aReservationStartsItsTripFromMyTrips() throws Exception {
        openReservation();
        // before the trip, a call goes to the fleet
        main.findViewById(R.id.btnCall).performClick();
        host.pump(200);
        assertEquals("tel: +12065550100", host.external.get(host.external.size() - 1).getData().toString());
        // Before its trip starts, a reservation shows the start-trip button and hides the pick-up
        // controls.
        assertEquals(View.VISIBLE, main.findViewById(R.id.startTrip).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.containPickUp).getVisibility());
        main.findViewById(R.id.startTrip).performClick();
        confirm();
        // Starting the trip swaps the two, which happens only after the server replies, so the
        // test waits for it.
        host.until("the trip started", () -> main.findViewById(R.id.containPickUp).getVisibility() == View.VISIBLE, 10000);
        assertEquals("9001", Host.received("startTrip").get(0).toString());
        // The reservation becomes the current booking, with status 2.
        Book book = BookDB.getInstance(host.app).getBooking();
        assertEquals("9001", book.getBookId());
        assertEquals(2, book.getStatus());
    }

    @Test
    public void aReservationCannotStartDuringAnotherTrip() throws Exception {
        // Accepting an offer first leaves a trip in progress when the reservation is opened.
        Book current = acceptOffer();
        openReservation();
        main.findViewById(R.id.startTrip).performClick();
        confirm();
        // The refusal comes as a dialog after the server replies, so Host.dialog() is checked for
        // null before its message is read.
        host.until("the refusal", () -> Host.dialog() != null && host.app.getString(R.string.has_other_job).equals(
                ((TextView) Host.dialog().findViewById(android.R.id.message)).getText().toString()), 10000);
        // Nothing changes on refusal: the start button stays, the current booking is still the
        // accepted offer, and the reservation keeps status 5.
        assertEquals(View.VISIBLE, main.findViewById(R.id.startTrip).getVisibility());
        assertEquals(current.getBookId(), BookDB.getInstance(host.app).getBooking().getBookId());
        assertEquals(5, BookDB.getInstance(host.app).getBooking("9001").getStatus());
    }

    @Test
    public void cancellingAReservationReleasesIt() throws Exception {
        openReservation();
        main.findViewById(R.id.btnCancel).performClick();
        confirm();
        // The reservation leaves BookDB once the cancel result arrives.
        host.until("the cancel result", () -> BookDB.getInstance(host.app).getBooking("9001") == null, 10000);
        host.pump(200);
        // The cancel payload is a JSON object naming the booking, with isTimeout set to true.
        JSONObject cancel = (JSONObject) Host.received("cancel").get(0);
        assertEquals("9001", cancel.getString("bookId"));
        assertTrue(cancel.getBoolean("isTimeout"));
        assertNull(BookDB.getInstance(host.app).getBooking("9001"));
        // The dialog message is formatted from the booking id and the pickup address.
        assertEquals(host.app.getString(R.string.inform_job_cancel_as_customer, "9001", "400 Broad St, Seattle, WA 98109, USA"),
                ((TextView) Host.dialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForContent(MyTripsFragment.class);
        host.pump(1000); // the trip list's reload
    }

    @Test
    public void aNoShowEndsTheBooking() throws Exception {
        // No-show is confirmed like the other actions; afterwards the main screen shows Home, the
        // noShow request names the booking, and the booking is removed from BookDB.
        Book book = acceptOffer();
        main.findViewById(R.id.btnNoShow).performClick();
        confirm();
        waitForContent(HomeFragment.class);
        assertEquals(book.getBookId(), Host.received("noShow").get(0).toString());
        assertNull(BookDB.getInstance(host.app).getBooking(book.getBookId()));
    }
}

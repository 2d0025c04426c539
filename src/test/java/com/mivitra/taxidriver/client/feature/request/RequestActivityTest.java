/*
 * Tests the offer screen that a pushed rqJob or rqJobPre event opens: what it shows, and what
 * accepting, ignoring or stacking offers sends and stores. setUp signs in and keeps the main
 * activity, and the tests compare it with the top activity to tell that an offer screen has
 * closed. The offer helper pushes an event and waits for a live RequestActivity. Results are then
 * read from the events Host recorded, the local BookDB booking, the fragment in the content frame
 * and the calendar provider.
 */
package com.mivitra.taxidriver.client.feature.request;

import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.mivitra.taxidriver.Host;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.feature.trips.MyTripsFragment;
import com.mivitra.taxidriver.client.feature.pickup.PickUpFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RequestActivityTest {

    private Host host;
    private QUpMainActivity main;

    @Before
    public void setUp() {
        host = new Host();
        main = (QUpMainActivity) host.signIn("+12065551001", "drive123");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private RequestActivity offer(String event, JSONObject data) {
        Host.push(event, data);
        // An offer screen that is finishing can still be on top for a moment, so it is not taken
        // as the new one.
        host.until("the offer", () -> host.top() instanceof RequestActivity
                && !((RequestActivity) host.top()).isFinishing(), 20000);
        return (RequestActivity) host.top();
    }

    private String text(RequestActivity request, int id) {
        return ((TextView) request.findViewById(id)).getText().toString();
    }

    @Test
    public void anAcceptedOfferOpensThePickUpScreen() throws Exception {
        RequestActivity request = offer("rqJob", new JSONObject().put("pickup", "pl-westlake"));
        host.pump(2000);
        // An rqJob offer is titled on_demand.
        assertEquals(host.app.getString(R.string.on_demand), request.getTitle().toString());
        assertTrue(text(request, R.id.tvAddressFromRequest).contains("400 Pine St"));
        Book offered = (Book) request.getIntent().getSerializableExtra(RequestActivity.REQUEST_JOB);
        // Distance arrives in metres and shows in kilometres with two decimals, so 1234 gives 1.23
        // km; the estimate is in seconds and shows rounded to whole minutes.
        assertEquals(String.format("%.2f km", offered.getDistance() / 1000.0), text(request, R.id.tvDisFromCar));
        assertEquals(Math.round(offered.getEstimate() / 60.0) + " " + host.app.getString(R.string.minutes),
                text(request, R.id.tvTimeFromCar));
        int left = Integer.parseInt(text(request, R.id.tvCountDown));
        // After two seconds of pumping the countdown should read 26 to 28, a range that leaves
        // slack for timing.
        assertTrue("countdown " + left, left >= 26 && left <= 28);

        request.findViewById(R.id.btnYes).performClick();
        host.until("the pick-up screen", () -> host.top() == main && main.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof PickUpFragment, 20000);
        Book book = BookDB.getInstance(host.app).getBooking();
        // The accepted booking is stored with status 2, and the accept event carries its booking
        // id.
        assertEquals(2, book.getStatus());
        assertEquals(book.getBookId(), Host.received("accept").get(0).toString());
    }

    @Test
    public void anOfferWithANullDriverCancelIsShown() throws Exception {
        JSONObject pickup = new JSONObject().put("address", "400 Pine St").put("geo", new JSONArray().put(-122.3375).put(47.6115));
        // drvCancel is set explicitly to JSON null beside a full request body; the screen must
        // still open and show the pick-up address.
        RequestActivity request = offer("rqJob", new JSONObject().put("offerInterval", "30000").put("drvCancel", JSONObject.NULL)
                .put("request", new JSONObject().put("pickup", pickup).put("pickUpTime", "Now").put("vehicleType", new JSONArray().put("Sedan")))
                .put("psgInfo", new JSONObject().put("firstName", "Jamie").put("lastName", "Lee").put("phone", "+12065552001").put("avatar", "")));
        assertTrue(text(request, R.id.tvAddressFromRequest).contains("400 Pine St"));
    }

    @Test
    public void anOfferLeftToExpireIsDeniedAndTheQueuedReservationFollows() throws Exception {
        RequestActivity first = offer("rqJob", new JSONObject());
        String firstId = ((Book) first.getIntent().getSerializableExtra(RequestActivity.REQUEST_JOB)).getBookId();
        Host.push("rqJobPre", new JSONObject().put("pickup", "pl-needle").put("pickUpInMinutes", 180));
        // The reservation pushed during an offer is held back, and the first offer stays on top.
        host.until("the reservation queued", () -> Host.received("rqJob").size() == 1, 10000);
        assertTrue(host.top() == first);

        // Pumping 31 seconds lets the first offer run out with no tap, which sends deny with its
        // id and removes it from BookDB.
        host.pump(31000);
        assertEquals(firstId, Host.received("deny").get(0).toString());
        assertNull(BookDB.getInstance(host.app).getBooking(firstId));
        host.until("the queued offer", () -> host.top() instanceof RequestActivity && host.top() != first, 10000);
        RequestActivity reservation = (RequestActivity) host.top();
        assertEquals(host.app.getString(R.string.in_advance), reservation.getTitle().toString());
        assertTrue(text(reservation, R.id.tvAddressFromRequest).contains("400 Broad St"));
        // an offer for now that comes while a reservation is offered: the driver is busy
        Host.push("rqJob", new JSONObject());
        // An rqJob pushed while the reservation is offered is answered with busy, and the
        // reservation screen stays on top.
        host.until("busy", () -> Host.received("busy").size() == 1, 10000);
        host.pump(500);
        assertTrue(host.top() == reservation);

        reservation.findViewById(R.id.btnYes).performClick();
        host.until("my trips", () -> host.top() == main && main.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof MyTripsFragment, 20000);
        String id = Host.received("acceptPre").get(0).toString();
        // An accepted reservation goes to my trips and is stored with status 5.
        assertEquals(5, BookDB.getInstance(host.app).getBooking(id).getStatus());
        // a reminder in the calendar, driverAppAlert minutes ahead
        try (Cursor event = host.app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null,
                CalendarContract.Events.TITLE + " = ?", new String[]{host.app.getString(R.string.title_reminder, id)}, null);
             Cursor reminder = host.app.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI, null, null, null, null)) {
            assertTrue(event.moveToFirst() && reminder.moveToFirst());
            // The reminder must point at the event found by its reminder title, through the event
            // id it stores.
            assertEquals(event.getLong(0), reminder.getLong(reminder.getColumnIndex(CalendarContract.Reminders.EVENT_ID)));
            // The reminder's minutes are expected to be driverAppAlert times 60.
            assertEquals(FleetInfoDB.getInstance(host.app).getDriverAppAlert() * 60,
                    reminder.getInt(reminder.getColumnIndex(CalendarContract.Reminders.MINUTES)));
        }
    }

    @Test
    public void aReservationDueSoonStartsItsTripAtOnce() throws Exception {
        RequestActivity request = offer("rqJobPre", new JSONObject().put("pickUpInMinutes", 30));
        request.findViewById(R.id.btnYes).performClick();
        host.until("the pick-up screen", () -> host.top() == main && main.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof PickUpFragment, 20000);
        String id = Host.received("acceptPre").get(0).toString();
        // Due in 30 minutes, the reservation sends acceptPre and then startTrip with the same id,
        // and it becomes the current booking at status 2.
        assertEquals(id, Host.received("startTrip").get(0).toString());
        Book book = BookDB.getInstance(host.app).getBooking();
        assertEquals(id, book.getBookId());
        assertEquals(2, book.getStatus());
    }

    @Test
    public void aReservationAcceptedWhileACancelledTripWaitsGoesBackToThatTrip() throws Exception {
        offer("rqJob", new JSONObject()).findViewById(R.id.btnYes).performClick();
        host.until("the pick-up screen", () -> host.top() == main && main.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof PickUpFragment, 20000);
        String trip = BookDB.getInstance(host.app).getBooking().getBookId();
        main.findViewById(R.id.btnCancel).performClick();
        host.until("the confirmation", () -> Host.dialog() != null, 10000);
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the dispatcher has yet to decide: the trip stays, cancelled, waiting
        host.until("the cancel result", () -> BookDB.getInstance(host.app).getBooking().getCanceled() == 1, 10000);

        offer("rqJobPre", new JSONObject()).findViewById(R.id.btnYes).performClick();
        host.until("the main screen", () -> host.top() == main && !Host.received("acceptPre").isEmpty(), 20000);
        host.pump(500);
        // The reservation accepted meanwhile leaves the pick-up screen and the cancelled trip
        // current, and it is stored on its own with status 5.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PickUpFragment);
        assertEquals(trip, BookDB.getInstance(host.app).getBooking().getBookId());
        assertEquals(5, BookDB.getInstance(host.app).getBooking(Host.received("acceptPre").get(0).toString()).getStatus());
    }
}

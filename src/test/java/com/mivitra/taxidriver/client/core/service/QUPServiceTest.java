/*
 * Tests how the driver service reacts to server events, location fixes and its own shutdown,
 * starting from a fresh Host signed in as one driver each time. Events arrive as socket pushes via
 * Host.push or as a push-notification broadcast. The effects are awaited with host.until and
 * checked in the databases, dialogs, notifications, top activity and the messages or mail the
 * server received. Several steps depend on earlier ones: a trip must be started before fixes carry
 * a booking, and booking 9001 must be stored before it can be canceled.
 */
package com.mivitra.taxidriver.client.core.service;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import com.mivitra.taxidriver.Host;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.feature.receipt.PaymentCompletedActivity;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.client.feature.update.UpdateActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QUPServiceTest {

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        host.signIn("+12065551001", "drive123");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void serverPushesChangeTheBookingAndTheDriver() throws Exception {
        final OperationDB operations = OperationDB.getInstance(host.app);
        // The liked count is read before the push, so the wait passes only on an increase of
        // exactly one.
        final int liked = operations.getOperation().getLiked();
        Host.push("rating", new JSONObject().put("like", true));
        host.until("a like", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return operations.getOperation().getLiked() == liked + 1;
            }
        }, 20000);

        // A cancel names the booking in its dialog message, and the booking is then gone from
        // BookDB.
        Host.push("cancel", new JSONObject().put("info",
                new JSONObject().put("bookId", "9001").put("canceller", "passenger")));
        host.until("the cancel message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = Host.dialog();
                return dialog != null && ((TextView) dialog.findViewById(android.R.id.message))
                        .getText().toString().contains("9001");
            }
        }, 20000);
        assertEquals(null, BookDB.getInstance(host.app).getBooking("9001"));

        // endShift is done once the driver status reads 2.
        Host.push("endShift", new JSONObject());
        host.until("off duty", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return operations.getStatusDriver() == 2;
            }
        }, 20000);

        // kickOut ends the session: the sign-in screen comes up and the driver's info is wiped.
        Host.push("doAnything", new JSONObject().put("action", "kickOut").put("msg", "Signed out by the fleet"));
        host.waitFor(SignInActivity.class);
        assertEquals(null, UserInfoDB.getInstance(host.app).getDriverInfo());
    }
    @Test
    public void pushNotificationIsHandledLikeTheSocketPush() throws Exception {
        // Booking 9001 comes with the trips list fetched after sign-in
        host.until("booking 9001 stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BookDB.getInstance(host.app).getBooking("9001") != null;
            }
        }, 20000);
        // Here the event name goes in action and its body in data, where the socket push carries
        // the name separately.
        JSONObject message = new JSONObject().put("action", "cancel").put("data",
                new JSONObject().put("bookId", "9001").put("canceller", "CC"));
        // The intent uses the cloud messaging receive action, limited to this app's package, with
        // the JSON as the message extra.
        host.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(host.app.getPackageName()).putExtra("message", message.toString()));
        host.until("the booking canceled", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BookDB.getInstance(host.app).getBooking("9001") == null;
            }
        }, 20000);
    }
    @Test
    public void locationIsReportedTrackedOnTheTripAndMailedAtDropOff() throws Exception {
        // countFixes matches on the exact latitude, so each fix uses a distinct one.
        host.location(47.6100, -122.3331);
        host.until("the fix sent", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return countFixes(47.6100) == 1;
            }
        }, 20000);
        // 5 m on: the position is kept, but not sent (under 7 m from the last one sent)
        host.location(47.610045, -122.3331);
        // The pause gives time for a send that must not happen.
        host.pump(2000);
        assertEquals(0, countFixes(47.610045));

        // A street hail starts a trip: fixes then carry the booking and are kept as its track.
        final Activity main = host.top();
        // The trip counts as started once btnDropOff exists in the layout.
        main.findViewById(R.id.btnHailing).performClick();
        host.until("the confirmation", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.dialog() != null;
            }
        }, 10000);
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.until("the drop-off screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.btnDropOff) != null;
            }
        }, 20000);
        // The started booking's id is what later fixes and the mail subject must carry.
        final String bookId = BookDB.getInstance(host.app).getBooking().getBookId();
        host.location(47.6110, -122.3331);
        host.until("a fix with the booking", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Only the newest f1 message is checked, and it must be a three-element fix whose
                // third element is the booking id.
                Object last = Host.received("f1").get(Host.received("f1").size() - 1);
                return ((JSONArray) last).length() == 3 && bookId.equals(((JSONArray) last).getString(2));
            }
        }, 20000);
        // Fixes during the trip are also stored as the booking's track.
        assertTrue(BookDB.getInstance(host.app).getTripTrackingLocation().getTripLocation().size() > 0);

        // Confirming the drop-off leads to a mail whose subject contains the booking id, which is
        // polled through the control endpoint.
        main.findViewById(R.id.btnDropOff).performClick();
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.until("the GPS trace mailed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.control("GET", "/control/mail", null).contains("GPS Tracking BookId #" + bookId);
            }
        }, 30000);
    }

    @Test
    public void continueAndCompletePushes() throws Exception {
        // The continue push shows a notification under tag direct_tag with id 0.
        Host.push("continue", new JSONObject().put("bookId", "9001").put("status", "confirmed"));
        final NotificationManager notifications =
                (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.until("the continue notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(notifications).getNotification("direct_tag", 0) != null;
            }
        }, 20000);
        // event() also checks that each pending intent is still live.
        Notification notification = shadowOf(notifications).getNotification("direct_tag", 0);
        // Its body opens My Trips, its Continue action the booking
        assertEquals(4, event(notification.contentIntent).getAction());
        assertEquals(3, event(notification.actions[1].actionIntent).getAction());

        // The total 12.345 is shown rounded to two places after the symbol and a space, giving "$
        // 12.35". With onShift false the status becomes 2, the same as after endShift.
        Host.push("complete", new JSONObject().put("info", new JSONObject().put("onShift", false)
                .put("payment", new JSONObject().put("type", "cash"))
                .put("ticket", new JSONObject().put("bookId", "9001").put("currencySymbol", "$")
                        .put("total", 12.345).put("psgEmail", "jamie.lee@mail.example"))));
        PaymentCompletedActivity completed = host.waitFor(PaymentCompletedActivity.class);
        assertEquals("$ 12.35", ((TextView) completed.findViewById(R.id.tvTotal)).getText().toString());
        assertEquals(2, OperationDB.getInstance(host.app).getStatusDriver());
    }

    @Test
    public void forceUpdateOnlyForANewerMinimumAndDuplicatedAccountSignsOut() throws Exception {
        // The main screen stays for 2.14.0 but UpdateActivity opens for 2.15.0, so the test relies
        // on the app's version being at least the first and below the second.
        Host.push("forceUpdate", new JSONObject().put("minRevSupport", "2.14.0"));
        host.pump(3000);
        assertTrue(host.top() instanceof QUpMainActivity);
        Host.push("forceUpdate", new JSONObject().put("minRevSupport", "2.15.0"));
        host.waitFor(UpdateActivity.class);

        // The duplicate-account sign-out waits for the user to confirm the dialog.
        Host.push("duplicatedAccount", new JSONObject());
        host.until("the message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.dialog() != null;
            }
        }, 20000);
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor(SignInActivity.class);
        assertEquals(null, UserInfoDB.getInstance(host.app).getDriverInfo());
    }

    @Test
    public void aDestroyedServiceLetsGoOfTheLocationAndTheConnection() throws Exception {
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // A running service holds exactly one GPS request, and destroying it must remove that
        // request at once.
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        host.destroyService();
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        host.until("the connection closed", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The driver's entry must report connected 0. If the entry is missing, the check
                // returns false and waiting goes on.
                JSONArray drivers = new JSONObject(Host.control("GET", "/control/state", null)).getJSONArray("drivers");
                for (int i = 0; i < drivers.length(); i++) {
                    if (drivers.getJSONObject(i).getString("phone").equals("+12065551001")) {
                        return drivers.getJSONObject(i).getInt("connected") == 0;
                    }
                }
                return false;
            }
        }, 10000);
    }

    /**
     * Returns the FragmentEvent carried in the event extra of the intent that the pending intent
     * would send.
     */
    private static FragmentEvent event(PendingIntent pendingIntent) {
        assertTrue(!shadowOf(pendingIntent).isCanceled());
        return (FragmentEvent) shadowOf(pendingIntent).getSavedIntent().getSerializableExtra("event");
    }

    /**
     * Counts the f1 messages whose first element equals lat. The == comparison means the latitude
     * must come back exactly as it was set.
     */
    private static int countFixes(double lat) throws Exception {
        int n = 0;
        for (Object fix : Host.received("f1")) {
            if (((JSONArray) fix).getDouble(0) == lat) {
                n++;
            }
        }
        return n;
    }
}

/*
 * Tests DropOffFragment on a trip started by a street hail. setUp signs in, sets a fix, presses
 * hail, confirms the dialog and waits until the content frame holds the drop-off screen. One test
 * moves the car over three fixes, drops off, and checks the drop request, the stored receipt and
 * the booking status. The other test leaves for the About screen and comes back, to show that the
 * trip timer kept counting. content reads the fragment now in the content frame, and confirm
 * presses the positive button of the dialog on show.
 */
package com.mivitra.taxidriver.client.feature.drop;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.mivitra.taxidriver.Host;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.ReceiptDB;
import com.mivitra.taxidriver.client.feature.receipt.PendingReceiptFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DropOffFragmentTest {

    private Host host;
    private QUpMainActivity main;

    @Before
    public void setUp() {
        host = new Host();
        main = (QUpMainActivity) host.signIn("+12065551001", "drive123");
        // a street hail by Pike Place Market
        host.location(47.6098, -122.3421);
        host.pump(1500);
        main.findViewById(R.id.btnHailing).performClick();
        confirm();
        host.until("the drop-off screen", () -> content() instanceof DropOffFragment, 20000);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private Object content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void confirm() {
        host.pump(200);
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(200);
    }

    @Test
    public void aTimedTrackedTripIsDroppedWithItsReceipt() throws Exception {
        host.pump(5000);
        String timer = ((TextView) main.findViewById(R.id.tvDurationNM)).getText().toString();
        // After about five seconds of pumping, the timer may read 4, 5 or 6 seconds.
        assertTrue(timer, timer.matches("00:0[4-6]"));
        // east along Pine St to Westlake Center, about 140 m a fix
        host.location(47.6103, -122.3404);
        host.pump(1000);
        host.location(47.6110, -122.3388);
        host.pump(1000);
        host.location(47.6116, -122.3371);
        host.pump(1000);

        main.findViewById(R.id.btnDropOff).performClick();
        confirm();
        host.until("the pending receipt", () -> content() instanceof PendingReceiptFragment, 20000);
        JSONObject drop = (JSONObject) Host.received("drop").get(0);
        assertEquals("400 Pine St, Seattle, WA 98101, USA", drop.getString("address"));
        assertEquals("98101", drop.getString("zipCode"));
        // geo lists longitude first, and it matches the last fix, so the drop point is where the
        // car stopped.
        assertEquals(-122.3371, drop.getJSONArray("geo").getDouble(0), 1e-6);
        // The expected 280 m, within 20, equals two of the roughly 140 m steps between fixes.
        assertEquals(280, drop.getDouble("distanceTour"), 20);
        String bookId = drop.getString("bookId");
        assertEquals(bookId, ReceiptDB.getInstance(host.app).getReceipt().getBookId());
        // Booking status 4 follows the status 3 that HomeFragmentTest sees just after a hail.
        assertEquals(4, BookDB.getInstance(host.app).getBooking().getStatus());
    }

    @Test
    public void theTripTimeIsKeptAcrossScreens() {
        host.pump(5000);
        main.onItemMenuClick(6); // About
        host.pump(3000);
        main.onItemMenuClick(1); // the current job again
        host.until("the drop-off screen", () -> content() instanceof DropOffFragment, 10000);
        host.pump(1500);
        String timer = ((TextView) main.findViewById(R.id.tvDurationNM)).getText().toString();
        // 5 s before leaving, 3 s on About and 1.5 s after returning add up to 9.5 s plus the wait
        // for the screen, so a reading of 9 to 11 seconds shows the timer ran while the trip
        // screen was away.
        assertTrue(timer, timer.matches("00:(09|1[01])"));
    }
}

/*
 * Checks the closed-receipt list and its detail screen against the test server: the list request,
 * the rows shown, the surcharge dialog and e-mailing a receipt. openFirstReceipt signs in, opens
 * the list from the drawer and enters the newest row, and both tests start from there. email
 * drives the toolbar's mail dialog and leaves the check of the resulting toast to the caller. The
 * text and shown helpers and the waitForContent wait come from PendingReceiptFragmentTest.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.mivitra.taxidriver.Host;
import com.mivitra.taxidriver.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static com.mivitra.taxidriver.client.feature.receipt.PendingReceiptFragmentTest.shown;
import static com.mivitra.taxidriver.client.feature.receipt.PendingReceiptFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReceiptFragmentTest {

    /**
     * Created anew for each test and stopped in tearDown.
     */
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter instead of finding one on screen, so it works
        // for positions that are not laid out.
        return list.getAdapter().getView(position, null, list);
    }

    /** Signs in, taps the drawer's Receipts entry, waits for the list and opens its first row. */
    private ReceiptDetailActivity openFirstReceipt() {
        host.signIn("+12065551001", "drive123");
        ListView drawer = (ListView) host.top().findViewById(R.id.left_drawer);
        // Drawer position 3 is the Receipts entry.
        drawer.performItemClick(row(drawer, 3), 3, 3);
        final ListView list = (ListView) PendingReceiptFragmentTest.waitForContent(host, ReceiptFragment.class)
                .getView().findViewById(R.id.lvReceipt);
        host.until("the closed receipts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for exactly two rows; any other count keeps the wait going up to its
                // 10-second limit.
                return list.getAdapter().getCount() == 2;
            }
        }, 10000);
        // Only the completed receipts, newest first.
        assertEquals("8002", text(row(list, 0), R.id.tvBookIdReceipt));
        assertEquals("Completed, paid by card", text(row(list, 0), R.id.tvStatusReceipt));
        assertEquals("$ 57.44", text(row(list, 0), R.id.tvTotalReceipt));
        assertEquals("8001", text(row(list, 1), R.id.tvBookIdReceipt));
        assertEquals("Completed, paid in cash", text(row(list, 1), R.id.tvStatusReceipt));
        list.performItemClick(row(list, 0), 0, 0);
        return host.waitFor(ReceiptDetailActivity.class);
    }

    /** Opens the e-mail dialog from the toolbar, puts the address and taps Send. */
    private void email(ReceiptDetailActivity detail, String address) {
        // Calls the menu handler directly with the toolbar's email item instead of tapping the
        // toolbar.
        detail.onOptionsItemSelected(((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_email));
        host.pump(200);
        AlertDialog dialog = (AlertDialog) Host.dialog();
        EditText to = (EditText) dialog.findViewById(R.id.edtEmailTo);
        // The address field comes filled in with the passenger's address, checked before it is
        // overwritten.
        assertEquals("jamie.lee@mail.example", to.getText().toString());
        to.setText(address);
        // Clearing the toast record first means the caller's toast check sees only what this send
        // produced.
        ShadowToast.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(300);
    }

    @Test
    public void closedReceiptsAreListedAndARowsDetailIsMailed() throws Exception {
        ReceiptDetailActivity detail = openFirstReceipt();
        JSONObject asked = (JSONObject) Host.received("listTicketsByUserAndStatus").get(0);
        // The list asks for status 1 from offset 0 for this driver's id.
        assertEquals(1, asked.getInt("status"));
        assertEquals(0, asked.getInt("start"));
        assertEquals("d-2001", asked.getString("userId"));

        View v = detail.getWindow().getDecorView();
        assertEquals("Booking ID:8002", detail.getSupportActionBar().getTitle().toString());
        assertEquals("Jamie Lee", text(v, R.id.tvCustomer));
        assertEquals("$ 8.50", text(v, R.id.tvTipReceipt));
        assertTrue(shown(v, R.id.rlBookingFee));
        // 4.04 is 10 % of the 40.36 subtotal, rounded to cents.
        assertEquals("$ 4.04", text(v, R.id.tvBookingFee));
        assertEquals("$ 57.44", text(v, R.id.tvTotalCloseReceipt));

        email(detail, "jamie.lee@mail.example");
        host.until("the receipt sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "The receipt was sent to jamie.lee@mail.example.".equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000);
        JSONObject sent = (JSONObject) Host.received("sendMailApp").get(0);
        // A receipt mail goes out as type 2 with the booking id of the opened row.
        assertEquals(2, sent.getInt("type"));
        assertEquals("8002", sent.getString("bookId"));
    }

    @Test
    public void detailShowsTheActiveSurchargesAndRefusesAnEmptyOrInvalidEmail() {
        ReceiptDetailActivity detail = openFirstReceipt();
        detail.findViewById(R.id.llSubtotal).performClick();
        View d = Host.dialog().getWindow().getDecorView();
        // To the airport: its row shows; rush hour is off for the fleet.
        assertTrue(shown(d, R.id.llAirportSurcharge) && shown(d, R.id.llSurcharge) && !shown(d, R.id.llRushHour));
        // Tapping the subtotal row opens the surcharge dialog, which shows the same 40.36
        // subtotal; the positive button then closes it.
        assertEquals("40.36", text(d, R.id.tvSubTotal));
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // An empty address and a malformed one are each stopped with their own toast, and neither
        // reaches sendMailApp.
        email(detail, "");
        assertEquals(host.app.getString(R.string.email_first), ShadowToast.getTextOfLatestToast());
        email(detail, "jamie.lee@");
        assertEquals(host.app.getString(R.string.invalidate_email), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.received("sendMailApp").isEmpty());
    }
}

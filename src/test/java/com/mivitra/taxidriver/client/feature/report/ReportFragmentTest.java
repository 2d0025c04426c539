/*
 * Tests the report screen: choosing a payment type and a date range, the report detail with its
 * totals and paged list, and mailing the report. setUp signs in and opens drawer entry 4, so each
 * test starts on the ReportFragment held in report. viewReport, pick and mailReport drive the
 * spinner, the date-time picker dialog and the toolbar mail dialog in the order the screen needs
 * them. Results are read back through payloads recorded by Host, toasts, and the test server's
 * control endpoints for seeding data, forcing failures and reading its state and outbox.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mivitra.taxidriver.Host;
import com.mivitra.taxidriver.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReportFragmentTest {

    private Host host;
    /**
     * Opened in setUp and driven directly through its public fields.
     */
    private ReportFragment report;

    @Before
    public void setUp() {
        host = new Host();
        host.signIn("+12065551001", "drive123");
        report = host.openDrawer(4, ReportFragment.class);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void reportOfAMonthShowsTotalsPagesOnAndIsMailed() throws Exception {
        // 21 more closed trips on May 10th, beside the driver's four of early May.
        JSONArray receipts = new JSONArray();
        // Hours 00 to 20 give the 21 added trips distinct times within the one day, so with the
        // driver's four earlier trips the month holds 25.
        for (int i = 0; i < 21; i++) {
            receipts.put(new JSONObject().put("bookId", String.valueOf(8100 + i)).put("driver", "+12065551001")
                    .put("passenger", "+12065552001").put("pickup", "pl-pike").put("destination", "pl-needle")
                    .put("minutes", 10).put("createdTime", String.format("2025-05-10T%02d:00:00.000Z", i))
                    .put("completedTime", String.format("2025-05-10T%02d:20:00.000Z", i))
                    .put("paidBy", "Cash").put("tipPaid", 1).put("bookFrom", "CC"));
        }
        Host.control("POST", "/control/data", new JSONObject().put("receipts", receipts).toString());
        // The expected total is summed from the server's own state over this driver's receipts
        // completed in the month, so it follows whatever totals the server holds for the seeded
        // trips.
        double sum = 0;
        JSONArray all = new JSONObject(Host.control("GET", "/control/state", null)).getJSONArray("receipts");
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            if (r.getString("driverId").equals("d-2001") && r.getString("completedTime").startsWith("2025-05")) {
                sum += r.getDouble("total");
            }
        }

        ReportDetailActivity detail = viewReport(0, 2025, 5, 1, 2025, 5, 31);
        // The ids go out in their own places (they were swapped).
        JSONObject request = (JSONObject) Host.received("reportReceiptPagination").get(0);
        assertEquals("d-2001", request.getString("userId"));
        assertEquals("yago", request.getString("fleetId"));
        assertEquals("2025-05-01 00:00:00", request.getString("startDate"));
        // The end time of 23:59 set by viewReport shows as 23:59:00; the start is midnight.
        assertEquals("2025-05-31 23:59:00", request.getString("endDate"));
        assertEquals(0, request.getInt("paymentType"));
        assertEquals("All", detail.getSupportActionBar().getTitle().toString());
        // All 25 receipts are counted, but the first page holds only 20 rows.
        assertEquals("25", detail.tvNumOfReceipt.getText().toString());
        assertEquals(String.format(Locale.US, "%.2f", sum), detail.tvTotal.getText().toString());
        assertEquals(20, detail.lvReport.getAdapter().getCount());

        // Scrolled to the end, the list asks for the next page and shows it; refused at first, it
        // is asked for again from the retry row.
        Host.control("POST", "/control/replies", "{\"reportReceiptPagination\":{\"fail\":500}}");
        final ListView list = detail.lvReport;
        // Selecting the last of the 20 rows is what asks for the next page.
        list.setSelection(19);
        final ReportDetailActivity shown = detail;
        host.until("the retry row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown.tvNoResultLM.getVisibility() == View.VISIBLE;
            }
        }, 20000);
        // While the retry row shows, the progress bar must be gone.
        assertEquals(View.GONE, detail.mProgressBar.getVisibility());
        // One main-loop turn first, for the same one-click-per-turn reason noted in pick.
        host.step();
        detail.tvNoResultLM.performClick();
        host.until("the second page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 25;
            }
        }, 20000);
        // Request 1 is the failed one and request 2 the retry; both ask from offset 20, the count
        // already shown.
        JSONObject next = (JSONObject) Host.received("reportReceiptPagination").get(1);
        assertEquals(20, next.getInt("start"));
        assertEquals("d-2001", next.getString("userId"));
        assertEquals(20, ((JSONObject) Host.received("reportReceiptPagination").get(2)).getInt("start"));

        JSONObject mail = mailReport(detail, "boss@mail.example");
        // A report mail goes out as type 3, with the same start date as the report.
        assertEquals(3, mail.getInt("type"));
        assertEquals("2025-05-01 00:00:00", mail.getString("startDate"));
        waitForToast(detail.getString(R.string.send_report_ok, "boss@mail.example"));
        JSONObject sent = new JSONArray(Host.control("GET", "/control/outbox", null)).getJSONObject(0);
        assertEquals("boss@mail.example", sent.getString("to"));
        // The outbox body begins with the receipt count, 25.
        assertTrue(sent.getString("body").startsWith("25 receipts"));
    }

    @Test
    public void reversedAndEmptyRangesAreRefusedAndTheTypeFilters() throws Exception {
        // Left with the back key, the picker lets the date be tapped again.
        host.step();
        report.tvStartDate.performClick();
        host.pump(100);
        Host.dialog().onBackPressed();
        host.pump(100);
        assertTrue(report.tvStartDate.isClickable());

        pick(report.tvStartDate, 2025, 5, 31, 0, 0);
        pick(report.tvEndDate, 2025, 5, 1, 0, 0);
        // A start after the end is refused with a toast before any request is made.
        report.getView().findViewById(R.id.btnViewReport).performClick();
        waitForToast(report.getString(R.string.error_choose_end_date));
        assertEquals(0, Host.received("reportReceiptPagination").size());

        pick(report.tvStartDate, 2025, 4, 1, 0, 0);
        pick(report.tvEndDate, 2025, 4, 30, 23, 59);
        // A month with no trips ends in a toast and no detail screen; the main activity stays on
        // top.
        report.getView().findViewById(R.id.btnViewReport).performClick();
        waitForToast(report.getString(R.string.no_result_found));
        assertTrue(host.top() instanceof com.mivitra.taxidriver.client.core.app.QUpMainActivity);

        // Type 4 is "No show": only that one of the driver's May trips.
        ReportDetailActivity detail = viewReport(4, 2025, 5, 1, 2025, 5, 31);
        assertEquals("No show", detail.getSupportActionBar().getTitle().toString());
        assertEquals("1", detail.tvNumOfReceipt.getText().toString());

        // A wrong address is refused before anything is sent.
        mailReport(detail, "not-an-address");
        waitForToast(detail.getString(R.string.invalidate_email));
        assertEquals(0, Host.received("sendMailApp").size());

        // Offline, a sending that fails leaves no progress over the screen, and no retry row.
        Host.control("POST", "/control/drop", "{\"offline\":true}");
        host.until("the lost connection", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.describe().contains(report.getString(R.string.no_connection));
            }
        }, 30000);
        mailReport(detail, "boss@mail.example");
        // The failed send leaves no dialog open and does not show the retry row.
        assertNull(Host.dialog());
        assertEquals(View.GONE, detail.tvNoResultLM.getVisibility());
    }

    /** From the report screen, asks the report of a type for a range of days. */
    private ReportDetailActivity viewReport(int type, int y1, int m1, int d1, int y2, int m2, int d2) {
        // The spinner is set by position before the dates; position 0 shows as All and 4 as No
        // show.
        report.spnPaymentType.setSelection(type);
        pick(report.tvStartDate, y1, m1, d1, 0, 0);
        // Ending at 23:59 keeps the whole last day inside the range.
        pick(report.tvEndDate, y2, m2, d2, 23, 59);
        report.getView().findViewById(R.id.btnViewReport).performClick();
        return host.waitFor(ReportDetailActivity.class);
    }

    /** Taps a date label and sets the date and time in the picker. */
    private void pick(TextView label, int year, int month, int day, int hour, int minute) {
        // The step before the click lets the date label take this tap.
        host.step(); // Butter Knife takes one click per main-loop turn
        label.performClick();
        host.pump(100);
        AlertDialog dialog = (AlertDialog) Host.dialog();
        ((DatePicker) dialog.findViewById(R.id.dialog_datepicker)).updateDate(year, month - 1, day);
        TimePicker time = (TimePicker) dialog.findViewById(R.id.dialog_timepicker);
        time.setCurrentHour(hour);
        time.setCurrentMinute(minute);
        // The positive button applies the picked date and time, and the pump lets the label update
        // before the next call.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(100);
    }

    /** E-mails the report from the toolbar; returns what was sent, if anything. */
    private JSONObject mailReport(ReportDetailActivity detail, String address) {
        Toolbar toolbar = (Toolbar) detail.findViewById(R.id.toolbar);
        detail.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_email));
        host.pump(100);
        AlertDialog dialog = (AlertDialog) Host.dialog();
        ((EditText) dialog.findViewById(R.id.edtEmailTo)).setText(address);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A full second lets the send reach the server before the record is read.
        host.pump(1000);
        List<Object> sent = Host.received("sendMailApp");
        // Returns the newest sendMailApp payload, which may come from an earlier send when this
        // one was refused; null when none was ever sent.
        return sent.isEmpty() ? null : (JSONObject) sent.get(sent.size() - 1);
    }

    private void waitForToast(final String text) {
        // Waits up to 20 seconds for the latest toast to equal the text exactly.
        host.until("toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        }, 20000);
    }
}

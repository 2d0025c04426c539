/*
 * Checks the My Trips list opened from the drawer. Trips sit under one date header per day, and
 * the page already fetched at sign-in is shown without a new request. Scrolling to the end asks
 * for the next page, and a trip opens in the pick-up screen. Twenty reservations are posted to the
 * control endpoint before sign-in, beside the one for tomorrow, so with pages of 20 the second
 * page brings the 21st trip. In the adapter, String items are headers and Book items are trips.
 */
package com.mivitra.taxidriver.client.feature.trips;

import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mivitra.taxidriver.Host;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.feature.pickup.PickUpFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyTripsFragmentTest {

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void tripsShowInDateSectionsPageOnAndOneOpens() throws Exception {
        // 20 more reservations, every four hours from two days on, beside tomorrow's one.
        JSONArray reservations = new JSONArray();
        // 2880 minutes is two days, and each step adds 240 minutes (four hours), so i = 19 lands
        // at 7440 minutes; the 76 hours between first and last span at least four calendar days.
        for (int i = 0; i < 20; i++) {
            reservations.put(new JSONObject().put("bookId", String.valueOf(9100 + i)).put("driver", "+12065551001")
                    .put("passenger", "+12065552001").put("pickup", "pl-pike").put("destination", "pl-needle")
                    .put("pickUpInMinutes", 2880 + i * 240).put("vehicleType", "Sedan").put("bookFrom", "CC"));
        }
        Host.control("POST", "/control/data", new JSONObject().put("reservations", reservations).toString());
        QUpMainActivity main = (QUpMainActivity) host.signIn("+12065551001", "drive123");
        // Waits until exactly one getMyTrips request is recorded, the page fetched at sign-in; the
        // pump then lets pending work run.
        host.until("the first page kept on the device", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.received("getMyTrips").size() == 1;
            }
        }, 20000);
        host.pump(500);

        MyTripsFragment trips = host.openDrawer(2, MyTripsFragment.class);
        final ListView list = trips.mListViewBook;
        waitForTrips(list, 20);
        // The page on the device was shown: nothing more was asked.
        assertEquals(1, Host.received("getMyTrips").size());
        // With trips on at least four days, at least four headers must appear, each checked by
        // checkSections.
        assertTrue(checkSections(list.getAdapter()) >= 4);

        // Selecting the last row asks for more. The new request skips the 20 already held and asks
        // for 20 more, yet only one exists, so the count reaches 21.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitForTrips(list, 21);
        JSONObject next = (JSONObject) Host.received("getMyTrips").get(1);
        assertEquals(20, next.getInt("skip"));
        assertEquals(20, next.getInt("limit"));
        checkSections(list.getAdapter());

        // Tomorrow's reservation, under the first header, opens in the pick-up screen.
        assertEquals("9001", ((Book) list.getAdapter().getItem(1)).getBookId());
        // getChildAt counts only visible rows, so position 1 is offset by the first visible
        // position to pick the right view.
        list.performItemClick(list.getChildAt(1 - list.getFirstVisiblePosition()), 1, 1);
        host.pump(500);
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof PickUpFragment);
        assertEquals("9001", ((Book) shown.getArguments().getSerializable("book")).getBookId());
        // From there My Trips in the drawer opens the list again.
        host.openDrawer(2, MyTripsFragment.class);
    }

    /**
     * Each day's trips follow one header, that day; returns the number of headers.
     */
    private static int checkSections(ListAdapter adapter) {
        Set<String> days = new HashSet<>();
        // The pattern, default locale and system zone are chosen to produce the same text as the
        // headers, so a Book's pick-up instant can be compared with its header.
        DateTimeFormatter day = DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.getDefault())
                .withZone(ZoneId.systemDefault());
        String section = null;
        int headers = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof String) {
                // A header equal to the one just before it would head the same day twice in a row.
                assertNotEquals(section, item);
                section = (String) item;
                headers++;
            } else {
                // Each Book must fall on the day of the nearest header above it; a Book before any
                // header is compared with null and fails.
                assertEquals(day.format(Instant.parse(((Book) item).getPickUpTime())), section);
                days.add(section);
            }
        }
        // Distinct days must equal the headers counted, so no day is headed twice, even with other
        // days between.
        assertEquals(days.size(), headers);
        return headers;
    }

    private void waitForTrips(final ListView list, final int trips) {
        host.until(trips + " trips", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Counts only Book items, ignoring headers, so the wanted number is met however
                // many days the trips cover.
                int n = 0;
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    n += list.getAdapter().getItem(i) instanceof Book ? 1 : 0;
                }
                return n == trips;
            }
        }, 20000);
    }
}

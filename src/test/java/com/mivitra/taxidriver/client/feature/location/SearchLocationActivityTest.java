/*
 * Tests choosing a new drop-off destination during a street-hail trip. The setup taps the hail
 * button, confirms its dialog, waits for DropOffFragment in the content frame, and then opens
 * SearchLocationActivity from the destination text. The helpers type into the toolbar's search
 * view, read the result list of one pager page, and pick a row by its prefix. assertDestination
 * checks the chosen place in three places: the drop-off views, the booking in BookDB and the
 * updateBDestination payload. A pick from either tab updates all three, and leaving with back
 * sends no update.
 */
package com.mivitra.taxidriver.client.feature.location;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivitra.taxidriver.Host;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.model.book.BookingLocation;
import com.mivitra.taxidriver.client.feature.drop.DropOffFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SearchLocationActivityTest {

    private Host host;
    private QUpMainActivity main;
    private SearchLocationActivity search;

    @Before
    public void setUp() {
        host = new Host();
        main = (QUpMainActivity) host.signIn("+12065551001", "drive123");
        // a street hail, then a new destination from the drop-off screen
        host.pump(1000);
        main.findViewById(R.id.btnHailing).performClick();
        host.pump(200);
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.until("the drop-off screen", () -> main.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof DropOffFragment, 20000);
        main.findViewById(R.id.tvEditToDrop).performClick();
        search = host.waitFor(SearchLocationActivity.class);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private ListView page(int position) {
        ViewPager pager = (ViewPager) search.findViewById(R.id.pager);
        // The list is reached through the adapter's getFragment, so a page that is not currently
        // showing can still be read.
        return (ListView) ((SearchLocationActivity.SearchLocationPagerAdapter) pager.getAdapter())
                .getFragment(position).getView().findViewById(R.id.lvSearchLocation);
    }

    private void type(String text) {
        SearchView searchView = (SearchView) ((Toolbar) search.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.actionSearch).getActionView();
        // The query is set without submitting, so the results come from the text change alone.
        searchView.setQuery(text, false);
    }

    /** Waits for the page's list and picks the row that starts with pick. */
    private void pick(int position, String pick) {
        // The page is read again after the wait, because its list may have filled only then.
        host.until("the results", () -> page(position).getAdapter().getCount() > 0, 20000);
        ListView list = page(position);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i).toString());
            if (rows.get(i).startsWith(pick)) {
                // The row is clicked by position with a null view. The wait that follows confirms
                // the pick closed the search screen.
                list.performItemClick(null, i, i);
                host.until("the drop-off screen again", () -> host.top() == main, 20000);
                return;
            }
        }
        // When no row matches, the error message lists every row text to show what was offered.
        throw new AssertionError(pick + " not in " + rows);
    }

    private void assertDestination(String address, String zip, double lat) throws Exception {
        // Despite its id, tvAddressToPickUp is the view that shows the destination here.
        assertEquals(address, ((TextView) main.findViewById(R.id.tvAddressToPickUp)).getText().toString());
        assertEquals(zip, ((TextView) main.findViewById(R.id.tvZipCodeTo)).getText().toString());
        BookingLocation stored = BookDB.getInstance(host.app).getBooking().getDestination();
        assertEquals(address, stored.getAddress());
        // The server update can arrive after the local views and BookDB change, so it is waited
        // for.
        host.until("the update", () -> !Host.received("updateBDestination").isEmpty(), 10000);
        JSONObject sent = (JSONObject) Host.received("updateBDestination").get(0);
        assertEquals(address, sent.getString("address"));
        assertEquals(zip, sent.getString("zipCode"));
        // The second element of geo is compared with the latitude.
        assertEquals(lat, sent.getJSONArray("geo").getDouble(1), 1e-6);
    }

    @Test
    public void aGooglePlaceBecomesTheDestination() throws Exception {
        type("space needle");
        pick(0, "Space Needle");
        assertDestination("Space Needle, Broad St, Seattle, WA, USA", "98109", 47.6205);
    }

    @Test
    public void aFoursquareVenueBecomesTheDestination() throws Exception {
        type("museum");
        // The first tab must show results before the switch; the second tab searches the same
        // text.
        host.until("the Google results", () -> page(0).getAdapter().getCount() > 0, 20000);
        // the other tab searches the same text at once
        ArrayList<View> tab = new ArrayList<>();
        search.findViewById(R.id.pagerTabStrip).findViewsWithText(tab, "Foursquare", View.FIND_VIEWS_WITH_TEXT);
        tab.get(0).performClick();
        // one page for each tab, no more
        assertEquals(2, search.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SearchLocationFragment).count());
        // Exactly two SearchLocationFragment instances exist after the tab switch. Page 1 is the
        // second tab's list.
        pick(1, "Seattle Art Museum");
        assertDestination("Seattle Art Museum", "98101", 47.6073);
    }

    @Test
    public void aSearchLeftWithBackChangesNothing() throws Exception {
        String before = ((TextView) main.findViewById(R.id.tvAddressToPickUp)).getText().toString();
        // Back is pressed without picking anything. The address text and the absence of any
        // updateBDestination show that nothing changed.
        search.onBackPressed();
        host.until("the drop-off screen again", () -> host.top() == main, 10000);
        host.pump(500);
        assertEquals(before, ((TextView) main.findViewById(R.id.tvAddressToPickUp)).getText().toString());
        assertEquals(0, Host.received("updateBDestination").size());
    }
}

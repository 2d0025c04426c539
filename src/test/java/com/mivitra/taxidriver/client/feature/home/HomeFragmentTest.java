/*
 * Tests HomeFragment, the map screen shown after sign-in, through the test Host and the requests
 * the test server records. setUp waits until the content frame holds HomeFragment and keeps its
 * GoogleMap in map, which the tests read for the driver marker and the camera. The tests cover
 * these cases: a fix moving the marker and the camera, and the duty menu item toggling book-off
 * and book-in with matching title and icons. They also cover refusals of a hail while off duty and
 * of book-in over shift, a hail that starts a trip, a hail where no address is found, and a
 * location button tapped before the map exists.
 */
package com.mivitra.taxidriver.client.feature.home;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mivitra.taxidriver.Host;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.feature.drop.DropOffFragment;

import org.json.JSONArray;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private Host host;
    private QUpMainActivity main;
    private HomeFragment home;
    private GoogleMap map;

    @Before
    public void setUp() {
        host = new Host();
        main = (QUpMainActivity) host.signIn("+12065551001", "drive123");
        host.until("the home map", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment;
            }
        }, 10000);
        home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ((SupportMapFragment) home.getChildFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map = googleMap;
                    }
                });
        // The tests read map without waiting again, so this pump has to let getMapAsync deliver
        // first.
        host.pump(500);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void aFixMovesTheMarkerAndDutyTogglesBookOffAndIn() throws Exception {
        host.location(47.6116, -122.3371);
        host.pump(1500);
        List<Marker> markers = map.getMarkers();
        assertEquals(1, markers.size());
        assertEquals(47.6116, markers.get(0).getPosition().latitude, 1e-6);
        assertEquals(R.drawable.ic_driver, markers.get(0).getIcon().getResourceId());
        // The last f1 request carries the latest fix, with latitude first.
        JSONArray f1 = (JSONArray) Host.received("f1").get(Host.received("f1").size() - 1);
        assertEquals(47.6116, f1.getDouble(0), 1e-6);
        // the camera follows the marker, unless the driver has panned the map away
        assertEquals(47.6116, map.getCameraPosition().target.latitude, 1e-6);
        // Moving the camera by hand stands for the driver panning away; the next fix then moves
        // the marker but not the camera.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(47.6205, -122.3493)));
        host.location(47.6122, -122.3360);
        host.pump(1500);
        assertEquals(47.6122, markers.get(0).getPosition().latitude, 1e-6);
        assertEquals(47.6205, map.getCameraPosition().target.latitude, 1e-6);

        MenuItem duty = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_bookIn);
        // The same menu item toggles: from booked in it books off, and a second selection books in
        // again.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, duty);
        // OperationDB's status 2 is booked off, and 1 is booked in.
        host.until("booked off", () -> OperationDB.getInstance(host.app).getStatusDriver() == 2, 10000);
        host.pump(200);
        assertEquals(1, Host.received("bookOff").size());
        assertEquals(host.app.getString(R.string.notAvailable), main.getSupportActionBar().getTitle());
        // While off duty the item shows the power-on icon, and the driver marker switches to
        // ic_driver_un.
        assertEquals(R.drawable.btn_power_on, shadowOf(duty.getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_driver_un, markers.get(0).getIcon().getResourceId());

        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, duty);
        host.until("booked in", () -> OperationDB.getInstance(host.app).getStatusDriver() == 1, 10000);
        host.pump(200);
        assertEquals(1, Host.received("bookIn").size());
        assertEquals(host.app.getString(R.string.available), main.getSupportActionBar().getTitle());
        assertEquals(R.drawable.btn_power_off, shadowOf(duty.getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_driver, markers.get(0).getIcon().getResourceId());
    }

    @Test
    public void offDutyNoHailAndOverShiftNoBookIn() throws Exception {
        MenuItem duty = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_bookIn);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, duty);
        host.until("booked off", () -> OperationDB.getInstance(host.app).getStatusDriver() == 2, 10000);
        main.findViewById(R.id.btnHailing).performClick();
        host.pump(200);
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal arrives as a dialog with the driver_is_book_off text, and the content frame
        // keeps HomeFragment.
        host.until("the refusal", () -> Host.dialog() != null && host.app.getString(R.string.driver_is_book_off).equals(
                ((TextView) Host.dialog().findViewById(android.R.id.message)).getText().toString()), 20000);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);

        // Marks this driver as over shift on the test server, so the next book-in gets the
        // over-shift error.
        Host.control("POST", "/control/driver", "{\"phone\":\"+12065551001\",\"shiftOver\":true}");
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, duty);
        host.until("the answer", () -> Host.received("bookIn").size() == 1
                && host.app.getString(R.string.error_over_shift).equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The refused book-in leaves status 2 and the power-on icon as they were.
        assertEquals(2, OperationDB.getInstance(host.app).getStatusDriver());
        assertEquals(R.drawable.btn_power_on, shadowOf(duty.getIcon()).getCreatedFromResId());
    }

    @Test
    public void aHailAtThePositionStartsATripOnTheDropOffScreen() throws Exception {
        host.location(47.6098, -122.3421); // by Pike Place Market
        host.pump(1500);
        main.findViewById(R.id.btnHailing).performClick();
        host.pump(200);
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.until("the drop-off screen", () -> main.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof DropOffFragment, 20000);

        JSONObject pickup = ((JSONObject) Host.received("cabHailing").get(0)).getJSONObject("pickup");
        // geo lists longitude first, and the expected -122.3422 differs from the fix's -122.3421
        // by more than the tolerance, so the sent point is not the raw fix.
        assertTrue(pickup.getString("address").startsWith("85 Pike St"));
        assertEquals("98101", pickup.getString("zipCode"));
        assertEquals(-122.3422, pickup.getJSONArray("geo").getDouble(0), 1e-6);
        Book book = BookDB.getInstance(host.app).getBooking();
        // Status 3 is what the booking holds right after a hail, and the id is the one the test
        // server issued.
        assertEquals(3, book.getStatus());
        assertEquals("10001", book.getBookId());
        assertEquals("98101", ((TextView) main.findViewById(R.id.tvZipCodeFrom)).getText().toString());
    }

    @Test
    public void theLocationButtonTappedBeforeTheMapHasComeDoesNoHarm() {
        main.onItemMenuClick(6); // About
        host.pump(500);
        // home again; the driver taps the button as soon as it shows, before the map is there
        main.onItemMenuClick(1);
        // Posted, so the tap runs as soon as the main looper turns, before the recreated
        // fragment's map can be ready.
        new Handler(Looper.getMainLooper()).post(() -> main.findViewById(R.id.btnLocation).performClick());
        host.pump(500);
        // The fragment is made again on return, so the one kept in setUp is no longer the one
        // shown.
        home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ((SupportMapFragment) home.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        host.pump(200);
        // After the early tap, the map still holds just the driver marker.
        assertEquals(1, map.getMarkers().size());
    }

    @Test
    public void aHailWhereNoAddressIsFoundTellsTheDriverAndSendsNothing() throws Exception {
        host.location(47.6, -130.0); // out at sea, far from any address
        host.pump(1500);
        main.findViewById(R.id.btnHailing).performClick();
        host.pump(200);
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // When no address is found, a dialog shows the error_car_hailing_no_gps text.
        host.until("the message", () -> Host.dialog() != null && host.app.getString(R.string.error_car_hailing_no_gps).equals(
                ((TextView) Host.dialog().findViewById(android.R.id.message)).getText().toString()), 20000);
        assertTrue(Host.received("cabHailing").isEmpty());
    }
}

/*
 * Tests NavigationActivity, the map screen opened from the pick-up and drop-off screens. open taps
 * a button, then waits until the new activity's SupportMapFragment hands over its GoogleMap, which
 * awaitMap stores in map. Every check on markers, polylines and the camera reads that field. One
 * test accepts an offered job and checks the route, ETA title and car icon for the pick-up.
 * Another starts a hailed trip and pushes a passenger destination. The last taps the location
 * button with no fix or before the map exists, and checks that the scheduled-executor threads the
 * screen starts all end after it closes.
 */
package com.mivitra.taxidriver.client.feature.drop;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mivitra.taxidriver.Host;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.feature.pickup.PickUpFragment;
import com.mivitra.taxidriver.client.feature.request.RequestActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {

    private Host host;
    private QUpMainActivity main;
    private GoogleMap map;

    @Before
    public void setUp() {
        host = new Host();
        main = (QUpMainActivity) host.signIn("+12065551001", "drive123");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void open(int button) {
        main.findViewById(button).performClick();
        awaitMap(host.waitFor(NavigationActivity.class));
    }

    private void awaitMap(NavigationActivity navigation) {
        // Cleared first, so the wait below cannot pass on the map of an earlier screen.
        map = null;
        ((SupportMapFragment) navigation.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> map = googleMap);
        host.until("the map", () -> map != null, 10000);
    }

    /**
     * 1e-5 degrees is about a metre of latitude, close enough to tell the fixed points apart.
     */
    private static void assertAt(double lat, double lng, LatLng point) {
        assertEquals(lat, point.latitude, 1e-5);
        assertEquals(lng, point.longitude, 1e-5);
    }

    @Test
    public void theRouteToThePickUpWithItsEtaAndTheFleetCarIcon() throws Exception {
        host.location(47.6205, -122.3493); // by the Space Needle
        host.pump(1000);
        // An rqJob event naming a pick-up place brings up RequestActivity with the offer.
        Host.push("rqJob", new JSONObject().put("pickup", "pl-westlake"));
        host.until("the offer", () -> host.top() instanceof RequestActivity, 20000);
        host.top().findViewById(R.id.btnYes).performClick();
        host.until("the pick-up screen", () -> host.top() == main && main.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof PickUpFragment, 20000);
        open(R.id.btnNavigation);

        host.until("the route", () -> map.getPolylines().size() == 1, 20000);
        List<Marker> markers = map.getMarkers();
        // Marker order is the passenger pick-up first and the car second; the indexes below rely
        // on it.
        assertEquals(2, markers.size());
        assertEquals(R.drawable.ic_psg, markers.get(0).getIcon().getResourceId());
        assertAt(47.6116, -122.3371, markers.get(0).getPosition());
        Marker car = markers.get(1);
        assertAt(47.6205, -122.3493, car.getPosition());
        // about 1.35 km at the fleet's 30 km/h
        assertEquals(host.app.getString(R.string.format_mins, 2), car.getTitle());
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        // The route runs from the car's position to the pick-up.
        assertAt(47.6205, -122.3493, route.get(0));
        assertAt(47.6116, -122.3371, route.get(route.size() - 1));
        // The car icon's bitmap arrives after the marker, following a getIconOnMap request that
        // names the vehicle type.
        host.until("the fleet's car icon", () -> car.getIcon().getBitmap() != null, 20000);
        assertEquals("Sedan", ((JSONObject) Host.received("getIconOnMap").get(0)).getString("vehicleType"));
    }

    @Test
    public void aDestinationSetByThePassengerIsRoutedDuringTheTrip() throws Exception {
        host.pump(1000);
        main.findViewById(R.id.btnHailing).performClick();
        host.pump(200);
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.until("the drop-off screen", () -> main.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof DropOffFragment, 20000);
        open(R.id.btnNavigatorDropOff);
        host.pump(500);
        // Before any destination is set, the map holds one marker and no route.
        assertEquals(1, map.getMarkers().size());
        assertAt(47.6097, -122.3331, map.getCameraPosition().target);
        assertEquals(0, map.getPolylines().size());

        // A destination pushed for the passenger adds an ic_des marker and a route that ends at
        // it.
        Host.push("updateDestinationPsg", new JSONObject().put("destination", "pl-needle"));
        host.until("the route", () -> map.getPolylines().size() == 1, 20000);
        Marker destination = map.getMarkers().get(1);
        assertEquals(R.drawable.ic_des, destination.getIcon().getResourceId());
        assertAt(47.6205, -122.3493, destination.getPosition());
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertAt(47.6205, -122.3493, route.get(route.size() - 1));
    }

    /** Threads of scheduled executors, waiting for their next task. */
    private static Set<Thread> scheduledThreads() {
        return Thread.getAllStackTraces().entrySet().stream().filter(e -> Arrays.stream(e.getValue())
                .anyMatch(f -> f.getClassName().endsWith("ScheduledThreadPoolExecutor$DelayedWorkQueue")))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    @Test
    public void theLocationButtonWithoutAFixOrBeforeTheMapDoesNoHarmAndTheScreenLeavesNoThread() throws Exception {
        // the device has no fix yet
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Host.push("rqJob", new JSONObject().put("pickup", "pl-westlake"));
        host.until("the offer", () -> host.top() instanceof RequestActivity, 20000);
        host.top().findViewById(R.id.btnYes).performClick();
        host.until("the pick-up screen", () -> host.top() == main && main.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof PickUpFragment, 20000);
        // Threads already waiting before the screen opens are removed below, leaving those the
        // navigation screen started.
        Set<Thread> others = scheduledThreads();
        open(R.id.btnNavigation);
        Set<Thread> threads = scheduledThreads();
        threads.removeAll(others);
        LatLng before = map.getCameraPosition().target;
        host.top().findViewById(R.id.location).performClick();
        host.pump(500);
        // With no fix, the location button must leave the camera where it was.
        assertEquals(before, map.getCameraPosition().target);
        host.top().finish();
        host.until("back", () -> host.top() == main, 10000);
        // The check below means something only if the screen did start such a thread.
        assertFalse(threads.isEmpty());
        host.until("the screen's thread ended", () -> threads.stream().noneMatch(Thread::isAlive), 10000);

        // a location stored by an earlier run; the driver taps as soon as the screen shows
        Location stored = new Location("");
        stored.setLatitude(47.6205);
        stored.setLongitude(-122.3493);
        // Stored in DeviceDB, so the screen has a position even without a live fix.
        DeviceDB.getInstance(host.app).addLastKnowLocation(stored);
        main.findViewById(R.id.btnNavigation).performClick();
        shadowOf(main).getNextStartedActivityForResult();
        // The intent the button fired is taken from the shadow, so the test can start it itself
        // after queuing the tap.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Posted to the main looper, the tap runs as soon as the looper turns while the activity
        // starts, which can be before getMapAsync has delivered the map.
        new Handler(Looper.getMainLooper()).post(() -> host.top().findViewById(R.id.location).performClick());
        awaitMap(host.start(intent));
        host.until("the route", () -> map.getPolylines().size() == 1, 20000);
        // The screen is still open, so the early tap did not close it.
        assertTrue(host.top() instanceof NavigationActivity);
    }
}

/*
 * Drives the car-selection screen of a driver who has no plate yet, under Robolectric with the
 * Host harness. The setup clears the driver's plate through the server's control endpoint and then
 * signs in, so sign-in comes back on SelectCarActivity. The tests chain three helpers: openPlates
 * opens the plate list, choose ticks a row and saves, and map fetches the screen's Google map.
 * Together they check that the location button recentres the map, that a saved plate books the
 * driver in and is stored in both local databases, and that a plate left unticked or already taken
 * is never saved.
 */
package com.mivitra.taxidriver.client.feature.home;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.mivitra.taxidriver.Host;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.feature.profile.PlateNumberActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SelectCarActivityTest {

    private Host host;
    private SelectCarActivity selectCar;

    @Before
    public void setUp() {
        host = new Host();
        // The driver has no car yet
        Host.control("POST", "/control/driver", "{\"phone\":\"+12065551001\",\"plateId\":\"\"}");
        // The cast holds only because sign-in returns the car-selection screen for a driver whose
        // plateId was just set to an empty string.
        selectCar = (SelectCarActivity) host.signIn("+12065551001", "drive123");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private PlateNumberActivity openPlates() {
        host.step();
        selectCar.findViewById(R.id.btnSelectCar).performClick();
        // The short pump lets the plate list fill and lay out its rows. choose reads row views
        // with getChildAt, which gives null for a row that is not on screen.
        PlateNumberActivity plates = host.waitFor(PlateNumberActivity.class);
        host.pump(500);
        return plates;
    }

    /** Ticks the plate of that row, then saves the choice from the toolbar's menu. */
    private void choose(PlateNumberActivity plates, int row) {
        // A negative row skips the tick, so save is pressed with nothing chosen; the last test
        // passes -1 to reach that case.
        if (row >= 0) {
            ((ListView) plates.findViewById(R.id.lvPlateNumber)).getChildAt(row).findViewById(R.id.rdbPlate).performClick();
            host.pump(300);
        }
        Toolbar toolbar = (Toolbar) plates.findViewById(R.id.toolbar);
        // The save item is handed straight to onOptionsItemSelected rather than clicked as a view.
        plates.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_save_plate));
    }

    private GoogleMap map(FragmentActivity activity) {
        // A one-element array lets the anonymous callback store the map, because a captured local
        // must be effectively final.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        // map[0] stays null until the callback runs, so this relies on step delivering
        // getMapAsync's callback before the return.
        host.step();
        return map[0];
    }

    @Test
    public void choosingAPlateBooksInAndOpensTheMainScreen() {
        // The map centres on the driver again after it was moved away
        GoogleMap map = map(selectCar);
        // The camera is moved away to 47.7, -122.2 so that the button's effect can be seen: the
        // target must come back to 47.6097, -122.3331 within 1e-6.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(47.7, -122.2)));
        selectCar.findViewById(R.id.btnLocation).performClick();
        assertEquals(47.6097, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(-122.3331, map.getCameraPosition().target.longitude, 1e-6);

        PlateNumberActivity plates = openPlates();
        ListView list = (ListView) plates.findViewById(R.id.lvPlateNumber);
        // Three plates are offered, and row 2 is the third one, whose id p-103 and number DMO-1003
        // are checked below.
        assertEquals(3, list.getAdapter().getCount());
        choose(plates, 2);
        host.waitFor(QUpMainActivity.class);

        assertEquals("p-103", Host.received("setPlate").get(0));
        assertEquals(1, Host.received("bookIn").size());
        assertEquals("DMO-1003", OperationDB.getInstance(host.app).getPlateNumber());
        assertEquals("p-103", OperationDB.getInstance(host.app).getVehicle().getVehicleId());
        assertEquals("DMO-1003", DeviceDB.getInstance(host.app).getVehicle().getPlateNumber());
        // A driver status of 1 is what the stored operation shows after book-in.
        assertEquals(1, OperationDB.getInstance(host.app).getStatusDriver());
    }

    @Test
    public void theLocationButtonTappedBeforeTheMapHasComeDoesNoHarm() {
        // The screen comes again, as from the app's start, with a location stored by an earlier
        // run; the driver taps the button as soon as it shows, before the map is there
        DeviceDB.getInstance(host.app).addLastKnowLocation(host.service().getCurrentLocation());
        // The click is queued on the main looper before the screen starts. host.top() is therefore
        // read only when the runnable runs, after start has put the new screen on top but possibly
        // before its map callback.
        new Handler(Looper.getMainLooper()).post(() -> host.top().findViewById(R.id.btnLocation).performClick());
        GoogleMap map = map(host.start(new Intent(host.app, SelectCarActivity.class)));
        // After that early click the map still gets one marker and centres on the stored latitude.
        assertEquals(1, map.getMarkers().size());
        assertEquals(47.6097, map.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void plateNotChosenOrTakenMeanwhileIsNotSaved() {
        final PlateNumberActivity plates = openPlates();
        choose(plates, -1);
        // Saving with no row ticked shows the deselected_plate_number text. The dialog is
        // dismissed so that the later wait can see Host.dialog() become null.
        assertTrue(host.describe().contains(host.app.getString(R.string.deselected_plate_number)));
        Host.dialog().dismiss();

        // Another driver takes DMO-1002 while this one chooses it
        Host.control("POST", "/control/driver", "{\"phone\":\"+12065551002\",\"plateId\":\"p-102\"}");
        // Row 1 is the plate that the control call just assigned to another driver.
        choose(plates, 1);
        host.until("the answer to setPlate", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends once setPlate has been sent and the dialog that answers it has
                // been closed.
                return !Host.received("setPlate").isEmpty() && Host.dialog() == null;
            }
        }, 30000);
        host.pump(1000);
        // The plate list stays on top, no bookIn reaches the server and no plate number is stored.
        assertTrue(host.top() == plates);
        assertTrue(Host.received("bookIn").isEmpty());
        assertTrue(TextUtils.isEmpty(OperationDB.getInstance(host.app).getPlateNumber()));
    }
}

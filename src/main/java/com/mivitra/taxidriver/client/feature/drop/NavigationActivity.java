/*
 * Shows a taxi booking on a Google map: the driver's car marker, a pickup or destination marker,
 * and a driving route whose trip time becomes the car marker's title. onCreate reads the Book from
 * the intent and requests the map; when the service connects, addMarker places markers by booking
 * status, draws the first route and asks the server over the socket for a fleet-specific car icon,
 * which Picasso loads. Location events from the Otto bus move the car marker and can make the
 * camera follow it. Destination changes from TripEvent redraw the destination and route. A
 * single-thread scheduler redraws the route while the activity is resumed. Route results come from
 * GetRouteBackground and are dropped if the booking status changed meanwhile.
 */
package com.mivitra.taxidriver.client.feature.drop;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.OnClick;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.DirectionsApi;
import com.google.maps.GeoApiContext;
import com.google.maps.model.DirectionsLeg;
import com.google.maps.model.DirectionsRoute;
import com.google.maps.model.DirectionsStep;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.model.VehicleMarker;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.model.book.BookingLocation;
import com.mivitra.taxidriver.client.core.utils.DateUtil;
import com.mivitra.taxidriver.client.core.utils.DirectionUtil;
import com.mivitra.taxidriver.client.core.utils.ServiceUtil;
import com.mivitra.taxidriver.client.feature.pickup.event.TripEvent;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.json.JSONObject;

/**
 * Nearly every method dereferences mBook and mGoogleMap, so both must be set before markers or
 * routes are drawn.
 */
public class NavigationActivity extends DriverActivity {
    /**
     * Intent extra key under which the caller must put a Serializable Book; onCreate reads it and
     * the rest of the activity assumes it is non-null.
     */
    public static final String BOOK = "book";

    @Inject
    Picasso mPicasso;

    /**
     * Picasso keeps only weak references to Target objects, so pending icon targets are held here
     * to stop them being garbage collected before the bitmap arrives.
     */
    final Set<Target> mTargets = new HashSet<>();

    /**
     * Handle of the current periodic route refresh; null when none is scheduled, which lets
     * stopExecutor and startExecutor pair up safely.
     */
    private ScheduledFuture<?> mPingFuture;
    /**
     * One thread only, so refresh ticks never overlap each other.
     */
    private final ScheduledExecutorService mDurationExecutor = Executors.newSingleThreadScheduledExecutor();

    private GoogleMap mGoogleMap;
    /**
     * Created lazily on the first route result and holds the polylines drawn so far.
     */
    private ArrayList<Polyline> polyRoutes;
    /**
     * Holds the pickup marker while heading to the passenger and the destination marker once
     * engaged, so only one of the two is shown at a time.
     */
    private Marker pasDesMarker;
    /**
     * The driver's marker; its title carries the route duration text and its icon may be replaced
     * by the server-provided one.
     */
    private Marker carMarker;

    private Book mBook;
    /**
     * Becomes true only after the map reports its tiles loaded; onUpdateLocation ignores locations
     * until then.
     */
    private boolean isMapLoaded;
    /**
     * True between onResume and onPause, so location updates only touch the map while it is
     * visible.
     */
    private boolean isActivityLoaded;

    /**
     * Synchronized on the activity because it can be reached both from addMarker and from location
     * events. The answer arrives in onSocketResponse under the same event name.
     */
    private synchronized void loadIconOnMap(String fleetId, String vehicleType) {
        JSONObject params = ServiceUtil.getJSONGetIconOnMap(fleetId, vehicleType);
        RequestEvent request = new RequestEvent(params, "getIconOnMap", this);
        request.setMode(RequestEvent.WITH_OUT_ERROR);
        callSocket(request);
    }

    @Override
    public void onSocketResponse(String eventName, Object args) {
        // Only the icon event is handled; any other socket event is ignored here.
        switch (eventName) {
            case "getIconOnMap":
                onGetIconMapResponse(args);
                break;
        }
    }

    @OnClick(R.id.location)
    void onLocationClick() {
        // May still be null if neither the live provider nor the stored last-known location
        // exists, in which case the click does nothing.
        Location location = getCurrentLocation();
        if (location != null && mGoogleMap != null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            // newLatLng keeps the current zoom and only recentres the camera.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
            mGoogleMap.animateCamera(cameraUpdate);
        }
    }

    private void onGetIconMapResponse(Object args) {
        // The socket answer is expected to be a path relative to the stored image base URL; an
        // empty or null path leaves the default car icon in place.
        String iconUrl = (String) args;
        if (!TextUtils.isEmpty(iconUrl)) {
            // The two parts are concatenated as they are, so the separator must come from one of
            // them.
            final String url = DeviceDB.getInstance(this).getImageUrl() + iconUrl;
            final Target target = new Target() {

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The target removes itself on either outcome, balancing the add in
                    // onPrepareLoad, so the set does not keep finished targets alive.
                    mTargets.remove(this);
                    // The icon only applies if a car marker exists by now; any exception while
                    // building or setting the icon is swallowed, leaving the previous icon.
                    if (carMarker != null) {
                        try {
                            BitmapDescriptor markerIcon = BitmapDescriptorFactory
                                    .fromBitmap(bitmap);
                            carMarker.setIcon(markerIcon);
                            carMarker.showInfoWindow();
                        } catch (Exception ignored) {}
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    mTargets.remove(this);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    mTargets.add(this);
                }

            };

            // Picasso's into() must be called from the main thread, so the load is posted there;
            // TimerTask is used only as a Runnable.
            runOnUiThread(new TimerTask() {
                @Override
                public void run() {
                    mPicasso.load(url)
                            .noFade()
                            .into(target);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the refresh starts so that location events are accepted as soon as the map is
        // also loaded.
        isActivityLoaded = true;
        // Restarts the periodic route refresh that onPause stopped.
        startExecutor();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityLoaded = false;
        // Stopped so no route requests or map updates run while the activity is not visible.
        stopExecutor();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the scheduler thread; after this no tick can be scheduled, so startExecutor must
        // not run again.
        mDurationExecutor.shutdownNow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // The booking must be present here, since onResume calls startExecutor right after and
        // reads its status.
        mBook = (Book) getIntent().getSerializableExtra(BOOK);

        // The map arrives asynchronously, so mGoogleMap stays null until this callback runs; code
        // reached before it throws inside its own try blocks and draws nothing.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mGoogleMap = googleMap;
                if (mGoogleMap != null) {
                    // The built-in location dot is turned off; the car marker stands for the
                    // driver instead.
                    mGoogleMap.setMyLocationEnabled(false);

                    mGoogleMap.getUiSettings().setRotateGesturesEnabled(false);
                    // setup my location button at bottom-right
                    View mapView = findViewById(R.id.map);
                    // Looks up views inside the map fragment by fixed numeric ids and takes a
                    // sibling of the first one's parent; this relies on the map view's internal
                    // layout.
                    View btnMyLocation = ((View) mapView.findViewById(Integer.parseInt("1"))
                            .getParent())
                            .findViewById(Integer.parseInt("2"));

                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) btnMyLocation
                            .getLayoutParams();
                    // Passing 0 removes the top alignment; keeping it together with bottom
                    // alignment would stretch the button between both edges.
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                    rlp.addRule(
                            RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    // Margins are in pixels: 20 on the right and bottom, 0 elsewhere.
                    rlp.setMargins(0, 0, 20, 20);
                    // Reset before registering the callback so the flag only turns true for this
                    // map's load.
                    isMapLoaded = false;
                    mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            isMapLoaded = true;
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onQUpServiceConnected() {
        super.onQUpServiceConnected();
        // The initial markers are drawn once the service is connected; this relies on onMapReady
        // having already set mGoogleMap.
        addMarker();
    }

    // clear routes and move camera to here
    private void animate(LatLng latLng) {

        // Removing old routes before recentring keeps a stale route from showing when no new one
        // will be drawn, as in the no-destination and confirm cases of addMarker.
        if (mGoogleMap != null) {

            Log.d(TAG, "animate");
            removeAllRoute();
            // Zoom level 15 is a street-level view around the given point.
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        }
    }

    // clear all polyroute
    private void removeAllRoute() {
        // Only removes the polylines from the map; the list itself keeps its entries.
        if (polyRoutes != null) {
            for (Polyline p : polyRoutes) {
                p.remove();
            }
        }
    }

    /**
     * Otto delivers trip events here. Only destination updates are handled, and the map is redrawn
     * only while the booking is engaged; in other states only the stored destination changes.
     */
    @Subscribe
    public void updateBook(TripEvent tripEvent) {
        try {
            if (tripEvent.getAction() == TripEvent.ACTION_UPDATE_DESTINATION) {
                BookingLocation destination = (BookingLocation) tripEvent.getObject();
                mBook.setDestination(destination);
                if(mBook.getStatus() == Book.ENGAGED) {
                    // booking is engaged
                    if (carMarker == null) {
                        // If no location is available this throws and the outer catch skips the
                        // whole update, leaving the new destination stored but not drawn.
                        LatLng driverLatLng = new LatLng(getCurrentLocation().getLatitude(), getCurrentLocation().getLongitude());
                        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_car);
                        MarkerOptions vehicleMarkerOption = new MarkerOptions().position(driverLatLng).icon(icon);
                        carMarker = mGoogleMap.addMarker(vehicleMarkerOption);
                        carMarker.setAnchor(0.5f, 0.5f);
                        carMarker.setInfoWindowAnchor(0.5f, 0.5f);
                    }
                    // The old destination marker is removed first so only one destination is ever
                    // shown.
                    if (pasDesMarker != null) {
                        pasDesMarker.remove();
                    }
                    BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_des);
                    MarkerOptions vehicleMarkerOption = new MarkerOptions().position(mBook.getDestination().getLatLng()).icon(icon);
                    pasDesMarker = mGoogleMap.addMarker(vehicleMarkerOption);
                    Log.e(TAG, "displayRoute updateBook");
                    // Routes from the car marker's current position to the new destination and
                    // fits the camera to it, since the isMoveMap argument is true.
                    displayRoute(carMarker.getPosition().latitude + "," + carMarker.getPosition().longitude, mBook.getDestination().getLatLngString(), true);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Falls back to the location saved in DeviceDB, so a stale position can still place the car
     * when the live provider has none.
     */
    @Override
    protected Location getCurrentLocation() {
        Location location = super.getCurrentLocation();
        if(location==null){
            // fall back to the last known location
            location = DeviceDB.getInstance(this).getLastKnowLocation();
        }
        return location;
    }

    private void startExecutor() {
        // Java binds && tighter than ||, so this reads as BOOKED, or ENGAGED with a destination;
        // those are the only states the refresh runnable has a route for.
        if (mBook.getStatus() == Book.BOOKED // touch pickup
                || mBook.getStatus() == Book.ENGAGED // touch destination
                && mBook.getDestination() != null) {

            // Cancels any earlier schedule first, so calls from both onResume and addMarker never
            // leave two refreshes running.
            stopExecutor();

            // First tick 10 seconds after the call, then every 15 seconds, so ticks fall at 10 s,
            // 25 s, 40 s and so on.
            mPingFuture = mDurationExecutor.scheduleAtFixedRate(mDurationRunnable, 10000, 15000, TimeUnit.MILLISECONDS);
        }
    }

    private void stopExecutor() {
        if (mPingFuture != null) {
            // Passing true interrupts a tick that is already running.
            mPingFuture.cancel(true);
            mPingFuture = null;
        }
    }

    /**
     * Runs on the scheduler thread. Each tick routes from the driver's current position to the
     * pickup when BOOKED or to the destination when ENGAGED, with isMoveMap false so the refresh
     * never moves the camera the driver may have panned. A null location throws and that tick is
     * skipped by the catch.
     */
    private Runnable mDurationRunnable = new Runnable() {
        @Override
        public void run() {
            try
            {
                LatLng driverLatLng = new LatLng(getCurrentLocation().getLatitude(), getCurrentLocation().getLongitude());
                if (mBook.getStatus() == Book.BOOKED){
                    String start = driverLatLng.latitude + "," + driverLatLng.longitude;
                    String end = mBook.getPickup().getLatLngString();
                    Log.e(TAG, "displayRoute mDurationRunnable 1");
                    displayRoute(start, end, false);
                } else if (mBook.getStatus() == Book.ENGAGED && mBook.getDestination() != null){
                    String start = driverLatLng.latitude + "," + driverLatLng.longitude;
                    String end = mBook.getDestination().getLatLngString();
                    Log.e(TAG, "displayRoute mDurationRunnable 2");
                    displayRoute(start, end, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Rebuilds the markers from scratch by booking status. ENGAGED: car at the current location,
     * or at pickup if none is known, plus a destination marker and a car-to-destination route when
     * the destination has an address. CONFIRM: only the pickup marker, camera centred on it, no
     * route. Any other status: pickup and car markers and a driver-to-pickup route, but only when
     * a location is known. A route request also starts the periodic refresh. The server icon is
     * requested last.
     */
    public void addMarker() {
        try {
            // Old markers are removed before new ones are added, so repeated calls do not stack
            // duplicates.
            if (carMarker != null) {
                carMarker.remove();
            }
            if (pasDesMarker != null) {
                pasDesMarker.remove();
            }

            String start = null;
            String end = null;

            Location location = getCurrentLocation();
            if (mBook.getStatus() == Book.ENGAGED) {
                // booking is engaged
                if (location != null) {
                    LatLng driverLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    Log.d(TAG, "5");
                    BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_car);
                    MarkerOptions vehicleMarkerOption = new MarkerOptions().position(driverLatLng).icon(icon);
                    carMarker = mGoogleMap.addMarker(vehicleMarkerOption);
                    carMarker.setAnchor(0.5f, 0.5f);
                    carMarker.setInfoWindowAnchor(0.5f, 0.5f);
                }else{
                    Log.d(TAG, "6");
                    BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_car);
                    MarkerOptions vehicleMarkerOption = new MarkerOptions().position(mBook.getPickup().getLatLng()).icon(icon);
                    carMarker = mGoogleMap.addMarker(vehicleMarkerOption);
                    carMarker.setAnchor(0.5f, 0.5f);
                    carMarker.setInfoWindowAnchor(0.5f, 0.5f);
                }
                // A destination with an empty address counts as no destination: the camera just
                // centres on the car and start and end stay null, so no route or refresh is
                // started.
                if (mBook.getDestination() == null || TextUtils.isEmpty(mBook.getDestination().getAddress())) {
                    Log.d(TAG, "8");
                    animate(carMarker.getPosition());
                }else{
                    Log.d(TAG, "7");
                    BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_des);
                    MarkerOptions vehicleMarkerOption = new MarkerOptions().position(mBook.getDestination().getLatLng()).icon(icon);
                    pasDesMarker = mGoogleMap.addMarker(vehicleMarkerOption);
                    start = carMarker.getPosition().latitude + "," + carMarker.getPosition().longitude;
                    end = mBook.getDestination().getLatLngString();
                }
            } else if(mBook.getStatus() != Book.CONFIRM) {
                // Without a location nothing is drawn in this branch and no route is requested.
                if (location != null) {
                    LatLng driverLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    Log.d(TAG, "1");
                    BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_psg);
                    MarkerOptions posMarkerOption = new MarkerOptions().position(mBook.getPickup().getLatLng()).icon(icon);
                    pasDesMarker = mGoogleMap.addMarker(posMarkerOption);
                    Log.d(TAG, "2");
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_car);
                    posMarkerOption = new MarkerOptions().position(driverLatLng).icon(icon);
                    carMarker = mGoogleMap.addMarker(posMarkerOption);
                    carMarker.setAnchor(0.5f, 0.5f);
                    carMarker.setInfoWindowAnchor(0.5f, 0.5f);
                    start = driverLatLng.latitude + "," + driverLatLng.longitude;
                    end = mBook.getPickup().getLatLngString();
                }
            } else {
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_psg);
                MarkerOptions posMarkerOption = new MarkerOptions().position(mBook.getPickup().getLatLng()).icon(icon);
                pasDesMarker = mGoogleMap.addMarker(posMarkerOption);
                animate(pasDesMarker.getPosition());
            }

            // Both ends are only set in the branches that place two markers, so this is the only
            // path that starts the refresh and fits the camera to the route.
            if(start!=null && end!=null) {
                startExecutor();
                Log.e(TAG, "displayRoute addMarker");
                displayRoute(start, end, true);
            }
            loadIconOnMap(mBook.getFleetId(), mBook.getVehicleType());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Otto location events. In BOOKED or ENGAGED, once the activity is resumed and the map is
     * loaded, an existing car marker is moved to the new position; without one, a marker is
     * created there and the server icon is requested.
     */
    @Subscribe
    public void onUpdateLocation(Location event) {
        if (mBook.getStatus() == Book.BOOKED // touch pickup
                || mBook.getStatus() == Book.ENGAGED) {
            if(isActivityLoaded && isMapLoaded) {
                if(carMarker!=null) {
                    // The camera follows only when it is already centred near the car, within
                    // 0.002 degrees on both axes. Example: camera at latitude 12.9700 and car at
                    // 12.9715 differ by 0.0015, so the camera follows; if the driver panned to
                    // 12.9800 the difference is 0.0100 and the camera stays put.
                    double disLat = Math.abs(mGoogleMap.getCameraPosition().target.latitude - carMarker.getPosition().latitude);
                    double disLong = Math.abs(mGoogleMap.getCameraPosition().target.longitude - carMarker.getPosition().longitude);
                    if (disLat < 0.002 && disLong < 0.002) {
                        LatLng latLng = new LatLng(event.getLatitude(), event.getLongitude());
                        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                    }
                    // The marker moves whether or not the camera follows.
                    LatLng markerPosition = new LatLng(event.getLatitude(), event.getLongitude());
                    animateCarMarker(markerPosition);
                } else {
                    // carMarker is null, add marker
                    // current origin marker
                    BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_car);
                    MarkerOptions vehicleMarkerOption = new MarkerOptions().position(new LatLng(event.getLatitude(), event.getLongitude())).icon(icon);
                    carMarker = mGoogleMap.addMarker(vehicleMarkerOption);
                    carMarker.setAnchor(0.5f, 0.5f);
                    carMarker.setInfoWindowAnchor(0.5f, 0.5f);
                    loadIconOnMap(mBook.getFleetId(), mBook.getVehicleType());
                }
            }
        }
    }

    void animateCarMarker(LatLng endPosition)
    {
        // A new wrapper is made for each update, so this class carries no animation state between
        // calls.
        VehicleMarker marker = new VehicleMarker(carMarker);
        marker.animate(endPosition);
    }

    /**
     * On Honeycomb and later, execute() runs AsyncTasks one at a time, so the thread pool is used
     * to let route requests run in parallel.
     */
    private void displayRoute(String start, String end, final boolean isMoveMap) {
        Log.e(TAG, "displayRoute start: " + start + " ,end: " + end);
        // async task get route
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            new GetRouteBackground(start, end, isMoveMap).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            new GetRouteBackground(start, end, isMoveMap).execute();
    }

    /**
     * Fetches a route from the Directions API in the background and, back on the main thread,
     * draws it, sets the car marker's title from the trip duration, and fits the camera if asked.
     */
    public class GetRouteBackground extends AsyncTask<Void, Void, DirectionsRoute[]> {
        /**
         * Booking status captured when the task is created; results are used only if the status is
         * unchanged when they arrive.
         */
        private int statusBook;
        private boolean isMoveMap;
        private String start;
        private String end;

        GetRouteBackground(String start, String end, boolean isMoveMap) {
            this.start = start;
            this.end = end;
            this.statusBook = mBook.getStatus();
            this.isMoveMap = isMoveMap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(DirectionsRoute[] result) {
            try {
                // A null result means the request failed. If the status changed, for example a
                // pickup route finishing after the trip became engaged, the stale route is not
                // drawn. An empty result array throws on result[0] and the catch leaves the map
                // unchanged.
                if(result!=null && statusBook == mBook.getStatus()) {
                    Log.d(TAG, "onPostExecute");

                    List<LatLng> direction = new ArrayList<>();

                    // Only the first route is used, and its legs' durations are added. Example:
                    // legs of 300 s and 420 s give 720 s for DateUtil.getMin.
                    long durationSeconds = 0;
                    for (DirectionsLeg leg : result[0].legs) {
                        durationSeconds += leg.duration.inSeconds;
                        for (DirectionsStep step : leg.steps) {
                            try {
                                // A step whose polyline fails to decode is skipped, and the line
                                // is drawn from the other steps' points in leg and step order.
                                direction.addAll(DirectionUtil.decodePolyLineDirection(step.polyline.getEncodedPath()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The title is set and shown only in BOOKED or ENGAGED; in any other status
                    // the route is drawn without a duration.
                    if (mBook.getStatus() == Book.BOOKED) {
                        Log.d(TAG, "onPostExecute BOOKED");
                        carMarker.setTitle(DateUtil.getMin(durationSeconds, 0L, NavigationActivity.this));
                        carMarker.showInfoWindow();
                    } else if (mBook.getStatus() == Book.ENGAGED) {
                        Log.d(TAG, "onPostExecute ENGAGED");
                        carMarker.setTitle(DateUtil.getMin(durationSeconds, 0L, NavigationActivity.this));
                        carMarker.showInfoWindow();
                    }

                    // Earlier polylines are removed before adding the new one, so only the newest
                    // route is visible.
                    if(polyRoutes == null){
                        polyRoutes = new ArrayList<>();
                    }else{
                        removeAllRoute();
                    }
                    PolylineOptions rectLine = new PolylineOptions().addAll(direction);
                    rectLine.color(Color.parseColor("#faa526"));
                    // Line width is in pixels.
                    rectLine.width(5);

                    Polyline polyRoute = mGoogleMap.addPolyline(rectLine);
                    polyRoutes.add(polyRoute);
                    Log.d(TAG, "onPostExecute polyRoute");
                    if (isMoveMap) {
                        try {
                            // Fits the camera to the route's bounds with 100 pixels of padding.
                            // newLatLngBounds throws IllegalStateException if the map has not been
                            // laid out yet, hence the fallback below.
                            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(result[0].bounds.southwest.lat, result[0].bounds.southwest.lng),
                                    new LatLng(result[0].bounds.northeast.lat, result[0].bounds.northeast.lng)), 100));
                        } catch (IllegalStateException ed) {
                            // map not laid out yet, move the camera on the first camera change
                            mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                                @Override
                                public void onCameraChange(CameraPosition arg0) {
                                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(result[0].bounds.southwest.lat, result[0].bounds.southwest.lng),
                                            new LatLng(result[0].bounds.northeast.lat, result[0].bounds.northeast.lng)), 100));
                                    // The listener removes itself after one use so later camera
                                    // moves by the driver are not pulled back to the route.
                                    mGoogleMap.setOnCameraChangeListener(null);
                                }
                            });
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected DirectionsRoute[] doInBackground(Void... params) {
            DirectionsRoute[] result = null;
            try {
                // A fresh GeoApiContext is built from string resources for each request.
                GeoApiContext context = new GeoApiContext().setEnterpriseCredentials(getString(R.string.clientId) + "ExampleApp", getString(R.string.cryptographicSecret));
                // await() blocks until the HTTP request finishes, which is acceptable only because
                // this runs off the main thread.
                result = DirectionsApi.newRequest(context)
                        .origin(start)
                        .destination(end).await();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Stays null on any failure, which onPostExecute treats as no route.
            return result;
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.navigation_activity;
    }

}

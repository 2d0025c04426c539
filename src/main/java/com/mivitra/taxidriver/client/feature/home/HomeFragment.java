/*
 * Shows the driver's position on a Google map, lets the driver book in or off from the action-bar
 * menu, and starts a cab-hailing booking at the current position. Position updates come from the
 * map-ready callback, the locate button, Otto Location events and the "location" socket reply.
 * Each of them places or moves one shared marker, whose icon follows the driver status kept in
 * OperationDB. Menu and hailing actions send RequestEvents through callSocket, and
 * onSocketResponse routes each reply by its channel name. Hailing first reverse-geocodes the
 * position on a background task and keeps the resulting Book in mBook, which is reused only when
 * the "cabHailing" reply succeeds.
 */
package com.mivitra.taxidriver.client.feature.home;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.model.AddressComponent;
import com.google.maps.model.AddressComponentType;
import com.google.maps.model.GeocodingResult;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.model.book.BookingLocation;
import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.model.setting.Vehicle;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends DriverFragment implements GoogleMap.OnMapLoadedCallback {

    /**
     * Null until onMapReady runs; displayCurrentLocation checks it, and updateCurrentLocation
     * reaches it inside a catch-all.
     */
    private GoogleMap mGoogleMap;
    /**
     * The running marker animation, kept so that a newer move can cancel an older one.
     */
    private AnimatorSet mAnimatorSet;
    /**
     * Book-in menu item; it stays null until onCreateOptionsMenu has run, which is why
     * setMenuStatus checks it.
     */
    private MenuItem menuBookIn;
    /**
     * The single driver marker, created on the first position and afterwards moved or re-iconed
     * rather than added again.
     */
    private Marker marker;
    /**
     * Booking built in RequestAddressFromLocation.onPostExecute and completed in
     * onCarHailingResponse; null until a hailing request has been sent.
     */
    private Book mBook;

    /**
     * Set by HomeFragment$$ViewInjector, which is why the bound fields are package-visible rather
     * than private.
     */
    @InjectView(R.id.tvCarTypeHome)
    TextView tvCarTypeHome;

    @InjectView(R.id.tvPlateNumberHome)
    TextView tvPlateNumberHome;

    @InjectView(R.id.btnSelectCar)
    Button btnSelectCar;

    @InjectView(R.id.llGoneInHome)
    LinearLayout llGoneInHome;

    /**
     * Supplied by javax.inject rather than by ButterKnife; used by setMenuStatus and both book
     * responses to show availability.
     */
    @Inject
    ActionBar mActionBar;

    @Override
    protected int getLayoutResource() {
        return R.layout.home_fragment;
    }

    /**
     * Loads the map asynchronously. onMapReady stores it, locks zoom gestures until onMapLoaded
     * enables all gestures, and then centers on the current position at zoom 17.
     */
    private void setUpMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mGoogleMap = googleMap;
                mGoogleMap.getUiSettings().setZoomGesturesEnabled(false);
                mGoogleMap.setOnMapLoadedCallback(HomeFragment.this);
                mGoogleMap.setMyLocationEnabled(true);
                //the very first position when map is loaded with gps permission
                mGoogleMap.getMyLocation();
                // switch the my-location layer off again right after requesting the first fix
                mGoogleMap.setMyLocationEnabled(false);
                displayCurrentLocation(true);
            }
        });
    }

    /**
     * Runs once the map has rendered: it turns on traffic and enables every gesture, which lifts
     * the zoom lock set in onMapReady.
     */
    @Override
    public void onMapLoaded() {
        mGoogleMap.setMyLocationEnabled(false);
        mGoogleMap.setTrafficEnabled(true);
        mGoogleMap.getUiSettings().setAllGesturesEnabled(true);
    }

    /**
     * Display the current location of the device on the map
     */
    void displayCurrentLocation(boolean isZoomMap) {
        // Get last know location
        Location location = getCurrentLocation(HomeFragment.this);
        // Falls back to the location stored in DeviceDB. When both are null, or before the map is
        // ready (onMapReady comes back here), the map is left unchanged.
        if (location == null) {
            location = DeviceDB.getInstance(getActivity()).getLastKnowLocation();
        }
        if (location != null && mGoogleMap != null) {
            LatLng latlng = new LatLng(location.getLatitude(),
                    location.getLongitude());
            // Reusing the marker keeps repeated calls from stacking markers. A new marker gets the
            // online icon only when the stored status is 1.
            if (marker != null) {
                marker.setPosition(latlng);
            } else {
                BitmapDescriptor icon = BitmapDescriptorFactory
                        .fromResource(OperationDB.getInstance(getActivity()).getStatusDriver() == 1
                                ? R.drawable.ic_driver : R.drawable.ic_driver_un);
                marker = mGoogleMap.addMarker(new MarkerOptions()
                        .position(latlng).icon(icon));
            }
            // isZoomMap is true on first load and for the "location" reply, which set zoom 17. The
            // locate button passes false, so the driver's own zoom level is kept.
            if (isZoomMap) {
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 17));
            } else {
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(latlng));
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setup map
        setUpMap();
        // enable actionbar menu
        setHasOptionsMenu(true);
        // get current vehicle
        Vehicle mVehicle = OperationDB.getInstance(getActivity()).getVehicle();
        // For a vehicle of type Sedan with plate 51A, the header reads "Sedan - 51A". An empty
        // type leaves the header as the layout has it, and a non-empty plate switches the prompts
        // to continue or to select a different car.
        if (mVehicle != null) {
            String plateNumber = mVehicle.getPlateNumber();
            String carType = mVehicle.getType();
            if (!TextUtils.isEmpty(carType)) {
                tvCarTypeHome.setText(String.format("%s - %s", carType, plateNumber));
            }
            if (!TextUtils.isEmpty(plateNumber)) {
                tvPlateNumberHome.setText(getString(R.string.continue_select));
                btnSelectCar.setText(getString(R.string.select_dif_car));
            }
        }
        // have car hailing
        boolean isCarHailing = FleetInfoDB.getInstance(getActivity()).getCarHailing();
        // The hailing button is shown only when the fleet allows hailing; otherwise it keeps the
        // visibility set in the layout.
        if (isCarHailing) {
            view.findViewById(R.id.btnHailing).setVisibility(View.VISIBLE);
        }
        // gone toolbar skeleton
        view.findViewById(R.id.tvToolbar).setVisibility(View.GONE);
        llGoneInHome.setVisibility(View.GONE);
    }

    @OnClick(R.id.btnLocation)
    void onLocationClick() {
        // Recenters on the current position without changing the zoom.
        displayCurrentLocation(false);
    }

    @Subscribe
    public void updateCurrentLocation(Location location) {
        // Otto delivers each new Location here. The first event creates the marker at that point,
        // and every event then moves the marker with a one-second animation.
        try {
            if (marker == null){
                BitmapDescriptor icon = BitmapDescriptorFactory
                        .fromResource(OperationDB.getInstance(getActivity()).getStatusDriver() == 1
                                ? R.drawable.ic_driver : R.drawable.ic_driver_un);
                LatLng latlng = new LatLng(location.getLatitude(),
                        location.getLongitude());
                marker = mGoogleMap.addMarker(new MarkerOptions()
                        .position(latlng).icon(icon));
            }
            LatLng latlng = new LatLng(location.getLatitude(),
                    location.getLongitude());
            // The camera follows only when it is already within 0.002 degrees of the marker in
            // both latitude and longitude, so a driver who has panned away is not pulled back. For
            // example, a camera at 10.7750 and a marker at 10.7765 differ by 0.0015, so the camera
            // follows. The marker position compared here is the one from before this update.
            if (Math.abs(mGoogleMap.getCameraPosition().target.latitude
                    - marker.getPosition().latitude) < 0.002
                    && Math.abs(mGoogleMap.getCameraPosition().target.longitude
                    - marker.getPosition().longitude) < 0.002){
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(latlng));
            }
            animateMarker(marker, latlng);
        } catch (Exception e) {
            // Any failure, such as a map that is not ready yet, is only printed, and that location
            // event is lost.
            e.printStackTrace();
        }
    }

    @OnClick(R.id.btnHailing)
    void onHailingClick() {
        // Once the driver confirms, the position from getCurrentLocation, with its DeviceDB
        // fallback, is reverse-geocoded off the UI thread. With no position at all, the no-GPS
        // message is shown and nothing is sent.
        Messages.showMessageConfirm(getActivity(), R.string.confirm_cab_hailing, new Messages.Listener() {
            @Override
            public void onClick() {
                Location location = getCurrentLocation();
                if (location != null) {
                    // From Honeycomb on, execute runs AsyncTasks one at a time, so the thread pool
                    // is chosen to avoid waiting behind other tasks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                        new RequestAddressFromLocation(new LatLng(location.getLatitude(),location.getLongitude()))
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new RequestAddressFromLocation(new LatLng(location.getLatitude(),location.getLongitude())).execute();
                    }
                } else {
                    Messages.showMessage(getActivity(),R.string.error_car_hailing_no_gps);
                }
            }
        });
    }

    @Override
    protected Location getCurrentLocation() {
        // Adds the DeviceDB fallback to the superclass result. The result can still be null when
        // neither source has a position.
        Location location = super.getCurrentLocation();
        if (location == null) {
            location = DeviceDB.getInstance(getActivity()).getLastKnowLocation();
        }
        return location;
    }

    public void animateMarker(final Marker marker, final LatLng toPosition) {
        // Moves the marker's position property from where it is now to toPosition over 1000 ms at
        // constant speed, using linear for each frame.
        final TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                return linear(fraction, startValue, endValue);
            }
        };
        ObjectAnimator animator = ObjectAnimator.ofObject(marker, "position", typeEvaluator, toPosition);
        AnimatorSet localAnimatorSet = new AnimatorSet();
        localAnimatorSet.setDuration(1000L);
        localAnimatorSet.setInterpolator(new LinearInterpolator());
        localAnimatorSet.play(animator);
        // Cancelling the previous set first keeps two animators from driving the same marker at
        // once. The new one starts from wherever the cancelled one stopped.
        if ((mAnimatorSet != null) && (mAnimatorSet.isRunning())) {
            mAnimatorSet.cancel();
        }
        mAnimatorSet = localAnimatorSet;
        mAnimatorSet.start();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.book_in_menu, menu);
        // menuBookIn is captured before setMenuStatus, so the icon matches the stored status as
        // soon as the menu appears.
        menuBookIn = menu.findItem(R.id.action_bookIn);
        setMenuStatus(OperationDB.getInstance(getActivity()).getStatusDriver());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Subscribe
    public void onDriverUpdateStatus(Operation operation){
        // Every Operation event shows the end-shift toast, then its status is mirrored on the menu
        // icon, the title bar and the marker.
        Messages.showToast(DriverActivity.getInstance(), R.string.end_shift, true);
        setMenuStatus(operation.getStatus());
    }

    private void setMenuStatus(int statusDriver) {
        // Status 1 is drawn as online; every other value, including 2 and unknown codes, is drawn
        // as offline. The changes are posted with runOnUiThread so that callers on any thread can
        // use this method.
        switch (statusDriver) {
            case 1: // online
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (menuBookIn != null) {
                            menuBookIn.setIcon(R.drawable.btn_power_off);
                        }
                        mActionBar.setTitle(R.string.available);
                        mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
                        if (marker != null) {
                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_driver));
                        }
                    }
                });
                break;
            default:
                // offline
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (menuBookIn != null) {
                            menuBookIn.setIcon(R.drawable.btn_power_on);
                        }
                        mActionBar.setTitle(R.string.notAvailable);
                        mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.grey)));
                        if (marker != null) {
                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_driver_un));
                        }
                    }
                });
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.action_bookIn:
                // Status 1 sends bookOff and status 2 sends bookIn, each behind a progress dialog
                // that onSocketResponse closes. Any other status only shows an error toast. The
                // item is consumed in every case.
                switch (OperationDB.getInstance(getActivity()).getStatusDriver()) {
                    case 1:// booked in
                        Messages.showProgress(getActivity());
                        callSocket(new RequestEvent("bookOff", this));
                        consumed = true;
                        break;
                    case 2:// booked off
                        Messages.showProgress(getActivity());
                        callSocket(new RequestEvent("bookIn", this));
                        consumed = true;
                        break;
                    default:
                        Messages.showToast(getActivity(), getString(R.string.book_off_error), true);
                        consumed = true;
                        break;
                }
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    private LatLng linear(float fraction, LatLng from, LatLng to) {
        // Interpolates each coordinate on a straight line: fraction 0.5 from (10.0, 106.0) to
        // (10.2, 106.4) gives (10.1, 106.2).
        double d1 = to.latitude - from.latitude;
        double d2 = to.longitude - from.longitude;
        return new LatLng(fraction * d1 + from.latitude, fraction * d2 + from.longitude);
    }

    /**
     * Booking in handler socket response
     * @param object - response
     */
    private void onBookInResponse(Object object) {
        // The reply must be an Integer because the cast unboxes it. Code 1 stores status 1 and
        // switches the UI to available, code 2 means the shift limit is reached, and any other
        // code shows the generic error.
        int bookInResponse = (int) object;
        switch (bookInResponse) {
            case 1:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (marker != null) {
                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_driver));
                        }
                        OperationDB.getInstance(getActivity()).updateStatusDriver(1);
                        mActionBar.setTitle(R.string.available);
                        menuBookIn.setIcon(R.drawable.btn_power_off);
                        mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
                    }
                });
                break;
            case 2: // reach limit shift
                Messages.showToast(getActivity(), R.string.error_over_shift, true);
                break;
            default:
                Messages.showToast(getActivity(), R.string.book_off_error, true);
                break;
        }
    }

    /**
     * Booking off handler socket response
     * @param object - response
     */
    private void onBookOffResponse(Object object) {
        // Code 1 stores status 2 and switches the UI to not available; any other code only shows
        // the error toast.
        int bookOffResponse = (int) object;
        switch (bookOffResponse) {
            case 1:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (marker != null) {
                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_driver_un));
                        }
                        OperationDB.getInstance(getActivity()).updateStatusDriver(2);
                        mActionBar.setTitle(R.string.notAvailable);
                        menuBookIn.setIcon(R.drawable.btn_power_on);
                        mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.grey)));
                    }
                });
                break;
            default:
                Messages.showToast(getActivity(), R.string.book_off_error, true);
                break;
        }
    }

    @Override
    public void onSocketResponse(String channel, Object object) {
        // The progress dialog is closed first for every channel, including channels not listed
        // below, which are then ignored.
        Messages.closeMessage();
        switch (channel) {
            case "bookOff":
                onBookOffResponse(object);
                break;
            case "bookIn":
                onBookInResponse(object);
                break;
            case "location":
                // A "location" reply recenters the map at zoom 17.
                displayCurrentLocation(true);
                break;
            case "cabHailing":
                onCarHailingResponse(object);
                break;
        }
    }

    private void onCarHailingResponse(Object object) {
        try {
            JSONObject data = (JSONObject) object;
            // Code 1 completes mBook with the server's bookId, the engaged status, the vehicle
            // type and the fleet id. It then saves the book to BookDB and reopens the main screen.
            // A missing code or bookId throws JSONException, which is only printed.
            int code = data.getInt("code");
            switch (code) {
                case 1:
                    Vehicle mVehicle = OperationDB.getInstance(getActivity()).getVehicle();
                    String fleetId = FleetInfoDB.getInstance(getActivity()).getFleetId();
                    mBook.setBookId(data.getString("bookId"));
                    mBook.setIsStartTrip(true);
                    mBook.setStatus(Book.ENGAGED);
                    mBook.setVehicleType(mVehicle.getType());
                    mBook.setFleetId(fleetId);
                    BookDB.getInstance(getActivity()).addBook(mBook);
                    goToHome();
                    break;
                case 2:
                    Messages.showMessage(getActivity(), R.string.driver_is_book_off);
                    break;
                case -1:
                    Messages.showMessage(getActivity(),R.string.error_car_hailing_off);
                    break;
                default:
                    Messages.showMessage(getActivity(), R.string.server_unavailable);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void goToHome() {
        Intent intent = new Intent(getActivity(), QUpMainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing QUpMainActivity.
        // FragmentEvent(1) travels in the "event" extra for that activity to act on.
        FragmentEvent event = new FragmentEvent(1);
        intent.putExtra("event", event);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Reverse-geocodes one position with the Google Maps Geocoding API, then sends the result as
     * the pickup of a cabHailing request. onPreExecute and onPostExecute run on the UI thread, and
     * doInBackground runs on a worker thread.
     */
    private class RequestAddressFromLocation extends AsyncTask<Void, Void , GeocodingResult[]>{

        private LatLng location;

        RequestAddressFromLocation(LatLng location) {
            this.location = location;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Messages.showProgress(getActivity());
        }

        @Override
        protected GeocodingResult[] doInBackground(Void... params) {
            GeocodingResult[] results = null;
            try {
                // The enterprise client id and signing secret come from string resources. await
                // blocks this worker thread until the reply arrives.
                String clientId = getString(R.string.clientId) + "SampleDriver";
                String secret = getString(R.string.cryptographicSecret);
                GeoApiContext geoApiContext = new GeoApiContext().setEnterpriseCredentials(clientId,secret);
                results =  GeocodingApi.newRequest(geoApiContext)
                        .latlng(new com.google.maps.model.LatLng(location.latitude,location.longitude)).await();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Null on any failure, so onPostExecute sends nothing and tells the driver.
            return results;
        }

        @Override
        protected void onPostExecute(GeocodingResult[] results) {
            super.onPostExecute(results);
            // Only the first geocoding result is used.
            if (results != null && results.length > 0) {
                BookingLocation pickup = new BookingLocation();
                pickup.setAddress(results[0].formattedAddress);
                // The inner break only stops scanning one component's types, and the outer loop
                // continues. So the last component typed POSTAL_CODE sets the zip code.
                for (AddressComponent component : results[0].addressComponents) {
                    for(AddressComponentType componentType : component.types) {
                        if (componentType == AddressComponentType.POSTAL_CODE) {
                            pickup.setZipCode(component.shortName);
                            break;
                        }
                    }
                }
                // Geo is stored longitude first, then latitude.
                pickup.setGeo(new double[]{
                        results[0].geometry.location.lng,
                        results[0].geometry.location.lat
                });

                try {
                    // mBook is replaced by this new Book, so onCarHailingResponse completes the
                    // booking that was just sent.
                    mBook = new Book();
                    mBook.setPickup(pickup);

                    // BookTypeAdapter controls the serialized form, and the Gson string is parsed
                    // again into a JSONObject for the socket request.
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(Book.class, new Book.BookTypeAdapter())
                            .create();

                    JSONObject jsonBook = new JSONObject(gson.toJson(mBook));
                    RequestEvent event = new RequestEvent(jsonBook, "cabHailing", HomeFragment.this);
                    callSocket(event);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A null, failed or empty geocoding result shows the no-GPS message and sends
                // nothing.
                Messages.showMessage(getActivity(), R.string.error_car_hailing_no_gps);
            }
        }
    }
}

/*
 * Shows the driver's position on a Google map and leads on to choosing a plate number. onCreate
 * asks for the map asynchronously. When it is ready, settingMap locks zoom gestures and registers
 * onMapLoaded, which unlocks the gestures and turns on traffic once tiles have rendered, and
 * displayCurrentLocation places the marker and centres the camera. Location events from the Otto
 * bus reach updateCurrentLocation, which moves the same marker through animateMarker and first
 * cancels any animation still running.
 */
package com.mivitra.taxidriver.client.feature.home;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.animation.LinearInterpolator;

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
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.feature.profile.PlateNumberActivity;
import com.squareup.otto.Subscribe;

public class SelectCarActivity extends DriverActivity implements GoogleMap.OnMapLoadedCallback{

    /**
     * Created by whichever of displayCurrentLocation or updateCurrentLocation first runs with a
     * location; both then move this same marker.
     */
    private Marker marker;
    private GoogleMap mGoogleMap;
    /**
     * The last started marker animation, held so the next location update can cancel it.
     */
    private AnimatorSet mAnimatorSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Everything that touches the map waits for this callback; until it runs mGoogleMap stays
        // null.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mGoogleMap = googleMap;
                settingMap();
                displayCurrentLocation(true);
            }
        });
    }

    private void settingMap() {
        if(mGoogleMap != null) {
            // Zoom stays locked from map-ready until onMapLoaded enables all gestures again.
            mGoogleMap.getUiSettings().setZoomGesturesEnabled(false);
            mGoogleMap.setOnMapLoadedCallback(this);
            mGoogleMap.setMyLocationEnabled(true);
            mGoogleMap.getMyLocation();
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.home_fragment;
    }

    @Override
    public void onMapLoaded() {
        // The built-in my-location layer, switched on in settingMap, is switched off again once
        // tiles have rendered.
        mGoogleMap.setMyLocationEnabled(false);
        mGoogleMap.setTrafficEnabled(true);
        mGoogleMap.getUiSettings().setAllGesturesEnabled(true);
    }

    @OnClick(R.id.btnSelectCar)
    void onSelectCarClick() {
        Intent intent = new Intent(this, PlateNumberActivity.class);
        // CLEAR_TOP reuses a PlateNumberActivity already in the back stack and closes the
        // activities above it; the extra "from" is set to 1.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("from", 1);
        startActivity(intent);
    }

    /**
     * Centres the camera on the driver, falling back to the location stored in DeviceDB; with
     * neither, or before the map is ready (onMapReady centres it then), nothing changes. The
     * marker is created once and moved afterwards. Zoom 17 applies only when isZoomMap is true;
     * otherwise the current zoom is kept.
     */
    void displayCurrentLocation(boolean isZoomMap) {
        Location location = getCurrentLocation(this);
        if (location == null) {
            location = DeviceDB.getInstance(this).getLastKnowLocation();
        }
        if(location != null && mGoogleMap != null) {
            LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
            if (marker != null) {
                marker.setPosition(latlng);
            } else {
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource
                        ((OperationDB.getInstance(this).getStatusDriver() == 1) ? R.drawable.ic_driver : R.drawable.ic_driver_un);
                marker = mGoogleMap.addMarker(new MarkerOptions().position(latlng).icon(icon));
            }

            if (isZoomMap) {
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 17));
            } else {
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(latlng));
            }
        }
    }

    /**
     * Called by the Otto bus for each posted Location. Before the map is ready mGoogleMap is null,
     * so the call throws and the catch drops the update.
     */
    @Subscribe
    public void updateCurrentLocation(Location location) {
        try {
            if (marker == null) {
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource
                        ((OperationDB.getInstance(this).getStatusDriver() == 1) ? R.drawable.ic_driver : R.drawable.ic_driver_un);
                LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
                marker = mGoogleMap.addMarker(new MarkerOptions().position(latlng).icon(icon));
            }

            LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
            // The camera follows only if its centre lies within 0.002 degrees of the marker's
            // position before this move, in both latitude and longitude: with the camera at
            // latitude 10.0000 and the marker at 10.0015 it follows, and at 10.0030 it stays, so a
            // map the user has panned away is not pulled back.
            if (Math.abs(mGoogleMap.getCameraPosition().target.latitude - marker.getPosition().latitude) < 0.002
                    && Math.abs(mGoogleMap.getCameraPosition().target.longitude - marker.getPosition().longitude) < 0.002) {
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(latlng));
            }

            // A marker just created above already sits at latlng, so its first animation runs from
            // latlng to itself.
            animateMarker(marker, latlng);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Straight-line interpolation of both coordinates: fraction 0.25 from (10, 20) to (14, 28)
     * gives (11, 22).
     */
    private LatLng linear(float fraction, LatLng start, LatLng end) {
        return new LatLng(start.latitude + (end.latitude - start.latitude) * fraction,
                start.longitude + (end.longitude - start.longitude) * fraction);
    }

    private void animateMarker(Marker marker, LatLng toPosition) {
        TypeEvaluator<LatLng> evaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float fraction, LatLng startValue,
                                   LatLng endValue) {
                return linear(fraction, startValue, endValue);
            }
        };
        // Given a single value, ObjectAnimator reads the start from the marker's getPosition and
        // writes each step through setPosition, both found by the property name "position".
        ObjectAnimator positionAnimator = ObjectAnimator.ofObject(marker,
                "position", evaluator, toPosition);
        AnimatorSet localAnimatorSet = new AnimatorSet();
        localAnimatorSet.setDuration(1000L);
        localAnimatorSet.setInterpolator(new LinearInterpolator());
        localAnimatorSet.play(positionAnimator);
        // Cancelling leaves the marker where the old animation stopped, and the new one reads its
        // start from there, so only one animator sets the position at a time.
        if ((this.mAnimatorSet != null)
                && (this.mAnimatorSet.isRunning()))
            this.mAnimatorSet.cancel();

        this.mAnimatorSet = localAnimatorSet;
        this.mAnimatorSet.start();
    }

    @OnClick(R.id.btnLocation)
    void onLocationClick() {
        // Passing false recentres the map without resetting the zoom the user chose.
        displayCurrentLocation(false);
    }
}

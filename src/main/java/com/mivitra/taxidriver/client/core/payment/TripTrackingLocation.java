package com.mivitra.taxidriver.client.core.payment;

import com.google.maps.model.LatLng;

import java.util.List;

/**
 * The points tracked during a trip, in order, and the distance along them in metres.
 */
public class TripTrackingLocation {

    private List<LatLng> tripLocation;
    private float distance;

    public TripTrackingLocation(List<LatLng> tripLocation, float distance) {
        this.tripLocation = tripLocation;
        this.distance = distance;
    }

    public List<LatLng> getTripLocation() {
        return tripLocation;
    }

    public float getDistance() {
        return distance;
    }
}

/*
 * Stand-in for Google Maps OnMapReadyCallback: told on the main thread when a
 * SupportMapFragment's GoogleMap can be used.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}

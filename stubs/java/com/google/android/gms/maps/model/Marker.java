/*
 * Stand-in for Google Maps Marker: a marker on the in-memory GoogleMap, keeping what the app sets
 * on it. Position and rotation have public getter/setter pairs, so ObjectAnimator can animate
 * them. remove() takes it off its map.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private float rotation;
    private boolean removed;

    /**
     * Made by GoogleMap.addMarker.
     */
    public Marker(MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position in MarkerOptions");
        }
        position = options.position;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("position");
        }
        this.position = position;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Nothing is drawn, so the anchors and the info window change nothing here.
     */
    public void setAnchor(float anchorU, float anchorV) {
    }

    public void setInfoWindowAnchor(float anchorU, float anchorV) {
    }

    public void showInfoWindow() {
    }

    public void remove() {
        removed = true;
    }

    /**
     * Whether remove() was called; GoogleMap leaves removed markers out of getMarkers().
     */
    public boolean isRemoved() {
        return removed;
    }
}

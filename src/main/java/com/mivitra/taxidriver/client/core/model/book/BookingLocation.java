/*
 * Describes one booking location: address, zip code, business name and a two-element geo array in
 * [longitude, latitude] order, plus a time value and a tour distance. getLatLng and
 * getLatLngString reorder the pair to latitude first.
 */
package com.mivitra.taxidriver.client.core.model.book;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class BookingLocation implements Serializable {

    private String address;
    private double[] geo;
    private String zipCode;
    private String businessName;

    private long timeValue;
    private double distanceTour;

    public BookingLocation(String address) {
        this.address = address;
    }

    public BookingLocation() {
    }

    public String getLatLngString() {
        // Gives "latitude,longitude". For example, geo {106.7, 10.8} becomes "10.8,106.7"; geo
        // must be set and hold two entries.
        return geo[1] + "," + geo[0];
    }

    public LatLng getLatLng() {
        return new LatLng(geo[1], geo[0]);
    }

    /**
     * Sets only distanceTour, leaving address, geo and the other fields unset.
     */
    public BookingLocation(double distanceTour) {
        this.distanceTour = distanceTour;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double[] getGeo() {
        return geo;
    }

    public void setGeo(double[] geo) {
        // Stores the caller's array as given, so later changes to that array show through
        // getLatLng.
        this.geo = geo;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public double getDistanceTour() {
        return distanceTour;
    }

    public void setDistanceTour(double distanceTour) {
        this.distanceTour = distanceTour;
    }

    public long getTimeValue() {
        return timeValue;
    }

    public void setTimeValue(long timeValue) {
        this.timeValue = timeValue;
    }
}

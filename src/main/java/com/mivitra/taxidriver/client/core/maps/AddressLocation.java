package com.mivitra.taxidriver.client.core.maps;

import java.io.Serializable;

/**
 * A point in degrees with its address; also read from a Foursquare venue's "location".
 */
public class AddressLocation implements Serializable {
	private double lat;
	private double lng;
	private String address;

	public AddressLocation(double lat, double lng, String address) {
		this.lat = lat;
		this.lng = lng;
		this.address = address;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}
}

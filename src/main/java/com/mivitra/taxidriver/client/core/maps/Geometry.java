/*
 * Serializable wrapper around one AddressLocation, set once in the constructor and only read
 * afterwards.
 */
package com.mivitra.taxidriver.client.core.maps;

import java.io.Serializable;

public class Geometry implements Serializable {
	private AddressLocation location;

	public Geometry(AddressLocation location) {
		this.location = location;
	}

	public AddressLocation getAddressLocation() {
		return location;
	}
}

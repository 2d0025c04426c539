/*
 * Holds a venue's id, name and AddressLocation; without setters or constructor, only reflection
 * can fill them.
 */
package com.mivitra.taxidriver.client.core.maps;

public class Venues {

	private String id;

	private String name;

	private AddressLocation location;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public AddressLocation getLocation() {
		return location;
	}

}

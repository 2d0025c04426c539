/*
 * Holds one address part of a geocoding answer, filled by field name: its long and short forms and
 * its type tags.
 */
package com.mivitra.taxidriver.client.core.maps;

import java.io.Serializable;

/**
 * One entry of a geocoding result's "address_components".
 */
public class AddressComponent implements Serializable {
	private String long_name;
	private String short_name;
	private String[] types;

	public String getLong_name() {
		return long_name;
	}

	public String getShort_name() {
		return short_name;
	}

	public String[] getTypes() {
		return types;
	}
}

package com.mivitra.taxidriver.client.core.maps;

/**
 * One prediction of a Places autocomplete answer.
 */
public class Autocomplete {
	private String description;
	private String place_id;

	public String getDescription() {
		return description;
	}

	public String getPlace_id() {
		return place_id;
	}
}

package com.mivitra.taxidriver.client.core.maps;

import java.util.List;

/**
 * A place suggestion copied out of a Places prediction, since the prediction buffer is released.
 */
public class PlaceAutocomplete {
	public CharSequence placeId;
	public CharSequence description;
	public List<Integer> placeTypes;

	public PlaceAutocomplete(CharSequence placeId, CharSequence description, List<Integer> placeTypes) {
		this.placeId = placeId;
		this.description = description;
		this.placeTypes = placeTypes;
	}

	@Override
	public String toString() {
		return description.toString();
	}
}

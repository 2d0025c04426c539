/*
 * Wraps a list of Autocomplete predictions, returned as stored, possibly null.
 */
package com.mivitra.taxidriver.client.core.maps;

import java.util.List;

public class AutocompleteResponse {
	List<Autocomplete> predictions;

	public List<Autocomplete> getPredictions() {
		return predictions;
	}
}

/*
 * Holds a status and SearchDetail results; getResults creates an empty list on first call, so
 * callers never receive null.
 */
package com.mivitra.taxidriver.client.core.maps;

import java.util.ArrayList;
import java.util.List;

public class AddressResponse {
	private String status;
	private List<SearchDetail> results;

	public String getStatus() {
		return status;
	}

	public List<SearchDetail> getResults() {
		if (results == null) {
			results = new ArrayList<>();
		}
		return results;
	}
}

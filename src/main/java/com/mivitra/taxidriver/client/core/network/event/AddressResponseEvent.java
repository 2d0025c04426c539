package com.mivitra.taxidriver.client.core.network.event;

import com.mivitra.taxidriver.client.core.maps.SearchDetail;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The answer to a reverse geocoding, posted on the bus: the first result (null when there is
 * none) with its response, or the error.
 */
public class AddressResponseEvent {
	private SearchDetail modelData;
	private Response response;
	private RetrofitError error;

	public AddressResponseEvent(SearchDetail modelData, Response response) {
		this.modelData = modelData;
		this.response = response;
	}

	public AddressResponseEvent(RetrofitError error) {
		this.error = error;
	}

	/**
	 * Null when the request failed.
	 */
	public SearchDetail getModelData() {
		return modelData;
	}
}

package com.mivitra.taxidriver.client.core.network.event;

import com.mivitra.taxidriver.client.core.maps.FourSquareResponse;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The answer to a Foursquare venue search, posted on the bus: the model with its response, or the error.
 */
public class FourSquareResponseEvent {
	private FourSquareResponse modelData;
	private Response response;
	private RetrofitError error;

	public FourSquareResponseEvent(FourSquareResponse modelData, Response response) {
		this.modelData = modelData;
		this.response = response;
	}

	public FourSquareResponseEvent(RetrofitError error) {
		this.error = error;
	}

	/**
	 * Null when the request failed.
	 */
	public FourSquareResponse getModelData() {
		return modelData;
	}
}

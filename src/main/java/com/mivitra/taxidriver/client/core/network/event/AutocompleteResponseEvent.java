package com.mivitra.taxidriver.client.core.network.event;

import com.mivitra.taxidriver.client.core.maps.AutocompleteResponse;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The answer to a Places autocomplete request, posted on the bus: the model with its response, or the error.
 */
public class AutocompleteResponseEvent {
	private AutocompleteResponse modelData;
	private Response response;
	private RetrofitError error;

	public AutocompleteResponseEvent(AutocompleteResponse modelData, Response response) {
		this.modelData = modelData;
		this.response = response;
	}

	public AutocompleteResponseEvent(RetrofitError error) {
		this.error = error;
	}

	/**
	 * Null when the request failed.
	 */
	public AutocompleteResponse getModelData() {
		return modelData;
	}
}

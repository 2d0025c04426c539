package com.mivitra.taxidriver.client.core.network.event;

import com.mivitra.taxidriver.client.core.maps.SearchDetailResponse;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The answer to a Places detail request, posted on the bus: the model with its response, or the error.
 */
public class SearchDetailResponseEvent {
	private SearchDetailResponse modelData;
	private Response response;
	private RetrofitError error;

	public SearchDetailResponseEvent(SearchDetailResponse modelData, Response response) {
		this.modelData = modelData;
		this.response = response;
	}

	public SearchDetailResponseEvent(RetrofitError error) {
		this.error = error;
	}

	/**
	 * Null when the request failed.
	 */
	public SearchDetailResponse getModelData() {
		return modelData;
	}
}

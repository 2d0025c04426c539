/*
 * Declares the Foursquare venue search as a Retrofit interface. Because the last parameter is a
 * Callback, the call returns immediately and the result arrives through that callback.
 */
package com.mivitra.taxidriver.client.core.network;

import com.mivitra.taxidriver.client.core.maps.FourSquareResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface FourSquareApi {
	@GET("/venues/search/")
	void searchByName(@Query("ll") final String latlng,
					   @Query("client_id") final String client_id,
					   @Query("client_secret") final String client_secret,
					   @Query("v") final String date,
					   @Query("query") final String query,
					   Callback<FourSquareResponse> cb);
}

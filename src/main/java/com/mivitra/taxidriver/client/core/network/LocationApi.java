/*
 * Declares three Google Maps web calls for Retrofit: place autocomplete near a location, place
 * details by reference, and reverse geocoding from a latlng string. Each takes a trailing
 * Callback, so calls run asynchronously. The geocode call sends no key or language.
 */
package com.mivitra.taxidriver.client.core.network;

import com.mivitra.taxidriver.client.core.maps.AddressResponse;
import com.mivitra.taxidriver.client.core.maps.AutocompleteResponse;
import com.mivitra.taxidriver.client.core.maps.SearchDetailResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface LocationApi {

	@GET("/place/autocomplete/json")
	void autoComplete(@Query("location") final String latlng,
			@Query("input") final String search,
			@Query("language") final String language,
		    @Query("key") final String mapApiKey,
		    Callback<AutocompleteResponse>  cb);

	@GET("/place/details/json")
	void detail(@Query("reference") final String reference,
		    @Query("language") final String language,
		    @Query("key") final String mapApiKey,
		    Callback<SearchDetailResponse>  cb);

	@GET("/geocode/json")
	void addressFromLocation(@Query("latlng") final String latlng,
			Callback<AddressResponse> cb);
}

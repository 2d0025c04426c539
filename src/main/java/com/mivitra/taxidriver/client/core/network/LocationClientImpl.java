/*
 * Implements the location lookups by turning coordinates into latlng strings for LocationApi and
 * posting every result or error on an Otto bus. Autocomplete and detail go straight to the web API
 * with the fixed language and key constants. Reverse geocoding first tries the platform Geocoder
 * on an AsyncTask and falls back to the web geocoder only when that yields nothing or throws.
 * Subscribers therefore receive either a bare Address or an AddressResponseEvent, depending on
 * which path answered.
 */
package com.mivitra.taxidriver.client.core.network;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.mivitra.taxidriver.client.core.maps.AddressResponse;
import com.mivitra.taxidriver.client.core.maps.AutocompleteResponse;
import com.mivitra.taxidriver.client.core.maps.SearchDetail;
import com.mivitra.taxidriver.client.core.maps.SearchDetailResponse;
import com.mivitra.taxidriver.client.core.network.event.AddressResponseEvent;
import com.mivitra.taxidriver.client.core.network.event.AutocompleteResponseEvent;
import com.mivitra.taxidriver.client.core.network.event.SearchDetailResponseEvent;
import com.squareup.otto.Bus;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LocationClientImpl implements LocationClient {

	public static final String GOOGLE_KEY = "YOUR_GOOGLE_API_KEY";
	public static final String LANGUAGE = "en";

	private Bus mBus;
	private LocationApi mLocationApi;
	private Context mContext;

	public LocationClientImpl(Context context, Bus bus, LocationApi locationApi) {
		mBus = bus;
		mLocationApi = locationApi;
		mContext = context;
	}

	@Override
	public void autoComplete( double lat, double lng, String search) {
		Callback<AutocompleteResponse> callback = new Callback<AutocompleteResponse>() {
			@Override
			public void success(AutocompleteResponse autocompleteResponse, Response response) {
				mBus.post(new AutocompleteResponseEvent(autocompleteResponse, response));
			}

			@Override
			public void failure(RetrofitError error) {
				mBus.post(new AutocompleteResponseEvent(error));
			}
		};

		// The location parameter is formatted as lat,lng via String.valueOf, so 1.5 and 2.25
		// become 1.5,2.25.
		mLocationApi.autoComplete(String.valueOf(lat) + "," + String.valueOf(lng),
				search,
				LANGUAGE,
				GOOGLE_KEY,
				callback);
	}

	@Override
	public void detail(String reference) {
		Callback<SearchDetailResponse> callback = new Callback<SearchDetailResponse>() {
			@Override
			public void success(SearchDetailResponse locationResult, Response response) {
				mBus.post(new SearchDetailResponseEvent(locationResult, response));
			}

			@Override
			public void failure(RetrofitError error) {
				mBus.post(new SearchDetailResponseEvent(error));
			}
		};

		mLocationApi.detail(
				reference,
				LANGUAGE,
				GOOGLE_KEY,
				callback);
	}

	@Override
	public void addressFromLocation(final double lat, final double lng) {
		// lat and lng are boxed into the varargs passed to execute, so doubles[0] is the latitude
		// and doubles[1] the longitude.
		new AsyncTask<Double, Void, List<Address>>() {
			@Override
			protected List<Address> doInBackground(Double... doubles) {
				try {
					// Locale.US fixes the language of the returned address lines, and maxResults 1
					// means at most one address comes back.
					Geocoder geocoder = new Geocoder(mContext, Locale.US);
					List<Address> addresses = geocoder.getFromLocation(
							doubles[0], doubles[1], 1);
					// Fall back to the web geocoder when the platform one finds nothing
					if (addresses == null || addresses.size() == 0) {
						// The fallback posts its own event later, and null is returned for this
						// path, so onPostExecute posts nothing.
						getAddressFromLocation(doubles[0], doubles[1]);
					}
					else {
						return addresses;
					}
				} catch (IOException e) {
					// An IOException from the platform geocoder, for instance a network or I/O
					// problem, takes the same fallback as an empty result.
					getAddressFromLocation(doubles[0], doubles[1]);
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(List<Address> addresses) {
				super.onPostExecute(addresses);
				// Only a non-empty platform result arrives here non-null, so get(0) is the single
				// requested address. It is posted as a raw Address, not wrapped in an event.
				if (addresses != null) {
					mBus.post(addresses.get(0));
				}

			}
		}.execute(lat, lng);
	}

	private void getAddressFromLocation( double lat, double lng) {
		Callback<AddressResponse> callback = new Callback<AddressResponse>() {
			@Override
			public void success(AddressResponse locationResult, Response response) {
				SearchDetail result;
				// A null response or empty result list still posts an event, with a null result,
				// so subscribers must check for null.
				if (locationResult != null && locationResult.getResults().size() > 0) {
					result =  locationResult.getResults().get(0);
					mBus.post(new AddressResponseEvent(result, response));
				} else {
					mBus.post(new AddressResponseEvent(null, response));
				}
			}

			@Override
			public void failure(RetrofitError error) {
				mBus.post(new AddressResponseEvent(error));
			}
		};
		// Joins the numbers by plain concatenation, which gives the same lat,lng text as
		// autoComplete builds.
		mLocationApi.addressFromLocation(lat+","+lng, callback);
	}
}

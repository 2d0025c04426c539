/*
 * Runs a Foursquare venue search and reports the outcome on an Otto bus instead of returning it.
 * searchByName builds today's date string, wraps both success and failure in the one
 * FourSquareResponseEvent type, and hands the request to FourSquareApi. Subscribers must therefore
 * tell the response form of the event from the error form.
 */
package com.mivitra.taxidriver.client.core.network;

import android.content.Context;

import com.mivitra.taxidriver.client.core.maps.FourSquareResponse;
import com.mivitra.taxidriver.client.core.network.event.FourSquareResponseEvent;
import com.squareup.otto.Bus;

import java.util.Calendar;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FourSquareClientImpl implements FourSquareClient{
    final String CLIENT_ID = "YOUR_FOURSQUARE_CLIENT_ID";
    final String CLIENT_SECRET = "YOUR_FOURSQUARE_CLIENT_SECRET";

	private Bus mBus;
	private FourSquareApi mFourSquareApi;
	private Context mContext;

	public FourSquareClientImpl(Bus bus, Context context, FourSquareApi fourSquareApi) {
		mBus = bus;
		mContext = context;
		mFourSquareApi = fourSquareApi;
	}

	@Override
    public void searchByName(String latlng, String searchName) {
        Calendar c = Calendar.getInstance();
        // Builds the v value as year, two-digit month and two-digit day. Calendar.MONTH is
        // zero-based, hence the +1, and single digits are padded, so month index 2 with day 5
        // yields 03 and 05.
        String mYear = "" + c.get(Calendar.YEAR);
        String mMonth = "" +(c.get(Calendar.MONTH) + 1);
        String mDay = "" +c.get(Calendar.DAY_OF_MONTH);
        if (Integer.parseInt(mMonth) < 10) mMonth = "0" + mMonth;
        if (Integer.parseInt(mDay) < 10) mDay = "0" + mDay;
        String date = mYear + mMonth + mDay;
        Callback<FourSquareResponse> callback = new Callback<FourSquareResponse>() {
	        @Override
	        public void success(FourSquareResponse fourSquareResponse, Response response) {
		        mBus.post(new FourSquareResponseEvent(fourSquareResponse, response));
	        }

	        @Override
	        public void failure(RetrofitError error) {
		        // Failures go out on the same event class, carrying the RetrofitError instead of a
		        // response.
		        mBus.post(new FourSquareResponseEvent(error));
	        }
        };

        mFourSquareApi.searchByName(latlng,
                CLIENT_ID,
                CLIENT_SECRET,
                date,
                searchName,
                callback);
    }
}

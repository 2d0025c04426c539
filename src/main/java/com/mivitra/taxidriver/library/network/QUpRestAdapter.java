/*
 * Wraps a Retrofit RestAdapter.Builder preset with an OkHttp client and full logging. The setters
 * throw NullPointerException on null and return this for chaining, and build creates the
 * RestAdapter from whatever settings the shared builder holds at that moment.
 */
package com.mivitra.taxidriver.library.network;

import com.squareup.okhttp.OkHttpClient;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class QUpRestAdapter {
    private RestAdapter.Builder mBuilder;

    public QUpRestAdapter() {

        mBuilder = new RestAdapter.Builder()
                .setClient(new OkClient(new OkHttpClient()))
                .setLogLevel(RestAdapter.LogLevel.FULL);
    }

    public RestAdapter build(){
        return mBuilder.build();
    }

    public QUpRestAdapter setEndpoint(String endpoint){
        if(endpoint == null)
            throw new NullPointerException("Endpoint may not be null.");

        mBuilder.setEndpoint(endpoint);
        return this;
    }

    public QUpRestAdapter setConverter(GsonConverter converter){
        if(converter == null)
            throw new NullPointerException("Endpoint may not be null.");

        mBuilder.setConverter(converter);
        return this;
    }
}

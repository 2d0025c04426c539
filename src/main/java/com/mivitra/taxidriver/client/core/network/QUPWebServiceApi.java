/*
 * Declares the dispatch server's calls for Retrofit: verifyFleetCode posts the map as the request
 * body and hands a FleetResponse to the callback.
 */
package com.mivitra.taxidriver.client.core.network;

import com.mivitra.taxidriver.client.core.model.FleetResponse;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * The dispatch server's web service.
 */
public interface QUPWebServiceApi {

    @POST("/api/fleet/verifyFleetCode")
    void verifyFleetCode(@Body HashMap<String, Object> body, Callback<FleetResponse> cb);
}

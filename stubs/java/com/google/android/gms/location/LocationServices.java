/*
 * Stand-in for Google Play services LocationServices: the entry points QUPService uses, the API
 * token for GoogleApiClient.Builder.addApi and the fused provider, which here is the device's
 * own LocationManager.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}

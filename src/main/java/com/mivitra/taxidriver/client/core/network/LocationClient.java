/*
 * Location lookups by coordinates or by place reference, all of them returning void.
 */
package com.mivitra.taxidriver.client.core.network;

public interface LocationClient {

	void autoComplete(double lat, double lng, String search);

	void detail(String reference);

	void addressFromLocation(double latitude, double longitude);
}

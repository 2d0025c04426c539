/*
 * Abstracts a venue search by name around a position given as a latlng string.
 */
package com.mivitra.taxidriver.client.core.network;

public interface FourSquareClient {
	void searchByName(String latlng, String searchName);
}

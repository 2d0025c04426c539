/*
 * Base URLs of the Google Maps and Foursquare web APIs, each ending in a slash.
 */
package com.mivitra.taxidriver.client.core.constants;

public class Constants {
    public final static String GOOGLE_URL = "https://maps.googleapis.com/maps/api/";
    public final static String FOURSQUARE_URL = "https://api.foursquare.com/v2/";
}

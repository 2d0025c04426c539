/*
 * Checks the custom Gson type adapter for SearchDetail on venue JSON. The name is used as both
 * name and address, the point comes from location.lat, and the zip from location.postalCode. The
 * airport flag holds when any listed category is "International Airport", even a later one.
 */
package com.mivitra.taxidriver.client.core.maps;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchDetailTest {

    /**
     * Gson uses the adapter only because it is registered for SearchDetail here.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(SearchDetail.class, new SearchDetail.SearchDetailTypeAdapter()).create();

    @Test
    public void aFoursquareVenueGivesItsNamePointZipAndAirportFlag() {
        SearchDetail venue = gson.fromJson("{\"name\":\"Sea-Tac\",\"location\":{\"lat\":47.4502,\"lng\":-122.3088,"
                + "\"postalCode\":\"98158\"},\"categories\":[{\"name\":\"Parking\"},{\"name\":\"International Airport\"}]}",
                SearchDetail.class);
        assertEquals("Sea-Tac", venue.getName());
        assertEquals("Sea-Tac", venue.getStringAddress());
        assertEquals(47.4502, venue.getGeometry().getAddressLocation().getLat(), 1e-9);
        assertEquals("98158", venue.getZipCode());
        assertTrue(venue.isAirport());

        // No postalCode gives a null zip, and an empty category list gives no airport flag.
        SearchDetail bare = gson.fromJson("{\"name\":\"Kiosk\",\"location\":{\"lat\":1,\"lng\":2},\"categories\":[]}",
                SearchDetail.class);
        assertEquals("Kiosk", bare.getName());
        assertNull(bare.getZipCode());
        assertFalse(bare.isAirport());
    }
}

/*
 * Stand-in for Google Play services AutocompleteFilter: only the parameter type of
 * GeoDataApi.getAutocompletePredictions, which the app calls with no filter (null).
 */
package com.google.android.gms.location.places;

public final class AutocompleteFilter {

    private AutocompleteFilter() {
    }
}

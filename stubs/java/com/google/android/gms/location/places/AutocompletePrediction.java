/*
 * Stand-in for Google Play services AutocompletePrediction: one entry of a Places autocomplete
 * reply, as read from the web service's "predictions" array. The library's table of integer
 * place-type constants is not reproduced: each type is given as the hash code of the service's
 * type name, so "airport" comes back as "airport".hashCode().
 */
package com.google.android.gms.location.places;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AutocompletePrediction {

    private final String description;
    private final String placeId;
    private final List<Integer> placeTypes;

    AutocompletePrediction(String description, String placeId, List<String> typeNames) {
        this.description = description;
        this.placeId = placeId;
        List<Integer> types = new ArrayList<>();
        for (String typeName : typeNames) {
            types.add(typeName.hashCode());
        }
        this.placeTypes = Collections.unmodifiableList(types);
    }

    public String getDescription() {
        return description;
    }

    public String getPlaceId() {
        return placeId;
    }

    public List<Integer> getPlaceTypes() {
        return placeTypes;
    }
}

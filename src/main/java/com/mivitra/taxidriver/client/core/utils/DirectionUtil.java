package com.mivitra.taxidriver.client.core.utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.model.EncodedPolyline;

import java.util.ArrayList;
import java.util.List;

public class DirectionUtil {

    /**
     * The points of an encoded polyline (as in a Directions step), as map points.
     */
    public static List<LatLng> decodePolyLineDirection(String encodedPath) {
        List<LatLng> points = new ArrayList<>();
        for (com.google.maps.model.LatLng point : new EncodedPolyline(encodedPath).decodePath()) {
            points.add(new LatLng(point.lat, point.lng));
        }
        return points;
    }
}

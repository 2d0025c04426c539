/*
 * Stand-in for Google Maps CameraUpdate: one camera move. GoogleMap applies it to its camera:
 * a new target keeps or replaces the zoom; bounds centre the camera on them at the largest zoom
 * (in 256 dp Web Mercator tiles) at which they fit in the map less the padding.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private static final double TILE_DP = 256.0;
    private static final double MAX_MERCATOR_LATITUDE = 85.05112878;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this move, for a map of the given size in pixels and screen density.
     */
    CameraPosition applyTo(CameraPosition current, int widthPx, int heightPx, float density) {
        if (bounds == null) {
            return new CameraPosition(target, Float.isNaN(zoom) ? current.zoom : zoom);
        }
        double southY = mercatorY(bounds.southwest.latitude);
        double northY = mercatorY(bounds.northeast.latitude);
        LatLng center = new LatLng(inverseMercatorY((southY + northY) / 2),
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
        if (lngFraction < 0) {
            lngFraction += 1.0;
        }
        double latFraction = (northY - southY) / (2 * Math.PI);
        double tilePx = TILE_DP * density;
        double usableWidth = Math.max(1, widthPx - 2 * padding);
        double usableHeight = Math.max(1, heightPx - 2 * padding);
        double zoomX = log2(usableWidth / (tilePx * lngFraction));
        double zoomY = log2(usableHeight / (tilePx * latFraction));
        return new CameraPosition(center, (float) Math.min(zoomX, zoomY));
    }

    private static double mercatorY(double latitude) {
        double clamped =
                Math.max(-MAX_MERCATOR_LATITUDE, Math.min(MAX_MERCATOR_LATITUDE, latitude));
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(clamped) / 2));
    }

    private static double inverseMercatorY(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp(y)) - Math.PI / 2);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}

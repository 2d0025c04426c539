/*
 * Stand-in for Google Maps BitmapDescriptor: remembers where a marker icon comes from, a drawable
 * resource id or a bitmap, so a run can tell icons apart.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /**
     * The drawable resource id, or 0 for an icon made from a bitmap.
     */
    public int getResourceId() {
        return resourceId;
    }

    /**
     * The bitmap, or null for an icon made from a resource.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}

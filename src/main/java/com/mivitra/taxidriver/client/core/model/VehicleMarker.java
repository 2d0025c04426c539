/*
 * Wraps a map Marker for a vehicle. It swaps the marker icon for a bitmap loaded by Picasso and
 * moves the marker to new positions. A move first turns the marker to face its heading and then
 * slides it along a straight line. Coordinates given as JsonArray are read in [longitude,
 * latitude] order. The shared mAnimatorSet field lets a new move cancel one still running.
 * Equality and hashing use the first two entries of the info array.
 */
package com.mivitra.taxidriver.client.core.model;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.mivitra.taxidriver.library.util.MathUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

public class VehicleMarker {

    private Marker marker;
    private String[] info;
    private String mUrl;
    private AnimatorSet mAnimatorSet;
    /**
     * Keeps each pending Picasso Target strongly reachable during its load, since Picasso holds
     * targets only weakly and a collected target never gets its callback; entries leave the set on
     * load or failure.
     */
    Set<Target> targets = new HashSet<>();

    public VehicleMarker(Marker marker) {
        this.marker = marker;
    }

    public VehicleMarker(String[] info, Marker marker) {
        this.info = info;
        this.marker = marker;
    }

    /**
     * A load starts only when url is non-empty and differs from the last one requested. mUrl is
     * set before the bitmap arrives, so calling again with the same url does nothing even if the
     * earlier load failed.
     */
    public synchronized void setUrl(String url, Picasso picasso) {
        if(!TextUtils.isEmpty(url) ? !url.equals(mUrl) : false){  //url is not empty and url not equal mUrl
            mUrl = url;
            final Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Applies the bitmap first, then drops this target from the set so it can be
                    // collected.
                    makeFinalIcon(bitmap);
                    targets.remove(this);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    targets.remove(this);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    // Added when the load begins, so the target stays reachable until
                    // onBitmapLoaded or onBitmapFailed removes it.
                    targets.add(this);
                }
            };
            picasso.load(url)
                    .noFade()
                    .into(target);
        }
    }

    /**
     * Any exception while building or applying the descriptor is swallowed, which leaves the
     * marker's previous icon in place.
     */
    private synchronized void makeFinalIcon(Bitmap bitmap) {
        try {
            final BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
            marker.setIcon(icon);
        } catch (Exception ex){}
    }

    public String[] getInfo(){
        return info;
    }

    public Marker getMarker(){
        return marker;
    }

    @Override
    public boolean equals(Object o) {
        // Equal when info[0] and info[1] match. This marker's info must hold at least two non-null
        // entries, and the same holds for the other marker's info.
        return o instanceof VehicleMarker && info[0].equals(((VehicleMarker) o).getInfo()[0]) && info[1].equals(((VehicleMarker) o).getInfo()[1]);
    }

    @Override
    public int hashCode() {
        // Hashes the same two entries that equals compares, so equal markers get equal hashes.
        return 31 * info[0].hashCode() + info[1].hashCode();
    }

    public void animate(JsonArray toLocation){
        // Index 1 is latitude and index 0 is longitude. For example, [106.7, 10.8] becomes
        // LatLng(10.8, 106.7).
        LatLng toLatLng = new LatLng(toLocation.get(1).getAsDouble(), toLocation.get(0).getAsDouble());
        animate(toLatLng);
    }

    public void animate(LatLng toLatLng) {
        // The move starts from the marker's current position, so after a cancel the next move
        // continues from wherever the marker stopped.
        LatLng startLatLng = marker.getPosition();
        Location sLoc = new Location("GPS");
        sLoc.setLatitude(startLatLng.latitude);
        sLoc.setLongitude(startLatLng.longitude);
        Location tLoc = new Location("GPS");
        tLoc.setLatitude(toLatLng.latitude);
        tLoc.setLongitude(toLatLng.longitude);
        ObjectAnimator rotationAnimator = getObjectAnimator(sLoc, tLoc);

        // A null rotation animator means the target equals the current position, and then neither
        // rotation nor movement is started.
        if (rotationAnimator != null) {

            final TypeEvaluator<LatLng> evaluator = new TypeEvaluator<LatLng>() {
                @Override
                public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                    return VehicleMarker.this.linear(fraction, startValue, endValue);
                }
            };
            // Animates the marker's "position" property from its current value to toLatLng,
            // interpolated by linear().
            ObjectAnimator positionAnimator = ObjectAnimator.ofObject(marker, "position", evaluator, toLatLng);

            AnimatorSet localAnimatorSet = new AnimatorSet();
            // Make the marker takes 1s to move from one point to another
            localAnimatorSet.setDuration(1000);
            // setDuration on an AnimatorSet applies to each child, so the turn and the move each
            // take 1000 ms, 2000 ms in all.
            localAnimatorSet.setInterpolator(new LinearInterpolator());
            // Rotate first, then move
            localAnimatorSet.play(rotationAnimator).before(positionAnimator);

            // Cancelling the previous set keeps two sets from driving the same marker at once; the
            // new set then replaces it in the shared field.
            if (mAnimatorSet != null && mAnimatorSet.isRunning()) {
                mAnimatorSet.cancel();
            }
            mAnimatorSet = localAnimatorSet;
            mAnimatorSet.start();
        }
    }

    @Nullable
    private ObjectAnimator getObjectAnimator(Location sLoc, Location tLoc) {
        // Exact equality on both coordinates yields null, which both callers treat as "nothing to
        // animate".
        if (sLoc.getLatitude() == tLoc.getLatitude()
                && sLoc.getLongitude() == tLoc.getLongitude()) {
            return null;
        }

        // bearingTo gives the heading in degrees east of true north, from -180 to 180.
        float bearing = sLoc.bearingTo(tLoc);
        float markerRadians = MathUtils.degreesToRadians(marker.getRotation());
        float bearingRadians = MathUtils.degreesToRadians(bearing);
        float startRadians = MathUtils.normalizeRadians(markerRadians);
        float endRadians = MathUtils.normalizeRadians(bearingRadians);

        // Turn the shorter way round
        if ((endRadians > startRadians) && (endRadians - startRadians > Math.PI)) {
            // Example: with start 0.2 and end 6.0 radians, the gap exceeds π, so end becomes 6.0 -
            // 2π ≈ -0.28. The turn is then about 0.48 radians instead of 5.8.
            endRadians = (float) (endRadians - 2 * Math.PI);
        } else if ((endRadians < startRadians) && (startRadians - endRadians > Math.PI)) {
            startRadians = (float) (startRadians - 2 * Math.PI);
        }

        float startDegrees = MathUtils.radiansToDegrees(startRadians);
        float endDegrees = MathUtils.radiansToDegrees(endRadians);

        // Either angle may now be negative; the animator simply interpolates between the two
        // degree values.
        return ObjectAnimator.ofFloat(marker, "rotation", startDegrees, endDegrees);
    }

    /**
     * Turns the marker to face from fLocation toward tLocation without moving it; both arrays are
     * [longitude, latitude]. Duration 0 applies the turn at once, and the set is not stored in
     * mAnimatorSet, so animate() never cancels it.
     */
    public void rotation(JsonArray fLocation, JsonArray tLocation){
        LatLng fromLatLng = new LatLng(fLocation.get(1).getAsDouble(), fLocation.get(0).getAsDouble());
        LatLng toLatLng = new LatLng(tLocation.get(1).getAsDouble(), tLocation.get(0).getAsDouble());
        Location sLoc = new Location("GPS");
        sLoc.setLatitude(fromLatLng.latitude);
        sLoc.setLongitude(fromLatLng.longitude);
        Location tLoc = new Location("GPS");
        tLoc.setLatitude(toLatLng.latitude);
        tLoc.setLongitude(toLatLng.longitude);
        ObjectAnimator rotationAnimator = getObjectAnimator(sLoc, tLoc);

        if (rotationAnimator != null) {

            AnimatorSet localAnimatorSet = new AnimatorSet();
            localAnimatorSet.setDuration(0);
            localAnimatorSet.setInterpolator(new LinearInterpolator());
            localAnimatorSet.play(rotationAnimator);

            localAnimatorSet.start();
        }
    }

    /**
     * Straight-line interpolation on raw degrees. For example, fraction 0.5 between (10, 100) and
     * (12, 104) gives (11, 102).
     */
    LatLng linear(float fraction, LatLng startValue,
                  LatLng endValue) {

        double lat = (endValue.latitude - startValue.latitude) * fraction + startValue.latitude;
        double lng = (endValue.longitude - startValue.longitude) * fraction + startValue.longitude;

        return new LatLng(lat, lng);
    }
}

/*
 * Float helpers for degree and radian conversion, 2D Euclidean distance, and a one-step wrap of an
 * angle toward 0 to 2π.
 */
package com.mivitra.taxidriver.library.util;

public class MathUtils {

    public static float degreesToRadians(float degrees) {
        return (float) (Math.PI * degrees) / (float) 180.0;
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    /**
     * Adds or subtracts one full turn at most. For example, -1 becomes 2π-1 ≈ 5.28 and 7 becomes
     * 7-2π ≈ 0.72, while -8 gives ≈ -1.72.
     */
    public static float normalizeRadians(float rotation) {
        double rad = (Math.PI * 2);
        if (rotation < 0) {
            rotation = (float)Math.abs(rad)-Math.abs(rotation);
        } else if (rotation > rad) {
            rotation = rotation - (float)rad;
        }

        return rotation;
    }

    public static float radiansToDegrees(float radians) {
        return (float) ((180 * radians) / Math.PI);
    }

}

/*
 * Checks that normalizeRadians maps an angle into one turn: 1 stays 1, 2π + 1 returns to 1 and −1
 * becomes 2π − 1. The shifted cases allow 1e-5 because 2π is rounded to a float.
 */
package com.mivitra.taxidriver.library.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MathUtilsTest {

    @Test
    public void normalizeRadiansBringsAnAngleIntoOneTurn() {
        float turn = (float) (2 * Math.PI);
        assertEquals(1f, MathUtils.normalizeRadians(1f), 1e-6);
        assertEquals(1f, MathUtils.normalizeRadians(turn + 1f), 1e-5);
        assertEquals(turn - 1f, MathUtils.normalizeRadians(-1f), 1e-5);
    }
}

/*
 * Static helpers that share one Random instance.
 */
package com.selrovik.common.utils;

import java.util.Random;

/**
 * Random numbers and rounding for the slideshow animations.
 */
public class MathUtils {

    private static final Random RANDOM = new Random();

    private MathUtils() {
    }

    /**
     * A random value between the two bounds, in either order: (1.5f, 1.8f) and (1.8f, 1.5f) both
     * give a value from 1.5 up to 1.8.
     */
    public static float randomFloat(float bound1, float bound2) {
        // nextFloat is at least 0 and below 1, so the result starts at bound1 and runs toward
        // bound2.
        return bound1 + RANDOM.nextFloat() * (bound2 - bound1);
    }

    /**
     * Rounds to two decimal places: 12.3456f gives 12.35f and -0.004f gives 0f.
     */
    public static float splitFloat(float value) {
        // Halves round up: 0.125f times 100 is 12.5, which rounds to 13, giving 0.13f. The result
        // is the nearest float, not an exact decimal.
        return Math.round(value * 100f) / 100f;
    }
}

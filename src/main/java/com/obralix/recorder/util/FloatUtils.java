/*
 * Compares floats within a tolerance of 0.00001 instead of exact equality.
 */
package com.obralix.recorder.util;

public class FloatUtils {
    private static final float EPSILON = 0.00001f;

    public static boolean isFloatEqual(float f1, float f2) {
        float diff = f1 - f2;
        return (diff > -EPSILON) == (diff < EPSILON);
    }
}

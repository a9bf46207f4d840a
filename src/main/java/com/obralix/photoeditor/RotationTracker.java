package com.obralix.photoeditor;

import android.graphics.PointF;

/**
 * A 2D vector (the span between two pointers) that remembers the start of a rotation gesture.
 */
public class RotationTracker extends PointF {

    public RotationTracker() {
        super();
    }

    /**
     * Angle in degrees from the previous vector to the current one.
     */
    public static float getAngle(RotationTracker prev, PointF current) {
        float prevLength = prev.length();
        float currentLength = current.length();
        if (prevLength == 0 || currentLength == 0) return 0;
        double prevAngle = Math.atan2(prev.y / prevLength, prev.x / prevLength);
        double currentAngle = Math.atan2(current.y / currentLength, current.x / currentLength);
        return (float) Math.toDegrees(currentAngle - prevAngle);
    }
}

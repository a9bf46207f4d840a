package com.obralix.photoeditor;

import android.view.MotionEvent;
import android.view.View;

/**
 * Two-pointer pinch detector that passes the touched view to its listener. The gesture begins
 * when a second pointer goes down and the listener's onScaleBegin agrees; it ends when a pointer
 * goes up or the gesture is cancelled. The scale factor and the span vector compare the current
 * event with the previous one, and the previous event is replaced only when onScale returns true.
 */
class ScaleDetector {

    private final ScaleListener listener;
    private boolean inProgress;
    private MotionEvent prevEvent;
    private MotionEvent currEvent;
    private final RotationTracker spanVector = new RotationTracker();
    private float focusX;
    private float focusY;
    private float prevSpan;
    private float currSpan;

    ScaleDetector(ScaleListener listener) {
        this.listener = listener;
    }

    boolean onTouchEvent(View view, MotionEvent event) {
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            reset();
        }

        if (!inProgress) {
            if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() >= 2) {
                reset();
                prevEvent = MotionEvent.obtain(event);
                setContext(event);
                inProgress = listener.onScaleBegin(view, this);
            }
        } else {
            switch (action) {
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    listener.onScaleEnd(view, this);
                    reset();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerCount() < 2) break;
                    setContext(event);
                    if (listener.onScale(view, this)) {
                        prevEvent.recycle();
                        prevEvent = MotionEvent.obtain(event);
                    }
                    break;
            }
        }
        return true;
    }

    private void setContext(MotionEvent event) {
        if (currEvent != null) {
            currEvent.recycle();
        }
        currEvent = MotionEvent.obtain(event);

        final float x0 = event.getX(0);
        final float y0 = event.getY(0);
        final float x1 = event.getX(1);
        final float y1 = event.getY(1);
        spanVector.set(x1 - x0, y1 - y0);
        focusX = (x0 + x1) / 2f;
        focusY = (y0 + y1) / 2f;
        currSpan = (float) Math.hypot(x1 - x0, y1 - y0);

        final MotionEvent prev = prevEvent;
        prevSpan = (float) Math.hypot(prev.getX(1) - prev.getX(0), prev.getY(1) - prev.getY(0));
    }

    private void reset() {
        if (prevEvent != null) {
            prevEvent.recycle();
            prevEvent = null;
        }
        if (currEvent != null) {
            currEvent.recycle();
            currEvent = null;
        }
        inProgress = false;
    }

    boolean isInProgress() {
        return inProgress;
    }

    float getFocusX() {
        return focusX;
    }

    float getFocusY() {
        return focusY;
    }

    /**
     * Vector from the first pointer to the second in the current event.
     */
    RotationTracker getSpanVector() {
        return spanVector;
    }

    /**
     * Current span divided by the span of the previous event; 1 when the previous span is 0.
     */
    float getScaleFactor() {
        return prevSpan > 0 ? currSpan / prevSpan : 1f;
    }

    static class ScaleListener {
        public boolean onScale(View view, ScaleDetector detector) {
            return false;
        }

        public boolean onScaleBegin(View view, ScaleDetector detector) {
            return true;
        }

        public void onScaleEnd(View view, ScaleDetector detector) {
        }
    }
}

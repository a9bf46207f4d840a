package com.obralix.photoeditor;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * This is the class responsible for adjusting the rotation, scaling and translation of all the
 * layers. This class implements View.OnTouchListener and registers gesture detectors and their
 * listeners to the corresponding gesture event in the onTouch(View v, MotionEvent event) method.
 */
class MultiTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    private View boundsView;
    private View dragView;

    private float offsetX;
    private float offsetY;
    private float touchStartX;  // X coordinate of the last touch event
    private float touchStartY;  // Y coordinate of the last touch event
    /**
     * Bounds applied to the combined scale in applyTransform.
     */
    private float minScale = 0.5f;
    private float maxScale = 10.0f;
    private boolean dragging;
    private boolean initialized;

    private float boundsTop;
    private float boundsLeft;
    private float boundsBottom;
    private float boundsRight;

    private int dragHeight;
    private int dragWidth;

    private GestureCallback gestureCallback;

    private ScaleDetector scaleDetector;
    /**
     * Pointer whose movement drives single-finger dragging. It is INVALID_POINTER_ID when no
     * gesture is active.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    private boolean rotationEnabled = true;
    private boolean translationEnabled = true;
    private boolean scaleEnabled = true;
    private boolean textPinchZoomable;

    MultiTouchListener(View boundsView, View dragView, boolean textPinchZoomable) {
        this.boundsView = boundsView;
        this.dragView = dragView;
        this.textPinchZoomable = textPinchZoomable;
        scaleDetector = new ScaleDetector(new ScaleGestureListener());
        gestureDetector = new GestureDetector(new GestureListener());

    }

    /**
     * On receiving the MotionEvents it interprets what kind of gesture has been performed and transforms the view
     * according to the gesture
     *
     * @param view  view on which the gesture has been performed
     * @param event the current touch event
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Both detectors see every event before the translation check, so taps, long presses,
        // pinch and rotation still work when translation is disabled.
        scaleDetector.onTouchEvent(view, event);
        gestureDetector.onTouchEvent(event);

        if (!translationEnabled) {
            return true;
        }

        int action = event.getAction();
        float[] drawRect = new float[4];
        // Clamps the candidate position so dragView can extend at most half its current size past
        // each bound. For example, with boundsLeft 0 and a 200-pixel-wide view, left never goes
        // below -100.
        if (dragging) {
            drawRect[0] = event.getRawX() + offsetX;//left
            if (drawRect[0] < boundsLeft - (dragView.getWidth() >> 1)) {
                drawRect[0] = boundsLeft - (dragView.getWidth() >> 1);
            }

            // Width comes from dragWidth, captured at initialize, while the clamp margin uses the
            // view's current width.
            drawRect[2] = drawRect[0] + dragWidth;//right

            // When the right edge is clamped, left is moved back so the width is kept.
            if (drawRect[2] > boundsRight + (dragView.getWidth() >> 1)) {
                drawRect[2] = boundsRight + (dragView.getWidth() >> 1);
                drawRect[0] = drawRect[2] - dragWidth;
            }
            drawRect[1] = event.getRawY() + offsetY;//top
            if (drawRect[1] < boundsTop - (dragView.getHeight() >> 1)) {
                drawRect[1] = boundsTop - (dragView.getHeight() >> 1);
            }
            drawRect[3] = drawRect[1] + dragHeight;//bottom
            if (drawRect[3] > boundsBottom + (dragView.getHeight() >> 1)) {
                drawRect[3] = boundsBottom + (dragView.getHeight() >> 1);
                drawRect[1] = drawRect[3] - dragHeight;//top
            }
        }
        int pointerCount = event.getPointerCount();
        Log.e("MultiTouchListener", "isDragging event count :" + pointerCount);
        // Compares the masked action, so a pointer-up at any pointer index reaches its case.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                dragging = true;
                // Bounds and drag size are captured only on the first ACTION_DOWN. Later size
                // changes need initialize(), updateBounds() or updateDragSize().
                if (!initialized) {
                    initialize();
                }
                // Offset between the view position and the raw screen touch, so raw position plus
                // offset gives the new left/top.
                offsetX = view.getX() - event.getRawX();
                offsetY = view.getY() - event.getRawY();
                touchStartX = event.getX();
                touchStartY = event.getY();
                activePointerId = event.getPointerId(0);
                view.bringToFront();
                onDragStateChanged(view, true);
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (dragging) {
                    GestureCallback gestureCallback = this.gestureCallback;
                    if (gestureCallback != null) {
                        // Reports the final position before the drag state is cleared.
                        gestureCallback.onMove(view.getX(), view.getY());
                    }
                    resetDragState();

                }
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                onDragStateChanged(view, false);
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // Extracts the index of the pointer that went up from the action bits.
                int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    // With two pointers the remaining one is at the other index. With more
                    // pointers, index 0 or 1 is picked.
                    touchStartX = event.getX(newPointerIndex);
                    touchStartY = event.getY(newPointerIndex);
                    activePointerId = event.getPointerId(newPointerIndex);
                }
            }

            break;

            case MotionEvent.ACTION_CANCEL: {
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                if (dragging) {
                    resetDragState();
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                int pointerIndex = event.findPointerIndex(activePointerId);
                if (pointerIndex != -1) {
                    float currX = event.getX(pointerIndex);
                    float currY = event.getY(pointerIndex);

                    // A pinch or a second finger ends dragging for the rest of the gesture.
                    // dragging is set again only on the next ACTION_DOWN.
                    if (scaleDetector.isInProgress() || pointerCount != 1) {
                        dragging = false;
                    } else {
                        Log.e("MultiTouchListener", "isDragging currX :" + currX + "\n" + "currY" + currY);
                        translateView(view, currX - touchStartX, currY - touchStartY);
                    }
                    Log.e("MultiTouchListener", "isDragging" + dragging);

                    if (dragging) {
                        // A zero duration moves dragView immediately to the clamped left/top
                        // computed above.
                        dragView.animate().x(drawRect[0]).y(drawRect[1]).setDuration(0).start();
                    }
                }
                break;
            }
            default:
                // Other actions are reported as not handled.
                return false;
        }

        return true;
    }

    private void onDragStateChanged(View dragView, boolean dragging) {
    }

    private void resetDragState() {
        dragging = false;
        offsetX = 0;
        offsetY = 0;
    }

    /**
     * Moves the pivot of the given view to the specified coordinates, keeping the view in place
     *
     * @param view  View to be moved
     * @param toX   new X coordinate for the pivot
     * @param toY   new Y coordinate for the pivot
     */
    private void movePivot(View view, float toX, float toY) {
        // Changing the pivot alters where the view's transform places it. The translation is
        // adjusted by how far the local origin moved, so the view stays in place on screen.
        if (view.getPivotX() == toX && view.getPivotY() == toY) {
            return;
        }

        float[] before = {0, 0};
        view.getMatrix().mapPoints(before);
        view.setPivotX(toX);
        view.setPivotY(toY);

        float[] after = {0, 0};
        view.getMatrix().mapPoints(after);
        float dx = after[0] - before[0];
        float dy = after[1] - before[1];

        view.setTranslationX(view.getTranslationX() - dx);
        view.setTranslationY(view.getTranslationY() - dy);
    }

    /**
     * Bounds are boundsView's own size anchored at 0,0, not its position in the parent.
     */
    public void updateBounds() {
        boundsLeft = 0;
        boundsRight = boundsLeft + boundsView.getWidth();
        boundsTop = 0;
        boundsBottom = boundsTop + boundsView.getHeight();

    }

    /**
     * Keeps dragView's size for clamping. The offsets end at 0 until the next ACTION_DOWN sets
     * them.
     */
    public void updateDragSize() {
        dragWidth = dragView.getWidth();
        offsetX = dragView.getX();
        offsetX = 0;
        dragHeight = dragView.getHeight();
        offsetY = dragView.getY();
        offsetY = 0;
    }

    /**
     * Rotates and translates the view according to the info in transformInfo.
     *
     * @param view          the view on which the transformations should act
     * @param transformInfo the object containing all the transformation information
     */
    private void applyTransform(View view, TransformInfo transformInfo) {
        // Move view to new position

        movePivot(view, transformInfo.pivotX, transformInfo.pivotY);
        // Pivot first, so the scale and rotation below turn around the gesture focus.
        translateView(view, transformInfo.deltaX, transformInfo.deltaY);
        // The X scale drives both axes, keeping scaling uniform, clamped to [minimumScale,
        // maximumScale]. For example, 9 × 1.2 = 10.8 becomes 10 with a maximum of 10.
        float newScaleX = view.getScaleX() * transformInfo.deltaScale;
        newScaleX = Math.max(transformInfo.minimumScale, Math.min(transformInfo.maximumScale, newScaleX));
        view.setScaleX(newScaleX);
        view.setScaleY(newScaleX);

        // Rotate view
        float rotation = normalizeAngle(view.getRotation() + transformInfo.deltaRotation);
        // The callback receives the normalized angle.
        view.setRotation(rotation);

        if (gestureCallback != null) {
            gestureCallback.onScale(newScaleX);
            gestureCallback.onRotate(rotation);
        }
    }

    /**
     * Translates a view by the given deltas, mapped through the view's current matrix.
     *
     * @param view   the view to translate
     * @param deltaX the horizontal delta
     * @param deltaY the vertical delta
     */
    private void translateView(View view, float deltaX, float deltaY) {
        // Transform the sensible point according to the view's current configuration
        float[] deltaVector = {deltaX, deltaY};
        // mapVectors applies the view's scale and rotation but not its translation, turning a
        // local touch delta into a parent delta. For example, at scale 2 a 10-pixel move becomes
        // 20.
        view.getMatrix().mapVectors(deltaVector);

        // Apply calculated offsets to view's translation
        float newX = view.getTranslationX() + deltaVector[0];
        float newY = view.getTranslationY() + deltaVector[1];

        view.setTranslationX(newX);
        view.setTranslationY(newY);
    }

    public void initialize() {
        updateDragSize();
        updateBounds();
        initialized = true;
    }

    /**
     * @param gestureCallback the gestureCallback to set
     */
    void setGestureCallback(GestureCallback gestureCallback) {
        this.gestureCallback = gestureCallback;
    }

    /**
     * Enable/disable rotation for the view
     *
     * @param rotationEnabled boolean value to set view rotation enabled/disabled
     */
    public void setRotationEnabled(boolean rotationEnabled) {
        this.rotationEnabled = rotationEnabled;
    }

    /**
     * Brings the given angle into the [-180, 180] interval
     */
    private float normalizeAngle(float angle) {
        // Wraps only once, so inputs within [-540, 540] land in [-180, 180]. For example, 190
        // becomes -170.
        if (angle > 180) {
            angle -= 360;
        } else if (angle < -180) {
            angle += 360;
        }
        return angle;
    }

    private class TransformInfo {
        float deltaX;
        float deltaY;
        float deltaScale;
        float deltaRotation;
        float pivotX;
        float pivotY;
        float minimumScale;
        float maximumScale;
    }

    interface GestureCallback {
        void onSingleTap();

        void onRotate(float newRotate);

        void onMove(float newX, float newY);

        void onLongPress();

        void onScale(float scaleX);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            if (gestureCallback != null) {
                gestureCallback.onLongPress();
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (gestureCallback != null) gestureCallback.onSingleTap();
            return true;
        }
    }

    private class ScaleGestureListener extends ScaleDetector.ScaleListener {

        private RotationTracker rotationTracker = new RotationTracker();
        private float lastFocusX;
        private float lastFocusY;

        @Override
        public boolean onScale(View view, ScaleDetector detector) {
            TransformInfo transformInfo = new TransformInfo();
            transformInfo.deltaScale = scaleEnabled ? detector.getScaleFactor() : 1.0f;
            // Angle between the current span vector and the one stored by the tracker.
            transformInfo.deltaRotation = rotationEnabled ? RotationTracker.getAngle(rotationTracker, detector.getSpanVector()) : 0.0f;
            transformInfo.deltaX = translationEnabled ? detector.getFocusX() - lastFocusX : 0.0f;
            transformInfo.deltaY = translationEnabled ? detector.getFocusY() - lastFocusY : 0.0f;
            // The pivot is the focus recorded in onScaleBegin, and lastFocus is not updated during
            // the gesture.
            transformInfo.pivotX = lastFocusX;
            transformInfo.pivotY = lastFocusY;
            transformInfo.minimumScale = minScale;
            transformInfo.maximumScale = maxScale;

            applyTransform(view, transformInfo);
            return !textPinchZoomable;
        }

        @Override
        public boolean onScaleBegin(View view, ScaleDetector detector) {
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            rotationTracker.set(detector.getSpanVector());
            // Returns textPinchZoomable here but its negation from onScale.
            return textPinchZoomable;
        }
    }


}

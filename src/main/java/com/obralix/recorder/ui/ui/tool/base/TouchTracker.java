package com.obralix.recorder.ui.ui.tool.base;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Follows one touch gesture from its down event: it is moving once it has travelled beyond the
 * touch slop, and long-pressed once it has been held past the long-press timeout without moving.
 */
public class TouchTracker {
    private float downX;
    private float downY;
    private long downTime;
    private boolean moving;
    private boolean longPressed;

    public void track(Context context, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            downX = event.getRawX();
            downY = event.getRawY();
            downTime = event.getEventTime();
            moving = false;
            longPressed = false;
            return;
        }
        if (!moving && !longPressed
                && event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout()) {
            longPressed = true;
        }
        if (!moving && !longPressed) {
            int slop = ViewConfiguration.get(context).getScaledTouchSlop();
            float dx = event.getRawX() - downX;
            float dy = event.getRawY() - downY;
            moving = dx * dx + dy * dy > slop * slop;
        }
    }

    public boolean isLongPressed() {
        return longPressed;
    }

    public boolean isMoving() {
        return moving;
    }
}

/*
 * Touch handling works on the window's WindowManager.LayoutParams. DOWN records the raw screen
 * point and the window position, MOVE moves the window by the raw delta once it passes the touch
 * slop, and UP either reports a click or hands the drop to the WindowContainer and may slide to an
 * edge. The new position reaches the screen only through the container's updateViewLayout. Every
 * new touch cancels the pending fade and the edge animation so they do not fight the finger.
 * Subclasses hook into onDragStarted and onPositionChanged.
 */
package com.obralix.recorder.ui.ui.fab;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import com.obralix.recorder.ui.ui.float_view.WindowContainer;

/**
 * A draggable floating bubble. A tap without movement reports a click; a drag moves the window
 * and tells the container (trash target), and a release may pull the bubble to the nearest side
 * edge. After a few idle seconds the bubble fades to half transparency.
 */
public class FabButtonLayout extends FloatFrameLayout {
    private static final long FADE_DELAY_MS = 3000;
    private static final float FADED_ALPHA = 0.5f;

    public interface OnBubbleRemoveListener {
        void onBubbleRemove(FabButtonLayout bubble);
    }

    public interface OnBubbleClickListener {
        void onBubbleClick(FabButtonLayout bubble);
    }

    private OnBubbleRemoveListener onBubbleRemoveListener;
    private OnBubbleClickListener onBubbleClickListener;
    protected WindowContainer windowContainer;
    private boolean shouldStickToWall;
    /**
     * The system distance a finger must travel before the touch counts as a drag.
     */
    private final int touchSlop;
    /**
     * Raw screen coordinates are used because the window moves under the finger, so coordinates
     * relative to the view would shift as it moves.
     */
    private float downRawX;
    private float downRawY;
    private int downX;
    private int downY;
    private boolean dragging;
    private ValueAnimator stickAnimator;
    /**
     * Posted by scheduleFade and removed on DOWN; runs a 300 ms fade to half alpha.
     */
    private final Runnable fadeRunnable = () -> animate().alpha(FADED_ALPHA).setDuration(300).start();

    public FabButtonLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnBubbleRemoveListener(OnBubbleRemoveListener listener) {
        this.onBubbleRemoveListener = listener;
    }

    public void setOnBubbleClickListener(OnBubbleClickListener listener) {
        this.onBubbleClickListener = listener;
    }

    public void setWindowContainer(WindowContainer windowContainer) {
        this.windowContainer = windowContainer;
    }

    public void setShouldStickToWall(boolean shouldStickToWall) {
        this.shouldStickToWall = shouldStickToWall;
    }

    public void notifyRemoved() {
        // Forwards to the remove listener, if one is set.
        if (onBubbleRemoveListener != null) {
            onBubbleRemoveListener.onBubbleRemove(this);
        }
    }

    /**
     * Shows the bubble fully and fades it again after a few seconds.
     */
    public void scheduleFade() {
        removeCallbacks(fadeRunnable);
        // A fade already running is cancelled too; otherwise it would keep dimming after alpha is
        // set back to 1.
        animate().cancel();
        setAlpha(1f);
        postDelayed(fadeRunnable, FADE_DELAY_MS);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no layout params, the position cannot be read or moved, so default handling is
        // used.
        if (getViewParams() == null) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(fadeRunnable);
                animate().cancel();
                setAlpha(1f);
                if (stickAnimator != null) stickAnimator.cancel();
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = getViewParams().x;
                downY = getViewParams().y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // Still a possible tap while both axes stay under the slop. With slop 8, dx 5 and
                // dy -3 are ignored.
                if (!dragging && Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) return true;
                if (!dragging) {
                    dragging = true;
                    onDragStarted();
                }
                // The position is the start position plus the total delta, not a sum of steps, so
                // truncation to int does not pile up.
                getViewParams().x = downX + (int) dx;
                getViewParams().y = downY + (int) dy;
                if (windowContainer != null) {
                    windowContainer.updateViewLayout(this);
                    // The container is told after the layout update, with the new window position.
                    windowContainer.onBubbleMoved(this, getViewParams().x, getViewParams().y);
                }
                onPositionChanged(getViewParams().x, getViewParams().y);
                return true;
            case MotionEvent.ACTION_UP:
                // Only a touch that never passed the slop counts as a click.
                if (!dragging) {
                    if (onBubbleClickListener != null) onBubbleClickListener.onBubbleClick(this);
                } else if (windowContainer != null) {
                    windowContainer.onBubbleDropped(this);
                    // Dropped on the trash: the bubble is gone.
                    if (windowContainer.containsView(this) && shouldStickToWall) {
                        stickToWall();
                    }
                }
                dragging = false;
                // The fade timer restarts after every release, whether it was a tap or a drop.
                scheduleFade();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled touch gives neither a click nor a drop.
                dragging = false;
                scheduleFade();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Moves the bubble to the left or right screen edge, whichever its centre is nearer to.
     */
    private void stickToWall() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int startX = getViewParams().x;
        // The edge is chosen by which half the bubble's centre is in. With screen 1080 and width
        // 100, x = 400 has centre 450 < 540 and goes to 0, while x = 600 goes to 980.
        int endX = startX + getWidth() / 2 < screenWidth / 2 ? 0 : screenWidth - getWidth();
        stickAnimator = ValueAnimator.ofInt(startX, endX);
        stickAnimator.setDuration(200);
        stickAnimator.setInterpolator(new DecelerateInterpolator());
        stickAnimator.addUpdateListener(animation -> {
            // Skips frames once the bubble has left the container, for example after it was
            // dropped on the trash.
            if (windowContainer == null || !windowContainer.containsView(this)) return;
            getViewParams().x = (int) animation.getAnimatedValue();
            windowContainer.updateViewLayout(this);
            onPositionChanged(getViewParams().x, getViewParams().y);
        });
        stickAnimator.start();
    }

    /**
     * Called once when a touch turns into a drag.
     */
    protected void onDragStarted() {
    }

    /**
     * Called with the window position after every move.
     */
    protected void onPositionChanged(int x, int y) {
    }
}

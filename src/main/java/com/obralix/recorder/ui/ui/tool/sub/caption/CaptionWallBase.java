/*
 * Holds a list of caption items on one custom View and turns touches on that view into move, scale
 * and tap events. Items are drawn in list order, so later items appear on top, and taps are
 * hit-tested from the end of the list down. A single focused item carries corner handles drawn by
 * ItemHandles. Dragging inside the item moves it and dragging the bottom-right handle scales it,
 * while taps on the corner handles or on other items go to the listener and are not acted on here.
 * Subclasses decide how an item is removed and whether items that leave the surface are pulled
 * back.
 */
package com.obralix.recorder.ui.ui.tool.sub.caption;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.LinkedList;
import java.util.List;

public abstract class CaptionWallBase<T extends CaptionItem> {
    protected CaptionWallSurface surface;
    protected List<T> items;
    /**
     * The item the handles attach to, or null when there is none. This class changes it only
     * through setFocused, so the listener and the handles stay in step with it.
     */
    protected T focused;
    protected CaptionWallListener<T> listener;

    public CaptionWallBase(Context context){
        surface = new CaptionWallSurface(context);
        items = new LinkedList<>();
    }
    public void addItem(T item) {
        items.add(item);
        // Adding an item turns the top-right handle back on, even if it was hidden before.
        setHandlesVisible(true);
        refresh();
    }

    public void removeItemById(long id) {
        T item = findItem(id);
        if(item != null){
            removeItem(item);
        }
    }

    public abstract boolean isClamped();

    public abstract void removeItem(T item);

    public void setHandlesVisible(boolean value){
        // Only the top-right handle is toggled here. The other corner handles are not affected.
        surface.handles.setTopRightEnabled(value);
        refresh();
    }

    public View getView() {
        return surface;
    }

    public int getSurfaceWidth() {
        return surface.getWidth();
    }

    public void refresh() {
        surface.invalidate();
    }

    public void clearItems(){
        items.clear();
        setFocused(null);
        refresh();
    }

    public void setFocused(T item){
        // The listener receives the previous focus and the new one before the field changes.
        // Handles are retargeted afterwards so they follow the new item, or hide when it is null.
        if(listener!=null){
            listener.onItemChanged(focused,item);
        }
        focused = item;
        surface.updateHandles();
    }

    public T findItem(long id){
        for (T item : items) {
            if(item.getItemId()==id){
                return item;
            }
        }
        return null;
    }

    public int getSurfaceHeight() {
        return surface.getHeight();
    }

    public void setItemVisible(long id, boolean value) {
        T item = findItem(id);
        if (item != null) {
            item.setVisible(value);
            refresh();
        }
    }

    public void setItemsVisible(boolean value) {
        for (T item : items) {
            if (item != null) {
                item.setVisible(value);
            }
        }
        refresh();
    }

    /**
     * Each loads a corner handle's icon and its pressed icon; the bottom-right handle scales.
     */
    public void setBottomRightIcons(int resId,int pressedResId){
        surface.setBottomRightIcons(resId, pressedResId);
    }

    public void setTopLeftIcons(int resId,int pressedResId){
        surface.setTopLeftIcons(resId, pressedResId);
    }

    public void setTopRightIcons(int resId,int pressedResId){
        surface.setTopRightIcons(resId, pressedResId);
    }

    public void setListener(CaptionWallListener<T> listener) {
        this.listener = listener;
    }

    public void setFocusTouchEnabled(boolean value) {
        surface.setFocusHandleTouchEvent(value);
    }

    public enum HandleType{
        None,
        FOCUSED_ITEM,
        SCALE_HANDLE,
        LEFT_TOP_HANDLE,
        RIGHT_TOP_HANDLE
    }

    public interface CaptionWallListener<T> {
        public void onActionMove(T item, CaptionWallBase.HandleType type);

        public void onActionUp(T item, CaptionWallBase.HandleType type);

        public void onItemChanged(T hovered, T selected);
    }

    public class CaptionWallSurface extends View {
        /**
         * Minimum distance in pixels from the down point before a drag moves or scales anything,
         * so a tap with slight finger jitter still counts as a tap.
         */
        private final int touchSlop;
        /**
         * What the current gesture grabbed. It is chosen on ACTION_DOWN and reset to None on
         * release, and moved records whether the gesture passed the slop.
         */
        HandleType handle = HandleType.None;
        boolean moved;
        float lastX;
        float lastY;
        float downX;
        float downY;
        private final ItemHandles handles;
        private boolean focusTouchEnabled;

        public CaptionWallSurface(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            handles = new ItemHandles();
        }

        public void setTopRightIcons(int resId,int pressedResId) {
            handles.loadTopRightIcons(resId, pressedResId);
        }

        /**
         * Assumes a focus exists. It is reached only while handle is FOCUSED_ITEM, and onPress
         * sets that only when an item is focused.
         */
        private void moveFocused(float dx, float dy) {
            focused.setCenterX(focused.getCenterX() + dx);
            focused.setCenterY(focused.getCenterY() + dy);
            refresh();
        }

        public void setBottomRightIcons(int resId, int pressedResId) {
            handles.loadBottomRightIcons(resId,pressedResId);
        }

        /**
         * The scale is the ratio of the touch point's distance from the center to the
         * half-diagonal, so the bottom-right corner follows the finger while the center stays put.
         * Example: a 200x100 item has a half-diagonal of about 111.8, so a touch about 223.6 from
         * the center doubles width, height and padding.
         */
        private void scaleFocused(float toX, float toY) {
            float centerX = focused.centerX;
            float centerY = focused.centerY;
            float cornerX = centerX + focused.getWidth() / 2;
            float cornerY = centerY + focused.getHeight() / 2;
            float originalLength = (float) Math.sqrt(Math.pow(centerX - cornerX, 2) + Math.pow(centerY - cornerY, 2));
            float newLength = (float) Math.sqrt(Math.pow(centerX - toX, 2) + Math.pow(centerY - toY, 2));
            float scale = newLength / originalLength;
            focused.scaleAll(scale);
            refresh();
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawColor(Color.TRANSPARENT);
            for (T item : items) {
                if (item.isVisible()) {
                    if (isClamped()) {
                        // bring items that left the surface back to its center
                        RectF bounds = item.getRotatedBounds();
                        int width = getSurfaceWidth();
                        int height = getSurfaceHeight();
                        // An item is off the surface horizontally once its rotated right edge is
                        // at or left of minus its padding, or its left edge is at or past the
                        // width. Only that axis is recentred, width / 2 is integer division, and
                        // the new center is written into the item, so it persists after drawing.
                        if (bounds.right <= -item.getPadding() || bounds.left >= width) {
                            item.setCenterX(width / 2);
                        }
                        if (bounds.bottom <= -item.getPadding() || bounds.top >= height) {
                            item.setCenterY(height / 2);
                        }
                    }
                    item.draw(canvas);
                }
            }
            handles.drawHandles(canvas);
        }

        /**
         * Items keep their relative position and size when the surface resizes. Width follows the
         * horizontal ratio and height the vertical one, so the aspect ratio can change. Items added
         * before the first layout (old size 0) are left as they are.
         */
        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (oldw == 0 || oldh == 0) {
                return;
            }
            // Example: going from 1080x1920 to 540x1920 halves each center x and width, while
            // center y and height stay the same. Padding is not scaled.
            for (T item : items) {
                item.scaleCenterX((w * 1.0f) / oldw);
                item.scaleCenterY((h * 1.0f) / oldh);
                item.scaleWidth((w * 1.0f) / oldw);
                item.scaleHeight((h * 1.0f) / oldh);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning false here means the view does not take the gesture, so the framework does
            // not send it the gesture's later events.
            if(!focusTouchEnabled&&!handles.isShowingHandles()){
                return false;
            }
            float x = event.getX();
            float y = event.getY();
            // Points off the left or top edge become 10, and points past width-10 or height-10 are
            // capped there, so a drag cannot carry an item fully outside the view.
            if (x < 0) {
                x = 10;
            }
            if (x > getWidth() - 10) {
                x = getWidth() - 10;
            }
            if (y < 0) {
                y = 10;
            }
            if (y > getHeight() - 10) {
                y = getHeight() - 10;
            }
            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE: {
                    onRelease(x, y);
                    break;
                }
                // With no focus, handle stays None, so the release that follows runs the hit test
                // on the items.
                case MotionEvent.ACTION_DOWN: {
                    downX = x;
                    downY = y;
                    if (focused != null) {
                        onPress(x, y);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    onDrag(x, y);
                    break;
                }
            }
            // These are updated on every event, including moves that stay inside the slop, and
            // moveFocused uses the difference from them.
            lastX = x;
            lastY = y;
            return true;
        }

        public void setFocusHandleTouchEvent(boolean value) {
            this.focusTouchEnabled = value;
        }

        public void setShowHandle(boolean value) {
            handles.setShowHandles(value);
        }

        private void onDrag(float x, float y) {
            // Movement inside the slop is dropped, because lastX has already advanced. Example:
            // with a slop of 8, down at x 100, a move to 104 is ignored and a move to 110 then
            // moves the item by 6, not 10.
            if (handle != HandleType.None && (Math.abs(x - downX) >= touchSlop || Math.abs(y - downY) >= touchSlop)) {
                moved = true;
                switch (handle) {
                    case FOCUSED_ITEM: {
                        moveFocused(x - lastX, y - lastY);
                        break;
                    }
                    case SCALE_HANDLE: {
                        scaleFocused(x, y);
                        break;
                    }
                }
            }
        }

        /**
         * Decides what a finished gesture means. A grab of the focused item that never passed the
         * slop is reported as onActionMove, the tap signal. A real drag, or any scale, ends with
         * onActionUp.
         */
        private void onRelease(float x, float y) {
            switch (handle) {
                case FOCUSED_ITEM: {
                    if (!moved && listener != null) {
                        listener.onActionMove(focused,HandleType.FOCUSED_ITEM);
                    } else if (listener != null) {
                        listener.onActionUp(focused, HandleType.FOCUSED_ITEM);
                    }
                    break;
                }
                case SCALE_HANDLE: {
                    if (listener != null) {
                        listener.onActionUp(focused,HandleType.SCALE_HANDLE);
                    }
                    break;
                }
                // A tap on the top-left or top-right handle reports that handle and breaks out. If
                // the handle was dragged past the slop, or there is no listener, control falls
                // through into the next case and finally into the hit test below.
                case LEFT_TOP_HANDLE: {
                    if (!moved && listener != null) {
                        listener.onActionMove(focused,HandleType.LEFT_TOP_HANDLE);
                        break;
                    }
                }
                case RIGHT_TOP_HANDLE: {
                    if (!moved && listener != null) {
                        listener.onActionMove(focused,HandleType.RIGHT_TOP_HANDLE);
                        break;
                    }
                }
                case None: {
                    // hit-test from the topmost item down
                    int i = items.size() - 1;
                    for (; i >= 0; i--) {
                        T item = items.get(i);
                        if(!item.isVisible()){
                            continue;
                        }
                        // The focused item is skipped. Only the topmost other visible item under
                        // the point is reported.
                        if (focused != item) {
                            if (item.contains(x, y)) {
                                if (listener != null) {
                                    listener.onActionMove(item,HandleType.FOCUSED_ITEM);
                                }
                                break;
                            }
                        }
                    }
                    // no item under the point: the listener is told to clear the selection
                    if (i < 0&&listener!=null) {
                        listener.onActionMove(null,HandleType.None);
                    }
                    break;
                }
            }
            // Resetting the gesture state and the pressed icons here lets the next ACTION_DOWN
            // start clean, since onPress does not reset handle itself.
            moved = false;
            handle = HandleType.None;
            handles.setBottomRightPressed(false);
            handles.setTopRightPressed(false);
            handles.setTopLeftPressed(false);
            refresh();
        }

        public void setTopLeftIcons(int resId,int pressedResId) {
            handles.loadTopLeftIcons(resId,pressedResId);
        }

        private void onPress(float x, float y) {
            // Handle rectangles are tested before the item body, in the order bottom-right,
            // top-left, top-right, so a handle that overlaps the item wins. A press outside all of
            // them leaves handle as None.
            if (handles.getBottomRightRect().contains(x, y)) {
                handle = HandleType.SCALE_HANDLE;
                handles.setBottomRightPressed(true);
                refresh();
            } else if (handles.getTopLeftRect().contains(x, y)) {
                handle = HandleType.LEFT_TOP_HANDLE;
                handles.setTopLeftPressed(true);
                refresh();
            } else if (handles.getTopRightRect().contains(x, y)) {
                handle = HandleType.RIGHT_TOP_HANDLE;
                handles.setTopRightPressed(true);
                refresh();
            } else if (focused.contains(x, y)) {
                handle = HandleType.FOCUSED_ITEM;
            }
        }

        public void updateHandles() {
            handles.setTarget(focused);
            invalidate();
        }
    }
}

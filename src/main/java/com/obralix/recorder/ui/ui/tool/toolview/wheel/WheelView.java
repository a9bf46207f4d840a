/*
 * Shows a vertical picker of adapter items with the current one centered, turned by touch. A drag
 * adds up a pixel offset in scrollOffset that onDraw splits into whole items and a remainder to
 * place the rows. Release rounds the offset to whole items, moves currentItem, resets the offset
 * and then notifies. normalize keeps indices in range, wrapping them when cyclic and clamping them
 * otherwise.
 */
package com.obralix.recorder.ui.ui.tool.toolview.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obralix.recorder.ui.ui.tool.base.WheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel: the items of its adapter in a column, the current one in the middle.
 * Dragging turns it; on release it settles on the nearest item and tells the changing listeners
 * the old and new item index. setCurrentItem does not notify.
 */
public class WheelView extends View {
    /**
     * Measured height is three item heights; onDraw also paints one extra row beyond each edge.
     */
    private static final int VISIBLE_ITEMS = 3;

    private WheelAdapter adapter;
    private int currentItem;
    private boolean cyclic;
    private boolean scrollEnable = true;
    /**
     * Sizes are in pixels; the select size and color go to the row nearest the middle.
     */
    private int normalTextSize = 36;
    private int selectTextSize = 42;
    private int normalColor = Color.DKGRAY;
    private int selectColor = Color.BLACK;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<OnWheelValueChangedListener> changingListeners = new ArrayList<>();
    private final List<WheelScrollListener> scrollingListeners = new ArrayList<>();
    private float lastY;
    /**
     * Drag offset in pixels from the current item; positive when dragged down.
     */
    private float scrollOffset;
    /**
     * Item current when the finger went down; release notifies only if the settled item differs
     * from it.
     */
    private int scrollStartItem;
    /**
     * Set only by ACTION_DOWN, so an up or cancel without a preceding down neither settles nor
     * notifies.
     */
    private boolean scrolling;

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addChangingListener(OnWheelValueChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(WheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void setTextNormalTextSize(int size) {
        normalTextSize = size;
        invalidate();
    }

    public void setTextSelectTextSize(int size) {
        selectTextSize = size;
        invalidate();
    }

    public void setTextNormalColor(int color) {
        normalColor = color;
        invalidate();
    }

    public void setTextSelectColor(int color) {
        selectColor = color;
        invalidate();
    }

    public void setViewAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        scrollOffset = 0;
        requestLayout();
        invalidate();
    }

    public WheelAdapter getViewAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        currentItem = normalize(index);
        scrollOffset = 0;
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setScrollEnable(boolean scrollEnable) {
        this.scrollEnable = scrollEnable;
    }

    private int count() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int normalize(int index) {
        int count = count();
        if (count == 0) return 0;
        if (cyclic) {
            // With 10 items, -3 wraps to 7 and 23 to 3; Java's % keeps the dividend's sign, hence
            // the correction.
            index %= count;
            return index < 0 ? index + count : index;
        }
        return Math.max(0, Math.min(count - 1, index));
    }

    private int itemHeight() {
        if (adapter != null && adapter.getItemHeight() > 0) return adapter.getItemHeight();
        // At least 1, so the divisions by item height in onDraw and onTouchEvent never divide by
        // zero.
        return Math.max(1, selectTextSize * 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the wanted size unless the parent's spec is exact or smaller.
        int width = adapter != null && adapter.getItemWidth() > 0 ? adapter.getItemWidth() : selectTextSize * 3;
        int height = itemHeight() * VISIBLE_ITEMS;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = count();
        if (count == 0) return;
        int itemHeight = itemHeight();
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(adapter.getTypeface());
        // itemHeight 84 and scrollOffset 200 give shift 2 and rest 32: rows show items
        // currentItem-2+i, each lowered 32 px, so dragging down brings earlier items to the
        // middle. The cast truncates toward zero, so rest keeps the offset's sign.
        int shift = (int) (scrollOffset / itemHeight);
        float rest = scrollOffset - shift * itemHeight;
        // Two rows each side, so rows sliding in at the edges are drawn before they are fully
        // visible.
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem - shift + i;
            if (cyclic) {
                index = normalize(index);
            } else if (index < 0 || index >= count) {
                continue;
            }
            CharSequence text = adapter.getItemText(index);
            if (text == null) continue;
            float y = centerY + i * itemHeight + rest;
            // The row within half an item of the center gets the select size and color; crossing a
            // midpoint mid-drag hands this to the next row.
            boolean selected = Math.abs(y - centerY) < itemHeight / 2f;
            paint.setTextSize(selected ? selectTextSize : normalTextSize);
            paint.setColor(selected ? selectColor : normalColor);
            float baseline = y - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(text, 0, text.length(), centerX, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the gesture go to other views.
        if (!scrollEnable || count() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                lastY = event.getY();
                scrollStartItem = currentItem;
                scrollOffset = 0;
                scrolling = true;
                for (WheelScrollListener listener : scrollingListeners) {
                    listener.onScrollingStarted(this);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollOffset += event.getY() - lastY;
                lastY = event.getY();
                if (!cyclic) {
                    // the first item may come down to the middle, the last one up to it
                    float maxDown = currentItem * itemHeight();
                    float maxUp = (count() - 1 - currentItem) * itemHeight();
                    scrollOffset = Math.max(-maxUp, Math.min(maxDown, scrollOffset));
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrolling) {
                    scrolling = false;
                    // 200 / 84 rounds to 2, so the wheel settles two items earlier; non-cyclic
                    // wheels are already bounded by the clamp in ACTION_MOVE.
                    int steps = Math.round(scrollOffset / itemHeight());
                    int newItem = normalize(currentItem - steps);
                    currentItem = newItem;
                    scrollOffset = 0;
                    invalidate();
                    if (newItem != scrollStartItem) {
                        // Iterates a copy so a listener may add listeners during the callback.
                        for (OnWheelValueChangedListener listener : new ArrayList<>(changingListeners)) {
                            listener.onChanged(this, scrollStartItem, newItem);
                        }
                    }
                    // Called after every settled drag, whether or not the item changed.
                    for (WheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingFinished(this);
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}

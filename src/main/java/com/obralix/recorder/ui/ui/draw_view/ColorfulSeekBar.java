/*
 * A touch's x is mapped linearly to a size between MIN_SIZE and MAX_SIZE along a track. The track
 * is inset by half the largest diameter at each end so the biggest dot still fits at either end.
 * onDraw uses the inverse mapping to place the thumb. setSize and setColor change the look from
 * code without calling the listener; only touches report a new size.
 */
package com.obralix.recorder.ui.ui.draw_view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal brush-size slider (MIN_SIZE..MAX_SIZE px). The thumb is a dot in the brush colour
 * whose diameter shows the size. Dragging reports the size to the listener.
 */
public class ColorfulSeekBar extends View {
    public static final float MIN_SIZE = 1f;
    public static final float MAX_SIZE = 50f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float size = 5f;
    private OnSeekBarChangeListener onSeekBarChangeListener;

    public interface OnSeekBarChangeListener {
        void onSizeChanged(ColorfulSeekBar seekBar, float size);
    }

    public ColorfulSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.GRAY);
        trackPaint.setStrokeWidth(2 * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.DKGRAY);
        outlinePaint.setStrokeWidth(density);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener) {
        this.onSeekBarChangeListener = onSeekBarChangeListener;
    }

    public void setColor(int color) {
        thumbPaint.setColor(color);
        invalidate();
    }

    public void setSize(float size) {
        // Clamped so the thumb always lands on the track. The listener is not told.
        this.size = Math.max(MIN_SIZE, Math.min(MAX_SIZE, size));
        invalidate();
    }

    private float trackStart() {
        // Inset by MAX_SIZE / 2 = 25 px, so a 50 px dot centred at the end stays inside the
        // padding.
        return getPaddingLeft() + MAX_SIZE / 2;
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - MAX_SIZE / 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Tall enough for the largest dot plus padding; resolveSize lets the parent's measure spec
        // override this.
        int height = (int) (MAX_SIZE + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The vertical centre of the padded area, shared by the track and the thumb.
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float start = trackStart();
        float end = trackEnd();
        canvas.drawLine(start, cy, end, cy, trackPaint);
        // For example, with width 300 and no padding, start = 25 and end = 275. Size 5 gives 25 +
        // 4 / 49 * 250 ≈ 45.4.
        float cx = start + (size - MIN_SIZE) / (MAX_SIZE - MIN_SIZE) * (end - start);
        canvas.drawCircle(cx, cy, size / 2, thumbPaint);
        // The outline has the same radius as the fill and is drawn after it, so it sits on top.
        canvas.drawCircle(cx, cy, size / 2, outlinePaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float start = trackStart();
        float end = trackEnd();
        // With no room between the inset ends, the division below would break, so the touch is
        // refused.
        if (end <= start) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops scrolling parents from taking over the drag. With no break, DOWN falls
                // through, so a press alone also sets the size.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // For example, x = 150 on the 25..275 track gives 125 / 250 = 0.5, so the size is
                // 1 + 0.5 * 49 = 25.5.
                float fraction = Math.max(0f, Math.min(1f, (event.getX() - start) / (end - start)));
                float newSize = MIN_SIZE + fraction * (MAX_SIZE - MIN_SIZE);
                // The listener is called only when the size actually changes.
                if (newSize != size) {
                    size = newSize;
                    invalidate();
                    if (onSeekBarChangeListener != null) onSeekBarChangeListener.onSizeChanged(this, size);
                }
                return true;
            default:
                // All other actions are consumed without changing the size.
                return true;
        }
    }
}

/*
 * Draws a ring progress indicator: a gray full-circle track, a white arc over it from the top
 * whose sweep is the progress share of max, and that whole percent as centered text. setProgress
 * clamps into 0..max and both setters invalidate, so onDraw recomputes geometry and percent from
 * the fields on every pass.
 */
package com.obralix.recorder.ui.ui.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * A ring that fills clockwise from the top as the progress rises towards the maximum, with the
 * percentage written in its middle.
 */
public class CircleProgressView extends View {
    private int max = 100;
    private int progress;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by each onDraw so drawing allocates no rectangle.
     */
    private final RectF oval = new RectF();

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(4 * density);
        trackPaint.setColor(Color.GRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(4 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * density);
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(max, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke straddles the oval's edge, so insetting by half its width keeps it inside the
        // view; a 200x100 view at density 2 gives stroke 8, inset 4, size 100 and an oval from
        // (54,4) to (146,96).
        float inset = progressPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + inset;
        float top = (getHeight() - size) / 2 + inset;
        oval.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
        canvas.drawOval(oval, trackPaint);
        // Truncated integer percent: progress 37 of max 200 gives 18, swept as 64.8 degrees from
        // -90, which is twelve o'clock.
        int percent = max > 0 ? progress * 100 / max : 0;
        canvas.drawArc(oval, -90, 360f * percent / 100, false, progressPaint);
        // ascent is negative and descent positive, so subtracting half their sum centers the
        // glyphs on the oval's center.
        float baseline = oval.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(String.format(Locale.US, "%d%%", percent), oval.centerX(), baseline, textPaint);
    }
}

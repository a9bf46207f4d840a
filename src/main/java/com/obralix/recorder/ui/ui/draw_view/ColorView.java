/*
 * Turns a touch on the padded strip into a position from 0 to 1. colorAt then blends the two
 * neighbouring stops of COLORS at that position, and the result goes to the listener. onDraw
 * paints the gradient and a marker line at the stored position. stripRect and the shader are set
 * only in onSizeChanged, so until the first layout the rect is empty and touches are refused.
 * Orientation is worked out again from the current width and height on every call, so the same
 * view works as a row or a column.
 */
package com.obralix.recorder.ui.ui.draw_view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour strip (black, the hue circle, white) along the view's longer side. Touching it picks the
 * colour under the finger: onColorChanging while the finger moves, onColorPicked when it lifts.
 */
public class ColorView extends View {
    /**
     * The nine stops are spaced evenly: null positions are passed to LinearGradient, and colorAt
     * matches this by splitting the strip into COLORS.length - 1 = 8 equal segments. Red appears
     * twice so the hue circle closes.
     */
    private static final int[] COLORS = {
            Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED, Color.WHITE
    };

    /**
     * Holds the gradient shader built in onSizeChanged, so drawing only has to fill the rect.
     */
    private final Paint stripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The padded area, in view coordinates, shared by drawing and touch mapping.
     */
    private final RectF stripRect = new RectF();
    private OnColorPickListener onColorPickListener;
    /** Picked position along the strip, 0..1; negative while nothing is picked. */
    private float position = -1f;

    /**
     * onColorChanging is sent for DOWN and MOVE, onColorPicked only for UP; CANCEL moves the
     * marker but reports nothing.
     */
    public interface OnColorPickListener {
        void onColorChanging(int color);

        void onColorPicked(int color);
    }

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setColor(Color.WHITE);
        // The marker line is 2dp wide, converted to pixels with the display density.
        markerPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setOnColorPickListener(OnColorPickListener onColorPickListener) {
        this.onColorPickListener = onColorPickListener;
    }

    private boolean isHorizontal() {
        // A square view counts as horizontal.
        return getWidth() >= getHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        stripRect.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        if (isHorizontal()) {
            // The gradient varies along x only, so every row of the strip is the same. CLAMP
            // repeats the end colours beyond the rect.
            stripPaint.setShader(new LinearGradient(stripRect.left, 0, stripRect.right, 0, COLORS, null, Shader.TileMode.CLAMP));
        } else {
            stripPaint.setShader(new LinearGradient(0, stripRect.top, 0, stripRect.bottom, COLORS, null, Shader.TileMode.CLAMP));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(stripRect, stripPaint);
        // A negative position means nothing has been picked yet, so no marker is drawn.
        if (position >= 0) {
            if (isHorizontal()) {
                float x = stripRect.left + position * stripRect.width();
                canvas.drawLine(x, stripRect.top, x, stripRect.bottom, markerPaint);
            } else {
                float y = stripRect.top + position * stripRect.height();
                canvas.drawLine(stripRect.left, y, stripRect.right, y, markerPaint);
            }
        }
    }

    /**
     * The strip's colour at a position 0..1, as the gradient draws it.
     */
    static int colorAt(float position) {
        // Clamps the position, then scales it to 0..8. For example, position 0.3 gives p = 2.4.
        float p = Math.max(0f, Math.min(1f, position)) * (COLORS.length - 1);
        // The cap keeps i + 1 inside the array at position 1: p = 8 gives i = 7 and f = 1, which
        // is pure WHITE.
        int i = Math.min((int) p, COLORS.length - 2);
        // With p = 2.4, i = 2 (YELLOW) and f = 0.4 towards GREEN. Red then becomes 255 - 255 * 0.4
        // = 153, so the result is rgb(153, 255, 0).
        float f = p - i;
        int from = COLORS[i];
        int to = COLORS[i + 1];
        // Color.rgb returns an opaque colour.
        return Color.rgb(
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * f),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * f),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float length = isHorizontal() ? stripRect.width() : stripRect.height();
        // The length is zero or less before layout, or when padding fills the view. Returning
        // false leaves the touch unconsumed.
        if (length <= 0) return false;
        float offset = isHorizontal() ? event.getX() - stripRect.left : event.getY() - stripRect.top;
        // Clamped, so a finger past either end picks that end's colour.
        position = Math.max(0f, Math.min(1f, offset / length));
        int color = colorAt(position);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (onColorPickListener != null) onColorPickListener.onColorChanging(color);
                break;
            case MotionEvent.ACTION_UP:
                if (onColorPickListener != null) onColorPickListener.onColorPicked(color);
                break;
            default:
                break;
        }
        // Redraws so the marker follows every touch event.
        invalidate();
        return true;
    }
}

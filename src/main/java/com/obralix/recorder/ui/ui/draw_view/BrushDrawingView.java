package com.obralix.recorder.ui.ui.draw_view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Transparent surface for drawing on the screen with a finger. Each stroke keeps its own path and
 * paint, so undo() removes the last one. In eraser mode strokes clear what is under them.
 */
public class BrushDrawingView extends View {
    private static final float TOUCH_TOLERANCE = 4;

    private final List<Stroke> strokes = new ArrayList<>();
    private Path path;
    private Paint paint;
    private float brushSize = 5f;
    private int brushColor = Color.WHITE;
    private boolean drawingMode = true;
    private boolean eraserMode;
    private float lastX, lastY;

    private static class Stroke {
        final Path path;
        final Paint paint;

        Stroke(Path path, Paint paint) {
            this.path = path;
            this.paint = paint;
        }
    }

    public BrushDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // CLEAR needs an offscreen layer; on the window itself it would paint black.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        paint = newPaint();
    }

    private Paint newPaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setDither(true);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(brushSize);
        if (eraserMode) {
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            p.setColor(brushColor);
        }
        return p;
    }

    public void setBrushSize(float size) {
        brushSize = size;
        paint = newPaint();
    }

    public float getBrushSize() {
        return brushSize;
    }

    public void setBrushColor(int color) {
        brushColor = color;
        paint = newPaint();
    }

    public int getBrushColor() {
        return brushColor;
    }

    /**
     * On: draws with the brush colour and size (leaving eraser mode). Off: touches pass through.
     */
    public void setBrushDrawingMode(boolean brushDrawingMode) {
        drawingMode = brushDrawingMode;
        if (brushDrawingMode) {
            eraserMode = false;
            paint = newPaint();
        }
    }

    /**
     * Next strokes erase earlier ones.
     */
    public void eraser() {
        drawingMode = true;
        eraserMode = true;
        paint = newPaint();
    }

    /**
     * Removes the last stroke. Returns false when there was none.
     */
    public boolean undo() {
        if (strokes.isEmpty()) return false;
        strokes.remove(strokes.size() - 1);
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
        if (path != null) {
            canvas.drawPath(path, paint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!drawingMode) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path = new Path();
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (path == null) break;
                if (Math.abs(x - lastX) >= TOUCH_TOLERANCE || Math.abs(y - lastY) >= TOUCH_TOLERANCE) {
                    path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (path == null) break;
                path.lineTo(x, y);
                strokes.add(new Stroke(path, paint));
                path = null;
                // The finished stroke keeps this paint; later changes use a new one.
                paint = newPaint();
                break;
            case MotionEvent.ACTION_CANCEL:
                path = null;
                break;
            default:
                return true;
        }
        invalidate();
        return true;
    }
}

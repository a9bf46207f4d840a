/*
 * Lets the user paint freehand strokes over a bitmap and export the result. A source bitmap is set
 * first; on the first draw or ended stroke it is scaled to the view size and copied into
 * drawingBitmap, and ended strokes are drawn into that copy through drawingCanvas. onDraw layers
 * the source, drawingBitmap and the live path. Touch events build the live path only while drawing
 * is enabled, and ACTION_UP commits it. Changing size or colour, or re-enabling, drops the
 * unfinished path, and getBitmap reads the rendered view back and rescales it to the source's
 * size.
 */
package com.obralix.photoeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.blankj.utilcode.util.LogUtils;

@SuppressWarnings({"unused", "WeakerAccess"})
public class BrushDrawingView2 extends View {
    // Gates onTouchEvent; set by setBrushDrawingEnable and switched on by setBrushSize.
    private boolean drawingEnabled;
    private int opacity = DEFAULT_OPACITY;
    private int brushSize = DEFAULT_BRUSH_SIZE;
    private Paint paint;
    private Path path;
    protected Bitmap drawingBitmap, sourceBitmap;
    public static int DEFAULT_BRUSH_SIZE = 5;
    public static int DEFAULT_OPACITY = 255;
    // Wraps drawingBitmap for committing ended strokes; resetPath nulls it and
    // prepareDrawingCanvas rebuilds it lazily.
    private Canvas drawingCanvas;
    // Told at each ACTION_DOWN, before the stroke's first point is added; may be null.
    OnStartDrawListener startDrawListener;

    public BrushDrawingView2(Context context) {
        this(context, null);
        initPaint();
    }

    public BrushDrawingView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void drawBrushStrokes(Canvas canvas) {
        // Nothing is drawn until setSourceBitmap has been called.
        if (sourceBitmap == null) return;
        prepareDrawingCanvas();

        Matrix matrix = new Matrix();
        // Identity matrix: the scaled source is drawn from the top-left corner, under the strokes.
        canvas.drawBitmap(sourceBitmap, matrix, null);

        // Ended strokes are written into drawingBitmap once (ACTION_UP), so they outlive a path
        // reset and keep their opacity. The path holds the stroke still being drawn.
        canvas.drawBitmap(drawingBitmap, 0, 0, null);
        canvas.drawPath(path, paint);
    }

    private void prepareDrawingCanvas() {
        if (drawingBitmap == null) {
            // On the first draw or ended stroke, the source is replaced by a copy scaled to the
            // current view size, e.g. 4000x3000 into 1080x810. drawingBitmap is the mutable copy
            // that strokes build up on.
            sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, getWidth(), getHeight(), true);
            drawingBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
        }

        if (drawingCanvas == null) {
            drawingCanvas = new Canvas(drawingBitmap);
        }
    }

    private void resetDrawing() {
        resetPath();
        // A new Path object after the reset, so the next stroke starts on an empty path.
        path = new Path();
    }

    void resetPath() {
        path.reset();

        // A fresh canvas wraps drawingBitmap when it is next drawn on, and earlier strokes stay in
        // the bitmap.
        drawingCanvas = null;
    }

    private void initPaint() {
        paint = new Paint();
        path = new Path();

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(brushSize);
        paint.setAlpha(opacity);
        paint.setColor(Color.BLACK);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        // Hidden until setBrushDrawingEnable(true) makes it visible.
        setVisibility(GONE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // onTouchEvent runs again only when the superclass reports the event unhandled, and since
        // onTouchEvent always returns true, the result is then true.
        return super.dispatchTouchEvent(event) || onTouchEvent(event);
    }


    public Bitmap getBitmap() {
        if (sourceBitmap == null) return null;

        // The drawing cache renders the whole view, including the source, committed strokes and
        // live path, into one bitmap.
        setDrawingCacheEnabled(true);
        Bitmap cacheBitmap = getDrawingCache();

        Rect imageRect = getImageRect();
        // Cuts out the area inside the padding, as given by getImageRect.
        Bitmap contentBitmap = Bitmap.createBitmap(cacheBitmap, imageRect.left, imageRect.top,
                imageRect.width(), imageRect.height());

        Matrix matrix = new Matrix();
        // Scales the cut-out back to sourceBitmap's size. Example: a 1080x810 view with 20px
        // padding on every side gives 1040x770; with a 1080x810 scaled source, scaleX = 1080/1040
        // ≈ 1.04.
        float scaleX = (float) sourceBitmap.getWidth() / contentBitmap.getWidth();
        float scaleY = (float) sourceBitmap.getHeight() / contentBitmap.getHeight();
        matrix.postScale(scaleX, scaleY);

        Bitmap result = Bitmap.createBitmap(contentBitmap,
                0, 0, contentBitmap.getWidth(), contentBitmap.getHeight(), matrix, true);
        setDrawingCacheEnabled(false);
        // contentBitmap is recycled only after result has been built from it.
        contentBitmap.recycle();
        return result;
    }

    protected Rect getImageRect() {
        int w = this.getWidth();
        int h = this.getHeight();
        int left_padding = this.getPaddingLeft();
        int right_padding = this.getPaddingRight();
        int top_padding = this.getPaddingTop();
        int bottom_padding = this.getPaddingBottom();

        return new Rect(left_padding, top_padding, w - right_padding, h - bottom_padding);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBrushStrokes(canvas);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // While drawing is disabled, events are ignored but still reported as handled.
        if (drawingEnabled) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_OUTSIDE:
                    LogUtils.d("ACTION OUTSIDE");
                    break;

                case MotionEvent.ACTION_HOVER_ENTER:
                    LogUtils.d("ACTION HOVER ENTER");
                    break;

                case MotionEvent.ACTION_HOVER_MOVE:
                    LogUtils.d("ACTION HOVER MOVE");
                    break;

                case MotionEvent.ACTION_DOWN:
                    LogUtils.d("ACTION DOWN");

                    if (startDrawListener != null) startDrawListener.onStartDraw();

                    path.moveTo(event.getX(), event.getY());
                    invalidate();
                    break;

                case MotionEvent.ACTION_MOVE:
                    LogUtils.d("ACTION MOVE");

                    path.lineTo(event.getX(), event.getY());
                    invalidate();
                    break;

                case MotionEvent.ACTION_UP:
                    LogUtils.d("ACTION UP");

                    // Marks the brush tool as used once a stroke ends. The stroke is written into
                    // drawingBitmap now, before a new tool, size or colour resets the path.
                    PhotoEditor.toolStates.put(ItemType.BRUSH_DRAWING, true);
                    // Without a source there is no drawingBitmap to commit into, so the path is
                    // kept.
                    if (sourceBitmap != null) {
                        prepareDrawingCanvas();
                        drawingCanvas.drawPath(path, paint);
                        path.reset();
                    }
                    break;

                default:
                    break;
            }
        }

        // Always consuming the event keeps the MOVE and UP events of the gesture coming to this
        // view.
        return true;
    }

    void setBrushDrawingEnable(boolean enable) {
        drawingEnabled = enable;

        // Disabling only stops touch handling; visibility and committed strokes stay as they are.
        if (drawingEnabled) {
            setVisibility(VISIBLE);
            resetDrawing();
        }
    }

    public void setBrushSize(int size) {
        this.brushSize = size;
        if (paint != null)
            paint.setStrokeWidth(this.brushSize);

        // Changing the size also enables drawing and drops any unfinished path.
        setBrushDrawingEnable(true);
    }

    public void setOnStartDrawListener(OnStartDrawListener startDrawListener) {
        this.startDrawListener = startDrawListener;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
        // Applies at once to the live path and to strokes committed afterwards.
        if (paint != null)
            paint.setAlpha(this.opacity);
    }

    public void setBrushColor(int color) {
        // The unfinished path is dropped first so it is not redrawn in the new colour.
        resetDrawing();
        paint.setColor(color);
    }

    public Bitmap setSourceBitmap(Bitmap source) {
        // Stores a mutable copy. Scaling to the view and creating drawingBitmap wait for the first
        // draw or ended stroke.
        sourceBitmap = source.copy(source.getConfig(), true);
        return sourceBitmap;
    }
}

/*
 * Lets the user erase strokes from a copy of a source image so that a background bitmap shows
 * through, and then returns the edited picture. The caller supplies the source and background
 * through the setters and turns drawing on with setMosaicEnable. On the first draw that has both
 * bitmaps, both are scaled to view size and a result bitmap of the same size is created. Each draw
 * repaints the source onto that result, clears it along the accumulated path and layers it over
 * the background. getBitmap crops the rendered view to the area from computeDisplayRect and scales
 * it to the current source bitmap's size.
 */
package com.obralix.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MosaicDrawingView extends View {

    /**
     * Stroke width in pixels, read once by initPaint; changing this field later does not change
     * the paint.
     */
    private int strokeWidth = 15;// 画笔粗细
    private Paint paint;
    private Path path;

    /**
     * Canvas over resultBitmap, created on the first draw that has both bitmaps and reused on
     * every later draw.
     */
    private Canvas mosaicCanvas;

    protected Bitmap sourceBitmap; // 源图
    protected Bitmap backgroundBitmap; // 背景图
    protected Bitmap resultBitmap; // 结果图

    private boolean mosaicEnabled;
    /**
     * Selects the layout in computeDisplayRect: 0 fits to width, 1 fits to height, and any other
     * value fills the padded area.
     */
    protected int alignMode;
    OnStartDrawListener startDrawListener;

    public MosaicDrawingView(Context context) {
        this(context, null);
    }

    public MosaicDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public Bitmap setBackgroundBitmap(Bitmap backgroundBitmap) {
        // Stores a mutable copy; the method returns the argument it was given, not the stored
        // copy.
        this.backgroundBitmap = backgroundBitmap.copy(backgroundBitmap.getConfig(), true);
        return backgroundBitmap;
    }
    public Bitmap setSourceBitmap(Bitmap sourceBitmap) {
        this.sourceBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
        return sourceBitmap;
    }

    /**
     * Returns where a bitmap of this aspect ratio sits inside the padded view. Example, mode 0, a
     * 1080x1920 view without padding and a 1000x500 bitmap: ratio 2.0, displayHeight ceil(1080 /
     * 2) = 540, which is below 1920, so the rect is (0, 690, 1080, 1230), centred vertically.
     */
    protected Rect computeDisplayRect(Bitmap bitmap) {
        int vWidth = getWidth();
        int vHeight = getHeight();
        Rect destRect;
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        float bitmapRatio = (float) bitmap.getWidth() / bitmap.getHeight();
        switch (alignMode) {
            case 0:
                // 保持图片宽高比，优先等比例放大至全部显示(FIT_HORIZONTAL)
                int displayHeight = (int) Math.ceil((vWidth - paddingLeft - paddingRight) / bitmapRatio);
                // When the fitted height fills or exceeds the padded height, the whole padded area
                // is used, so the aspect ratio is not kept.
                if (displayHeight >= vHeight - paddingTop - paddingBottom) {
                    destRect = new Rect(
                            paddingLeft,
                            paddingTop,
                            vWidth - paddingRight,
                            vHeight - paddingBottom);
                } else {
                    // Centring uses the full view height, so top and bottom padding do not shift
                    // it.
                    destRect = new Rect(
                            paddingLeft,
                            (vHeight - displayHeight) / 2,
                            vWidth - paddingRight,
                            (vHeight + displayHeight) / 2);
                }
                break;
            case 1:
                // 保持图片宽高比，优先等比例放大至全部显示(FIT_VERTICAL)
                int displayWidth = (int) Math.ceil((vHeight - paddingTop - paddingBottom) * bitmapRatio);
                // Same test on the other axis: mode 1 with the same 1080x1920 view and ratio 2.0
                // gives displayWidth 3840, so the full padded area is used.
                if (displayWidth >= vWidth - paddingLeft - paddingRight) {
                    destRect = new Rect(
                            paddingLeft,
                            paddingTop,
                            vWidth - paddingRight,
                            vHeight - paddingBottom);
                } else {
                    destRect = new Rect(
                            (vWidth - displayWidth) / 2,
                            paddingTop,
                            (vWidth + displayWidth) / 2,
                            vHeight - paddingBottom);
                }
                break;
            default:
                // 拉伸至填充(FILL)
                destRect = new Rect(
                        paddingLeft,
                        paddingTop,
                        vWidth - paddingRight,
                        vHeight - paddingBottom);
                break;
        }
        return destRect;
    }

    /**
     * 初始化画笔的属性
     */
    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);

        paint.setStrokeWidth(strokeWidth);// 设置笔触的宽度
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // With CLEAR, every stroke erases pixels in the bitmap it is drawn into instead of
        // painting colour.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        path = new Path();
        // The view stays hidden until setMosaicEnable(true) makes it visible.
        setVisibility(GONE);
    }

    public Bitmap getBitmap() {
        if (sourceBitmap == null) {
            return null;
        }

        // The drawing cache holds the view as it is currently rendered, with the background and
        // the erased result together.
        setDrawingCacheEnabled(true);
        Bitmap scaledBitmap;
        Bitmap viewBitmap = getDrawingCache();

        // Get the scale of the content shown in the view and restore the original size of the bitmap
        Rect displayRect = computeDisplayRect(sourceBitmap);
        Bitmap croppedBitmap = Bitmap.createBitmap(viewBitmap, displayRect.left, displayRect.top, displayRect.width(), displayRect.height());

        // Scale the cropped content back to (sourceBitmap.width, sourceBitmap.height)
        float scaleX = (float) sourceBitmap.getWidth() / croppedBitmap.getWidth();
        float scaleY = (float) sourceBitmap.getHeight() / croppedBitmap.getHeight();
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.postScale(scaleX, scaleY);
        scaledBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight(), scaleMatrix, true);
        setDrawingCacheEnabled(false);
        // Only the intermediate crop is recycled; the caller owns the returned bitmap.
        croppedBitmap.recycle();
        return scaledBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawMosaic(canvas);
    }

    private void drawMosaic(Canvas canvas) {
        if (backgroundBitmap != null && sourceBitmap != null) {
            // Scaling both inputs to the view and giving the result the same size lets all three
            // line up at the origin with an identity matrix.
            if (resultBitmap == null) {
                scaleBitmaps();
                resultBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            }

            if (mosaicCanvas == null) mosaicCanvas = new Canvas(resultBitmap);
            Matrix matrix = new Matrix();
            canvas.drawBitmap(backgroundBitmap, matrix, null);
            // The full source is repainted on every frame before the whole path is erased again,
            // so strokes come from the path rather than persisting in the bitmap.
            mosaicCanvas.drawBitmap(sourceBitmap, matrix, null);
            mosaicCanvas.drawPath(path, paint);
            // The background was drawn first, so it shows through the erased pixels of the result.
            canvas.drawBitmap(resultBitmap, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(mosaicEnabled) {
            int action = event.getAction();
            // This compares the unmasked action, so pointer-down and pointer-up events of
            // secondary pointers match no case.
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (startDrawListener != null) startDrawListener.onStartDraw();
                    path.moveTo(event.getX(), event.getY());
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(event.getX(), event.getY());
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    // Records in the shared tool-state map that a mosaic stroke has ended.
                    PhotoEditor.toolStates.put(ItemType.MOSAIACS, true);
                    break;
            }
        }
        // Every event is consumed, even while drawing is disabled.
        return true;
    }

    /**
     * Disabling only stops touch drawing; the view stays visible with its current strokes.
     */
    void setMosaicEnable(boolean enabled) {
        this.mosaicEnabled = enabled;
        if (enabled) {
            setVisibility(View.VISIBLE);
            resetPath();
        }
    }

    /**
     * 重置Path
     */
    private void resetPath() {
        clearPath();
        // clearPath has already scheduled a redraw, and a fresh Path replaces the reset one.
        path = new Path();
    }

   
    /**
     * 缩放原图和背景图到view的宽高
     */
    private void scaleBitmaps() {
        // Replaces the stored bitmaps with view-sized versions, so getBitmap later scales its crop
        // to the view size.
        sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, getWidth(), getHeight(), true);
        backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, getWidth(), getHeight(), true);
    }

    void clearPath() {
        path.reset();
        invalidate();
    }

    public void setOnStartDrawListener(OnStartDrawListener startDrawListener) {
        this.startDrawListener = startDrawListener;
    }
}

package com.obralix.cropper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted into the view with a crop window over it: the area outside the window is
 * dimmed, the window has a frame with corner and edge handles. While touch is enabled, dragging
 * inside the window moves it and dragging a handle resizes it, within the image and never below
 * a minimum size, with a free or a fixed aspect ratio. While touch is disabled the view takes no
 * touches, so the views under it get them.
 * The window is kept in bitmap pixels; getCropWindowRect gives it in this view's pixels.
 */
public class CropImageView extends View {
    private static final int DIM_COLOR = 0xAA000000;

    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float touchRadius;
    private final float minWindowSize;
    private final float handleLength;

    private Bitmap bitmap;
    /** Crop window in bitmap pixels. */
    private final RectF window = new RectF();
    /** The window set by setCropRect (or the whole image), for isCropWindowUnchanged. */
    private final Rect startRect = new Rect();
    /** Where the bitmap is drawn in this view: a fit-centre of the bitmap, or the whole view. */
    private final RectF imageRect = new RectF();
    private float scale = 1f;

    private boolean fixedAspectRatio;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private boolean touchEnable = true;
    // This view never zooms into the window; the flag only records what the caller asked for.
    private boolean autoZoomEnabled = true;
    private OnCropWindowChangedListener onCropWindowChangedListener;

    private boolean moveLeft, moveTop, moveRight, moveBottom, moveAll;
    private float lastX, lastY;

    public interface OnCropWindowChangedListener {
        void onCropWindowChanged();
    }

    public CropImageView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        minWindowSize = 42 * density;
        handleLength = 16 * density;
        dimPaint.setColor(DIM_COLOR);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(density);
        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setColor(Color.WHITE);
        handlePaint.setStrokeWidth(3 * density);
    }

    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
        this.autoZoomEnabled = autoZoomEnabled;
    }

    /**
     * Shows the bitmap and resets the window to the whole bitmap.
     */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        updateImageRect();
        startRect.set(0, 0, imageWidth(), imageHeight());
        window.set(startRect);
        if (fixedAspectRatio) fitWindowToRatio();
        invalidate();
    }

    /**
     * Sets the window in bitmap pixels (clamped to the bitmap). This window counts as unchanged.
     */
    public void setCropRect(Rect rect) {
        if (rect == null) return;
        window.set(rect);
        clampWindow();
        window.round(startRect);
        invalidate();
    }

    /**
     * The window in bitmap pixels.
     */
    public Rect getCropRect() {
        Rect rect = new Rect();
        window.round(rect);
        return rect;
    }

    /**
     * The window in this view's pixels, inside the view's bounds.
     */
    public RectF getCropWindowRect() {
        RectF rect = new RectF(imageRect.left + window.left * scale, imageRect.top + window.top * scale,
                imageRect.left + window.right * scale, imageRect.top + window.bottom * scale);
        rect.intersect(0, 0, getWidth(), getHeight());
        return rect;
    }

    public boolean isCropWindowUnchanged() {
        return startRect.equals(getCropRect());
    }

    public void setOnCropWindowChangedListener(OnCropWindowChangedListener listener) {
        this.onCropWindowChangedListener = listener;
    }

    public void setTouchEnable(boolean touchEnable) {
        this.touchEnable = touchEnable;
        if (!touchEnable) moveLeft = moveTop = moveRight = moveBottom = moveAll = false;
    }

    /**
     * Turning the fixed ratio on fits the window to the ratio; turning it off keeps the window.
     */
    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        if (this.fixedAspectRatio == fixedAspectRatio) return;
        this.fixedAspectRatio = fixedAspectRatio;
        if (fixedAspectRatio) {
            fitWindowToRatio();
            notifyWindowChanged();
        }
    }

    /**
     * Fixes the ratio to x:y and fits the window to it: the largest window of that ratio, centred
     * on the image.
     */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        if (aspectRatioX <= 0 || aspectRatioY <= 0) return;
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        fixedAspectRatio = true;
        fitWindowToRatio();
        notifyWindowChanged();
    }

    private int imageWidth() {
        return bitmap != null ? bitmap.getWidth() : getWidth();
    }

    private int imageHeight() {
        return bitmap != null ? bitmap.getHeight() : getHeight();
    }

    private float ratio() {
        return (float) aspectRatioX / aspectRatioY;
    }

    private void fitWindowToRatio() {
        float w = imageWidth();
        float h = imageHeight();
        if (w <= 0 || h <= 0) return;
        float ratio = ratio();
        if (w / h > ratio) {
            w = h * ratio;
        } else {
            h = w / ratio;
        }
        float left = (imageWidth() - w) / 2f;
        float top = (imageHeight() - h) / 2f;
        window.set(left, top, left + w, top + h);
        invalidate();
    }

    private void updateImageRect() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        int w = imageWidth();
        int h = imageHeight();
        if (w <= 0 || h <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            scale = 1f;
            imageRect.set(0, 0, w, h);
            return;
        }
        scale = Math.min((float) viewWidth / w, (float) viewHeight / h);
        float left = (viewWidth - w * scale) / 2f;
        float top = (viewHeight - h * scale) / 2f;
        imageRect.set(left, top, left + w * scale, top + h * scale);
    }

    private void clampWindow() {
        float w = imageWidth();
        float h = imageHeight();
        if (window.left < 0) window.left = 0;
        if (window.top < 0) window.top = 0;
        if (window.right > w) window.right = w;
        if (window.bottom > h) window.bottom = h;
        if (window.right < window.left) window.right = window.left;
        if (window.bottom < window.top) window.bottom = window.top;
    }

    private void notifyWindowChanged() {
        if (onCropWindowChangedListener != null) {
            onCropWindowChangedListener.onCropWindowChanged();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (bitmap == null) {
            // Without a bitmap the window is in view pixels; keep it inside the new size.
            clampWindow();
        }
        updateImageRect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, null, imageRect, null);
        }
        RectF rect = getCropWindowRect();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        canvas.drawRect(0, 0, viewWidth, rect.top, dimPaint);
        canvas.drawRect(0, rect.bottom, viewWidth, viewHeight, dimPaint);
        canvas.drawRect(0, rect.top, rect.left, rect.bottom, dimPaint);
        canvas.drawRect(rect.right, rect.top, viewWidth, rect.bottom, dimPaint);
        canvas.drawRect(rect, framePaint);

        float len = Math.min(handleLength, Math.min(rect.width(), rect.height()) / 3f);
        // corners
        canvas.drawLine(rect.left, rect.top, rect.left + len, rect.top, handlePaint);
        canvas.drawLine(rect.left, rect.top, rect.left, rect.top + len, handlePaint);
        canvas.drawLine(rect.right, rect.top, rect.right - len, rect.top, handlePaint);
        canvas.drawLine(rect.right, rect.top, rect.right, rect.top + len, handlePaint);
        canvas.drawLine(rect.left, rect.bottom, rect.left + len, rect.bottom, handlePaint);
        canvas.drawLine(rect.left, rect.bottom, rect.left, rect.bottom - len, handlePaint);
        canvas.drawLine(rect.right, rect.bottom, rect.right - len, rect.bottom, handlePaint);
        canvas.drawLine(rect.right, rect.bottom, rect.right, rect.bottom - len, handlePaint);
        // edge middles
        canvas.drawLine(rect.centerX() - len / 2, rect.top, rect.centerX() + len / 2, rect.top, handlePaint);
        canvas.drawLine(rect.centerX() - len / 2, rect.bottom, rect.centerX() + len / 2, rect.bottom, handlePaint);
        canvas.drawLine(rect.left, rect.centerY() - len / 2, rect.left, rect.centerY() + len / 2, handlePaint);
        canvas.drawLine(rect.right, rect.centerY() - len / 2, rect.right, rect.centerY() + len / 2, handlePaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnable) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!pickHandle(x, y)) {
                    return false;
                }
                lastX = x;
                lastY = y;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!(moveLeft || moveTop || moveRight || moveBottom || moveAll)) return false;
                float dx = (x - lastX) / scale;
                float dy = (y - lastY) / scale;
                lastX = x;
                lastY = y;
                RectF before = new RectF(window);
                if (moveAll) {
                    moveWindow(dx, dy);
                } else {
                    resizeWindow(dx, dy);
                }
                if (!before.equals(window)) {
                    invalidate();
                    notifyWindowChanged();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean handled = moveLeft || moveTop || moveRight || moveBottom || moveAll;
                moveLeft = moveTop = moveRight = moveBottom = moveAll = false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                return handled;
        }
        return false;
    }

    /**
     * Picks what a touch at (x, y) in view pixels drags: a corner, an edge, the whole window, or
     * nothing (false).
     */
    private boolean pickHandle(float x, float y) {
        RectF rect = getCropWindowRect();
        boolean nearLeft = Math.abs(x - rect.left) <= touchRadius;
        boolean nearRight = Math.abs(x - rect.right) <= touchRadius;
        boolean nearTop = Math.abs(y - rect.top) <= touchRadius;
        boolean nearBottom = Math.abs(y - rect.bottom) <= touchRadius;
        boolean inX = x >= rect.left - touchRadius && x <= rect.right + touchRadius;
        boolean inY = y >= rect.top - touchRadius && y <= rect.bottom + touchRadius;
        moveLeft = moveTop = moveRight = moveBottom = moveAll = false;
        if (!inX || !inY) return false;
        // The nearer of two opposite edges wins when the window is small.
        if (nearLeft && nearRight) {
            if (Math.abs(x - rect.left) < Math.abs(x - rect.right)) nearRight = false;
            else nearLeft = false;
        }
        if (nearTop && nearBottom) {
            if (Math.abs(y - rect.top) < Math.abs(y - rect.bottom)) nearBottom = false;
            else nearTop = false;
        }
        moveLeft = nearLeft;
        moveRight = nearRight;
        moveTop = nearTop;
        moveBottom = nearBottom;
        if (!(moveLeft || moveRight || moveTop || moveBottom)) {
            moveAll = rect.contains(x, y);
        }
        return moveLeft || moveRight || moveTop || moveBottom || moveAll;
    }

    private void moveWindow(float dx, float dy) {
        float w = imageWidth();
        float h = imageHeight();
        dx = Math.max(-window.left, Math.min(w - window.right, dx));
        dy = Math.max(-window.top, Math.min(h - window.bottom, dy));
        window.offset(dx, dy);
    }

    private void resizeWindow(float dx, float dy) {
        float w = imageWidth();
        float h = imageHeight();
        float min = Math.min(minWindowSize / scale, Math.min(w, h));
        if (moveLeft) window.left = Math.max(0, Math.min(window.right - min, window.left + dx));
        if (moveRight) window.right = Math.min(w, Math.max(window.left + min, window.right + dx));
        if (moveTop) window.top = Math.max(0, Math.min(window.bottom - min, window.top + dy));
        if (moveBottom) window.bottom = Math.min(h, Math.max(window.top + min, window.bottom + dy));
        if (fixedAspectRatio) keepRatio(w, h);
    }

    /**
     * After a resize with a fixed ratio: the dragged width (or height, for a top or bottom edge)
     * decides the size, the other side follows the ratio. A corner keeps the opposite corner in
     * place; an edge keeps the opposite edge and the centre across it. The window shrinks where it
     * would leave the image.
     */
    private void keepRatio(float imageW, float imageH) {
        float ratio = ratio();
        boolean horizontal = moveLeft || moveRight;
        boolean vertical = moveTop || moveBottom;
        float width = window.width();
        float height = window.height();
        if (horizontal) {
            height = width / ratio;
        } else {
            width = height * ratio;
        }
        float maxW;
        float maxH;
        float centerX = window.centerX();
        float centerY = window.centerY();
        if (horizontal && vertical) {
            maxW = moveLeft ? window.right : imageW - window.left;
            maxH = moveTop ? window.bottom : imageH - window.top;
        } else if (horizontal) {
            maxW = moveLeft ? window.right : imageW - window.left;
            maxH = 2 * Math.min(centerY, imageH - centerY);
        } else {
            maxW = 2 * Math.min(centerX, imageW - centerX);
            maxH = moveTop ? window.bottom : imageH - window.top;
        }
        if (width > maxW) {
            width = maxW;
            height = width / ratio;
        }
        if (height > maxH) {
            height = maxH;
            width = height * ratio;
        }
        if (horizontal) {
            if (moveLeft) window.left = window.right - width;
            else window.right = window.left + width;
        } else {
            window.left = centerX - width / 2;
            window.right = centerX + width / 2;
        }
        if (vertical) {
            if (moveTop) window.top = window.bottom - height;
            else window.bottom = window.top + height;
        } else {
            window.top = centerY - height / 2;
            window.bottom = centerY + height / 2;
        }
    }
}

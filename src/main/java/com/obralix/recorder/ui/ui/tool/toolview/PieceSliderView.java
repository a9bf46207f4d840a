/*
 * Draws one track piece as a single-line, centered, end-ellipsized text label with a background
 * color and a handle image at each end. The handle width also sets the horizontal text padding, so
 * the text stays between the handles. A touch near either edge swaps that side's handle image
 * between two drawables. The TextView's default handling still receives the touch.
 */
package com.obralix.recorder.ui.ui.tool.toolview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.obralix.screen.recorder.R;

public class PieceSliderView extends AppCompatTextView {
    /**
     * Scratch rectangle reused for both handle draws, so onDraw allocates no rectangle.
     */
    private Rect cursorBounds;
    private Drawable cursorNormal, cursorPressed;
    /**
     * Image currently drawn on each side. Both start as cursorPressed, and onTouchEvent switches
     * the touched side to cursorNormal until release.
     */
    private Drawable leftCursor, rightCursor;

    private Paint fillPaint, borderPaint;

    private int padding;
    /**
     * Half of the drawn handle width, because each handle is painted 2 * handleWidth wide.
     * setupView replaces it with a dimension resource, and setSlideWidth replaces it again.
     */
    private int handleWidth = 20;
    /**
     * Computed once from the initial 20, so it stays 40 after setupView changes handleWidth and
     * only changes through setSlideWidth. onTouchEvent uses it to decide which side was touched.
     */
    private int slideWidth = handleWidth * 2;

    public PieceSliderView(Context context) {
        super(context);
        init();
    }

    /**
     * Returns the bitmap only for a BitmapDrawable, and null for any other drawable type.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        return bitmap;
    }

    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(1);
        borderPaint.setStyle(Paint.Style.STROKE);
        // The border is stroked in a transparent color, so the outline drawn in onDraw stays
        // invisible unless this color changes.
        borderPaint.setColor(Color.TRANSPARENT);
    }

    private void init() {
        // setupView runs before initPaints, and onDraw needs both the drawables and the paints.
        setupView(getContext());
        initPaints();
    }

    private void setupView(Context context) {
        Resources resources = context.getApplicationContext().getResources();
        cursorPressed = resources.getDrawable(R.drawable.cut_rangebar_cursor_press);
        cursorNormal = resources.getDrawable(R.drawable.cut_rangebar_cursor_normal);
        handleWidth = context.getResources().getDimensionPixelOffset(R.dimen.piece_slide_width);
        padding = context.getResources().getDimensionPixelOffset(R.dimen.piece_padding);
        leftCursor = rightCursor = cursorPressed;
        cursorBounds = new Rect();

        setBarColor(R.color.piece_normal_bg_color);
        setTextColor(ContextCompat.getColor(context, R.color.black_alpha));
        // Horizontal padding reserves handleWidth plus the base padding on each side, so the label
        // does not overlap the handles.
        setPadding(handleWidth + padding, padding, handleWidth + padding, padding);
        setGravity(Gravity.CENTER);
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The background and text are drawn first, and the handles are then painted on top of
        // them.
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        cursorBounds.left = 0;
        cursorBounds.top = 0;
        // The left handle covers x from 0 to 2 * handleWidth over the full height. For example, a
        // handleWidth of 15 gives a 30 px wide handle.
        cursorBounds.right = handleWidth * 2;
        cursorBounds.bottom = height;
        canvas.drawBitmap(toBitmap(leftCursor), null, cursorBounds, fillPaint);

        // The right handle mirrors the left against the right edge. With a width of 200 and a
        // handleWidth of 15, it spans 170..200.
        cursorBounds.left = width - handleWidth * 2;
        cursorBounds.top = 0;
        cursorBounds.right = width;
        cursorBounds.bottom = height;
        canvas.drawBitmap(toBitmap(rightCursor), null, cursorBounds, fillPaint);

        canvas.drawRect(0, 0, width, height, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float xCoordinate = event.getX();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A touch counts as the right side only when x is at least slideWidth and within
                // slideWidth of the right edge. With the default 40 on a 200 px view, x = 170
                // picks right, while x = 30 or 100 picks left. Any touch outside the right band,
                // including the middle, changes the left handle.
                if (xCoordinate >= slideWidth && xCoordinate > getWidth() - slideWidth) {
                    rightCursor = cursorNormal;
                } else {
                    leftCursor = cursorNormal;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release applies the same test to the release position, so if the finger moved,
                // the side restored can differ from the side changed on down.
                if (xCoordinate >= slideWidth && xCoordinate > getWidth() - slideWidth) {
                    rightCursor = cursorPressed;
                } else {
                    leftCursor = cursorPressed;
                }
                break;
            case MotionEvent.ACTION_MOVE:
            default:
        }
        // The TextView's default handling still decides whether the event is consumed.
        return super.onTouchEvent(event);
    }

    public void setBarColor(final int barColor) {
        setBackgroundColor(ContextCompat.getColor(getContext(), barColor));
        invalidate();
    }

    public void setSlideWidth(int slideWidth) {
        // Halving keeps each drawn handle exactly slideWidth wide. For example, 30 gives a
        // handleWidth of 15, and with an odd value integer division drops a pixel.
        handleWidth = slideWidth / 2;
        this.slideWidth = slideWidth;
        // Padding is recomputed so the text area follows the new handle width.
        setPadding(handleWidth + padding, padding, handleWidth + padding, padding);
    }
}

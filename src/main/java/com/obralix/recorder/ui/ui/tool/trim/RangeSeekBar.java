/*
 * Implements a video-trim range bar that lays up to ten frame thumbnails across a track, shades
 * part of it and lets the user drag two cursors. Each cursor's pixel position maps linearly to a
 * millisecond value in [0, max]. Values set before the view has a width are stored as pending and
 * applied in onDraw; nothing draws until setPendingSelection (which setMax also calls) sets ready.
 * A drag moves a cursor's pixel position, clamps it, converts it to a value, clamps again and
 * notifies every OnCursorChangeListener. Lifting or cancelling recomputes both values and reports
 * them to the OnRangeSelectListener. Clamping keeps the cursors at least one second apart.
 */
package com.obralix.recorder.ui.ui.tool.trim;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.obralix.screen.recorder.R;

import java.util.ArrayList;
import java.util.List;

public class RangeSeekBar extends View {

    public enum CursorSide {
        LEFT,
        RIGHT,
        NONE
    }

    /**
     * 区间选择回调
     */
    public interface OnRangeSelectListener {

        void onRangeSelected(int startTime, int endTime);
    }

    public interface OnCursorChangeListener {

        void onLeftCursorChanged(RangeSeekBar rangeSeekBar, long value, boolean fromUser);

        void onRightCursorChanged(RangeSeekBar rangeSeekBar, long value, boolean fromUser);
    }

    /**
     * Extra tolerance added on each side of a cursor's hit zone in getTouchedCursor. It is
     * computed once from the system display metrics because a static field has no Context.
     */
    private static final int touchExtra = dpToPx(4) + 6; //移动边界的额外检测距离
    private Drawable cursorNormal; //左右游标
    private Drawable cursorPressed; //左右游标
    private List<Bitmap> bitmaps; //帧图片数组
    private long max = 60000L; //游标最大值
    private int leftCursorValue; //左游标代表具体时间值 (时间 ms)
    private int rightCursorValue; //右游标代表具体时间值 （时间ms）
    private OnRangeSelectListener interaction; //区间选择回调
    private boolean ready = false; //init ready
    private Paint linePaint;
    private int pendingLeftValue = -1; //重置leftCursorValue值待处理
    private int pendingRightValue = -1; //重置rightCursorValue值待处理
    /**
     * Chooses which cursor is drawn with the pressed drawable. It starts as LEFT, so the left
     * cursor looks pressed before any touch; touches and setCursorStatus change it.
     */
    private CursorSide cursorStatus = CursorSide.LEFT;
    private Paint maskPaint; //遮罩绘制
    private int totalWidth; //控件总宽度
    /**
     * leftCursorX is the right edge of the left cursor image, which spans leftCursorX -
     * cursorWidth to leftCursorX. rightCursorX is the left edge of the right image, so the two
     * fields bound the selected part of the track.
     */
    private int leftCursorX; //左游标距离控件左边距离
    private int rightCursorX; //右游标距离控件左边距离
    /**
     * 0 means no cursor, 1 the left cursor and 2 the right cursor. It is set on ACTION_DOWN and
     * kept for the rest of the gesture.
     */
    private int touchedCursor = 0; //游标被选中情况
    private RectF bitmapRect = new RectF(); //帧图片绘制区
    /**
     * Values other than 0 and 1 draw neither the mask nor the track lines.
     */
    private int maskMode = 1; //0、裁切两端；1、留下选中部分
    private float lineWidth = dpToPx(2) - 1;
    private RectF leftRect = new RectF();
    private RectF rightRect = new RectF();
    /**
     * Notified in the order they were added; reset clears them.
     */
    private List<OnCursorChangeListener> rangeListeners = new ArrayList<>();

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bitmaps = new ArrayList<>();

        loadCursorDrawables(context);
    }

    /**
     * 加载游标图片
     */
    @SuppressWarnings("deprecation")
    private void loadCursorDrawables(Context context) {
        Resources rs = context.getApplicationContext().getResources();
        cursorNormal = rs.getDrawable(R.drawable.cut_rangebar_cursor_normal);
        cursorPressed = rs.getDrawable(R.drawable.cut_rangebar_cursor_press);
    }

    /**
     * 保证左游标不能越过右游标左边，且不能超出控件边界
     *
     * @return 是否更新了leftCursorX
     */
    private boolean clampLeftCursor() {
        boolean updated = false;
        long minInterval = 1000; //最小间隔毫秒
        // Worked example: with a 500 px track and max 60000, 500 * 1000 / 60000 truncates to 8 px.
        // The edge check below runs last, so it wins over the gap.
        long minPixel = getTrackWidth() * minInterval / max; //最小间隔像素（即中间容纳至少1s视频）
        if (leftCursorX > rightCursorX - minPixel) {
            leftCursorX = (int) (rightCursorX - minPixel);
            updated = true;
        }

        // The lowest allowed position keeps the whole left cursor image inside the left padding.
        if (leftCursorX < getPaddingLeft() + getCursorWidth()) {
            leftCursorX = getPaddingLeft() + getCursorWidth();
            updated = true;
        }

        return updated;
    }

    /**
     * 保证左游标不能越过右游标左边，且不能超出控件左边界
     */
    private void clampLeftValue() {
        long minInterval = 1000; //最小间隔毫秒
        // Applies the same rule in value space, first the 1000 ms gap and then the floor of 0.
        // With right at 5000 and left at 4500, left becomes 4000; the floor runs last, so a right
        // value under 1000 still gives 0.
        if (leftCursorValue > rightCursorValue - minInterval) {
            leftCursorValue = (int) (rightCursorValue - minInterval);
        }

        if (leftCursorValue < 0) {
            leftCursorValue = 0;
        }
    }

    /**
     * 保证右游标不好越过左游标左边，且不能超出控件右边界
     *
     * @return 是否更新了rightCursorX
     */
    private boolean clampRightCursor() {
        boolean updated = false;
        long minInterval = 1000; //最小间隔毫秒
        long minPixel = getTrackWidth() * minInterval / max; //最小间隔像素（即中间容纳至少1s视频）
        if (rightCursorX < leftCursorX + minPixel) {
            rightCursorX = (int) (leftCursorX + minPixel);
            updated = true;
        }

        // The highest allowed position leaves room for the right cursor image before the right
        // padding.
        if (rightCursorX > getTotalWidth() - getCursorWidth() - getPaddingRight()) {
            rightCursorX = getTotalWidth() - getCursorWidth() - getPaddingRight();
            updated = true;
        }

        return updated;
    }

    /**
     * 保证右游标不能越过左游标左边，且不能超出控件右边界
     */
    private void clampRightValue() {
        long minInterval = 1000; //最小间隔毫秒
        // Mirrors the left rule: with left at 2500 and right at 3000, right becomes 3500. The cap
        // at max runs last and wins.
        if (rightCursorValue < leftCursorValue + minInterval) {
            rightCursorValue = (int) (leftCursorValue + minInterval);
        }

        if (rightCursorValue > max) {
            rightCursorValue = (int) (max);
        }
    }

    /**
     * 游标上下边界
     */
    private int getContentBottom() {
        return getHeight() - getPaddingBottom();
    }

    private int getContentTop() {
        return getPaddingTop();
    }

    /**
     * 游标宽度
     */
    private int getCursorWidth() {
        if (cursorNormal == null)
            return 0;

        // A third of the drawable's intrinsic width is used both as the drawn cursor width and as
        // the track inset on each side.
        return cursorNormal.getIntrinsicWidth() / 3;
    }

    private int getTotalWidth() {
        return totalWidth;
    }

    /**
     * 两个游标中间的轨道宽度
     */
    private int getTrackWidth() {
        // Example: width 560, cursor width 20 and padding 10 on each side give 560 - 40 - 20 = 500
        // px.
        return totalWidth - getCursorWidth() * 2 - getPaddingLeft() - getPaddingRight();
    }

    /**
     * 重置：回收帧图片并清除监听
     */
    public void reset() {
        recycleBitmaps();

        rangeListeners.clear();
    }

    public CursorSide getCursorStatus() {
        return cursorStatus;
    }

    public int getLeftCursorValue() {
        return leftCursorValue;
    }

    public int getLeftCursorX() {
        return leftCursorX;
    }

    public int getMaskMode() {
        return maskMode;
    }

    public int getMax() {
        return (int) max;
    }

    public int getRightCursorValue() {
        return rightCursorValue;
    }

    public int getRightCursorX() {
        return rightCursorX;
    }

    public int getSelectedCursorValue() {
        if (CursorSide.LEFT.equals(cursorStatus)) {
            return getLeftCursorValue();
        } else if (CursorSide.RIGHT.equals(cursorStatus)) {
            return getRightCursorValue();
        }

        // Returned when cursorStatus is NONE.
        return -1;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The width is only refreshed here, so any clamping or conversion that runs before the
        // first draw sees a total width of 0.
        totalWidth = getWidth();

        if (max < 0 || !ready) {
            return;
        }

        // The right value is applied first so that the left value is clamped against the new right
        // value rather than the previous one. After setMax(60000), right becomes 60000 and left 0
        // is then checked against it.
        if (pendingRightValue != -1) {
            setRightCursorValue(pendingRightValue, false);
            pendingRightValue = -1;
        }

        if (pendingLeftValue != -1) {
            setLeftCursorValue(pendingLeftValue, false);
            pendingLeftValue = -1;
        }

        // Painter's order: thumbnails, then the mask over them, then the frame lines, with the
        // cursors on top.
        drawThumbnails(canvas);
        drawMask(canvas);
        drawTrackLines(canvas);
        drawCursors(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int excess = getPaddingLeft() + getPaddingRight() + getCursorWidth() * 2;
        // Rounds the width down so that the track width is a multiple of 10 and ten thumbnails of
        // trackWidth / 10 tile it exactly. Example: spec 563 and excess 60 give (503 / 10) * 10 +
        // 60 = 560, a 500 px track and 50 px thumbnails.
        int newSpecWidthSize = ((MeasureSpec.getSize(widthMeasureSpec) - excess) / 10) * 10 + excess;
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(newSpecWidthSize, MeasureSpec.getMode(widthMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.e("RangeSeekBar", toString());
        int x = (int) event.getX();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // getTouchedCursor always returns 1 or 2, so a press always selects a cursor, which
                // jumps to the finger: the press goes on as a move, clamped and reported.
                touchedCursor = getTouchedCursor(x);
                if (1 == touchedCursor) {
                    cursorStatus = CursorSide.LEFT;
                    // Adding half the cursor width centres the left image, which extends leftwards
                    // from leftCursorX, under the finger. The right cursor subtracts half for the
                    // same reason.
                    leftCursorX = x + getCursorWidth() / 2;
                } else if (2 == touchedCursor) {
                    cursorStatus = CursorSide.RIGHT;
                    rightCursorX = x - getCursorWidth() / 2;
                }

            case MotionEvent.ACTION_MOVE:
                // Pixels are clamped, converted and then clamped again in ms because truncation
                // can shrink the gap. Example: on a 500 px track with max 60000, the 8 px minimum
                // maps to only 960 ms, so clampLeftValue restores the 1000 ms gap.
                if (1 == touchedCursor) {
                    leftCursorX = x + getCursorWidth() / 2;
                    clampLeftCursor();
                    leftCursorValue = pixelToValue(leftCursorX);
                    clampLeftValue();

                    notifyLeftChanged(true);
                } else if (2 == touchedCursor) {
                    rightCursorX = x - getCursorWidth() / 2;
                    clampRightCursor();
                    rightCursorValue = pixelToValue(rightCursorX);
                    clampRightValue();

                    notifyRightChanged(true);
                } else {
                    int touched = getTouchedCursor(x);
                    if (touched != touchedCursor) {
                        touchedCursor = touched;
                        if (1 == touchedCursor) {
                            cursorStatus = CursorSide.LEFT;
                        } else if (2 == touchedCursor) {
                            cursorStatus = CursorSide.RIGHT;
                        }
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only runs when a range listener is set. Both values are recomputed from the
                // current pixel positions and reported as the final range; cursor listeners are
                // not notified here.
                if (interaction != null) {
                    leftCursorValue = pixelToValue(leftCursorX);
                    rightCursorValue = pixelToValue(rightCursorX);
                    interaction.onRangeSelected(leftCursorValue, rightCursorValue);
                }

                break;
            default:
                break;
        }

        // Redraws after every event. Returning true consumes the gesture, so the view keeps
        // getting its move and up events.
        invalidate();
        return true;
    }

    public void setCursorStatus(CursorSide status) {
        cursorStatus = status;

        // postInvalidate lets this be called off the UI thread.
        postInvalidate();
    }

    /**
     * 刷新监听者视频选择区间
     */
    public void setInteraction(OnRangeSelectListener interaction) {
        this.interaction = interaction;
    }

    public void setMaskMode(int maskMode) {
        this.maskMode = maskMode;
        invalidate();
    }

    public void setMax(long newMax) {
        // 避免出现除0
        if (newMax < 1)
            newMax = 1;

        max = newMax;

        // Resets the selection to the whole range [0, max]; it is applied at the next draw.
        setPendingSelection(0, (int) max);
    }

    @Override
    public String toString() {
        return "RangeSeekBar{" +
                "rightCursorX=" + rightCursorX +
                '}';
    }

    /**
     * Lazily creates the stroke paint on the first draw and then reuses it.
     */
    private void drawTrackLines(Canvas canvas) {
        if (linePaint == null) {
            linePaint = new Paint();
            linePaint.setColor(this.getResources().getColor(R.color.colorPrimary));
            linePaint.setStrokeWidth(lineWidth);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeCap(Paint.Cap.ROUND);
            linePaint.setAntiAlias(true);
        }

        // In mode 0, a frame is drawn around each kept end outside the cursors, but only when that
        // end is wider than one cursor width.
        if (maskMode == 0) {
            int trackLeft = getPaddingLeft() + getCursorWidth();
            int trackRight = getPaddingLeft() + getTrackWidth() + getCursorWidth();

            if (leftCursorX > trackLeft + getCursorWidth()) {
                //左游标左侧        竖线
                canvas.drawLine(getPaddingLeft() + getCursorWidth(), getContentTop(), getPaddingLeft() + getCursorWidth(), getContentBottom(), linePaint);
                //左游标左侧        上横线
                canvas.drawLine(trackLeft + lineWidth / 2, getContentTop(), leftCursorX - lineWidth / 2, getContentTop(), linePaint);
                //左游标左侧        下横线
                canvas.drawLine(trackLeft + lineWidth / 2, getContentBottom(), leftCursorX - lineWidth / 2, getContentBottom(), linePaint);
            }

            if (rightCursorX < trackRight - getCursorWidth()) {

                //右游标右侧        上横线
                canvas.drawLine(rightCursorX + lineWidth / 2, getContentTop(), trackRight - lineWidth / 2, getContentTop(), linePaint);
                //右游标右侧        下横线
                canvas.drawLine(rightCursorX + lineWidth / 2, getContentBottom(), trackRight - lineWidth / 2, getContentBottom(), linePaint);
                //右游标右侧 竖线
                canvas.drawLine(getWidth() - getPaddingRight() - getCursorWidth(), getContentTop(), getWidth() - getPaddingRight() - getCursorWidth(), getContentBottom(), linePaint);
            }
        } else if (maskMode == 1) {
            // In mode 1, the top and bottom lines run across the selection, including both cursor
            // images.
            canvas.drawLine(leftCursorX - getCursorWidth() + lineWidth / 2, getContentTop(), rightCursorX + getCursorWidth() - lineWidth / 2, getContentTop(), linePaint);
            canvas.drawLine(leftCursorX - getCursorWidth() + lineWidth / 2, getContentBottom(), rightCursorX + getCursorWidth() - lineWidth / 2, getContentBottom(), linePaint);
        }
    }

    /**
     * 设置左游标时间值
     */
    public void setLeftCursorValue(int value, boolean fromUser) {
        // Converts the value to pixels and clamps the pixels. If clamping moved the cursor, the
        // value is re-derived from the clamped pixel, and the value rules are applied last.
        // Example: 30000 with max 60000 on a 500 px track gives paddingLeft + cursorWidth + 250.
        leftCursorValue = value;
        leftCursorX = valueToPixel(leftCursorValue);

        if (clampLeftCursor()) {
            leftCursorValue = pixelToValue(leftCursorX);
        }
        clampLeftValue();

        notifyLeftChanged(fromUser);
    }

    /**
     * 右游标时间值
     */
    public void setRightCursorValue(int value, boolean fromUser) {
        rightCursorValue = value;
        rightCursorX = valueToPixel(rightCursorValue);

        if (clampRightCursor()) {
            rightCursorValue = pixelToValue(rightCursorX);
        }

        clampRightValue();

        notifyRightChanged(fromUser);
    }

    /**
     * 像素值转时间值
     */
    private int pixelToValue(int pixel) {
        // Inverse of valueToPixel. Truncation costs up to max / trackWidth ms, which is 120 ms per
        // pixel for 60000 over 500 px; the zero check avoids dividing by zero.
        int trackWidth = getTrackWidth();
        if (trackWidth == 0) {
            return 0;
        }

        // Since max is a long, the product is computed in long before dividing.
        return (int) ((pixel - getCursorWidth() - getPaddingLeft()) * max / trackWidth);
    }

    /**
     * 绘制遮罩
     */
    private void drawMask(Canvas canvas) {
        // Lazily creates the mask paint on the first draw and then reuses it.
        if (this.maskPaint == null) {
            this.maskPaint = new Paint();
            this.maskPaint.setColor(0xa0000000);
        }

        // Mode 0 shades the span between the cursors; mode 1 shades from each track edge up to its
        // cursor.
        if (maskMode == 0) {
            canvas.drawRect(leftCursorX, getContentTop(), rightCursorX, getContentBottom(), maskPaint);
        } else if (maskMode == 1) {
            int trackLeft = getPaddingLeft() + getCursorWidth();
            int trackRight = getPaddingLeft() + getTrackWidth() + getCursorWidth();

            //游标左蒙板
            canvas.drawRect(trackLeft, getContentTop(), leftCursorX, getContentBottom(), maskPaint);
            //游标右蒙板
            canvas.drawRect(rightCursorX, getContentTop(), trackRight, getContentBottom(), maskPaint);
        }
    }

    /**
     * 绘制滑块
     */
    private void drawCursors(Canvas canvas) {
        drawCursorImages(canvas);
    }

    //判断触摸位置 选中1 左游标 2 右游标
    private int getTouchedCursor(int x) {
        // Tries, in order: a hit on a cursor image, the same zones widened by touchExtra, the
        // outer side of either cursor, and finally the nearer cursor by midpoint. Example: with
        // left at 100 and right at 300 the middle is 200, so x = 201 picks 2 and x = 200 picks 1.
        int cursorWidth = getCursorWidth();
        //判断触摸点是否落在左游标内
        if (isInRange(x, leftCursorX - cursorWidth, leftCursorX)) {
            return 1;
        }

        //判断触摸点是否落在右游标内
        if (isInRange(x, rightCursorX, rightCursorX + cursorWidth)) {
            return 2;
        }

        //判断触摸点是否在左游标范围 允许额外偏移
        if (isInRange(x, leftCursorX - cursorWidth - touchExtra, leftCursorX + touchExtra))
            return 1;

        //判断触摸点是否在右游标范围 额外偏移
        if (isInRange(x, rightCursorX - touchExtra, rightCursorX + cursorWidth + touchExtra))
            return 2;

        //判断触摸点是否在右游标右边
        if (x >= rightCursorX) {
            return 2;
        }

        //判断触摸点是否在左游标左边
        if (x <= leftCursorX) {
            return 1;
        }

        //触摸点在两游标之间：按中点选择较近的游标
        int middle = leftCursorX + (rightCursorX - leftCursorX) / 2;
        if (x > middle) {
            return 2;
        } else if (x <= middle) {
            return 1;
        }

        return 0;
    }

    //时间值转像素值
    private int valueToPixel(long value) {
        if (max <= 0) {
            return 0;
        }

        // Maps 0..max onto the track that starts after the left padding and cursor; the product is
        // computed in long.
        return getPaddingLeft() + getCursorWidth() + (int) (value * getTrackWidth() / max);
    }

    /**
     * 通知左游标值刷新
     */
    private void notifyLeftChanged(boolean fromUser) {
        // fromUser is true for drags; setter calls pass their own argument, and onDraw passes
        // false for pending values.
        for (OnCursorChangeListener listener : rangeListeners) {
            listener.onLeftCursorChanged(this, leftCursorValue, fromUser);
        }
    }

    /**
     * 通知右游标值刷新
     */
    private void notifyRightChanged(boolean fromUser) {
        for (OnCursorChangeListener listener : rangeListeners) {
            listener.onRightCursorChanged(this, rightCursorValue, fromUser);
        }
    }

    private static int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * 添加帧图片
     */
    public void addBitmap(Bitmap bitmap) {
        // Null bitmaps are ignored. Every added bitmap is kept, but only the first ten are drawn.
        if (bitmap != null) {
            bitmaps.add(bitmap);
            postInvalidate();
        }
    }

    /**
     * 绘制游标
     */
    private void drawCursorImages(Canvas canvas) {
        // Uses the pressed drawable for the side that matches cursorStatus. toBitmap gives null
        // for a drawable that is not a BitmapDrawable, and that cursor is then skipped.
        Bitmap left = toBitmap(CursorSide.LEFT.equals(cursorStatus) ? cursorPressed : cursorNormal);
        Bitmap right = toBitmap(CursorSide.RIGHT.equals(cursorStatus) ? cursorPressed : cursorNormal);

        if (left != null) {
            leftRect.left = leftCursorX - getCursorWidth();
            leftRect.right = leftCursorX;

            leftRect.top = getContentTop();
            leftRect.bottom = getContentBottom();

            // The bitmap is scaled into a rectangle one cursor width wide and the full content
            // height.
            canvas.drawBitmap(left, null, leftRect, null);
        }

        if (right != null) {
            rightRect.left = rightCursorX;
            rightRect.right = rightCursorX + getCursorWidth();

            rightRect.top = getContentTop();
            rightRect.bottom = getContentBottom();

            canvas.drawBitmap(right, null, rightRect, null);
        }
    }

    /**
     * 回收底部帧图片
     */
    public void recycleBitmaps() {
        // Recycled bitmaps cannot be drawn again, so the list is cleared with them; callers should
        // not reuse bitmaps after reset or this method.
        for (Bitmap b : bitmaps) {
            b.recycle();
        }

        bitmaps.clear();

        postInvalidate();
    }

    /**
     * 绘制底部帧图片
     */
    private void drawThumbnails(Canvas canvas) {
        int bitMapsSize = bitmaps.size();
        if (bitMapsSize == 0) {
            return;
        }

        // Each frame gets a tenth of the track, which onMeasure keeps exact. With fewer than ten
        // frames the right part of the track stays empty.
        int bitmapWidth = getTrackWidth() / 10;

        int bitmapLeft = getCursorWidth() + getPaddingLeft(); //图片左坐标
        int bitmapRight = 0;
        for (int i = 0; i < Math.min(bitMapsSize, 10); i++) {
            Bitmap bitmap = bitmaps.get(i);

            bitmapRight = bitmapLeft + bitmapWidth;

            bitmapRect.left = bitmapLeft;
            bitmapRect.right = bitmapRight;

            bitmapRect.top = getContentTop();
            bitmapRect.bottom = getContentBottom();
            // Drawing a recycled bitmap throws a RuntimeException; catching it stops one bad frame
            // from aborting the whole draw.
            try {
                canvas.drawBitmap(bitmap, null, bitmapRect, null);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            bitmapLeft = bitmapRight;
        }
    }

    public void addRangeListener(OnCursorChangeListener listener) {
        this.rangeListeners.add(listener);
    }

    public static Bitmap toBitmap(Drawable drawable) {
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    public boolean isInRange(int value, int min, int max) {
        // Both bounds are exclusive. The parameter max shadows the field.
        return value > min && value < max;
    }

    /**
     * 更新leftCursorValue,并记录标志位，等待onDraw方法执行时处理。
     * 由于onDraw执行时才能获取控件宽度，所以无法直接处理。
     *
     * @param leftCursorValue  左游标值
     * @param rightCursorValue 右游标值
     */
    public void setPendingSelection(int leftCursorValue, int rightCursorValue) {
        // -1 marks a side as not pending, so passing -1 leaves that cursor alone. Setting ready
        // enables drawing from the next onDraw.
        this.pendingLeftValue = leftCursorValue;
        this.pendingRightValue = rightCursorValue;
        ready = true;
    }
}

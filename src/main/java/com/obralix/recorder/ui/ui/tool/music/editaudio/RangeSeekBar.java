/*
 * Draws a horizontal track with two range cursors that select part of the values from 0 to max,
 * plus a needle cursor kept inside that part, and lets touches drag them. Values map linearly to
 * pixels across the track through valueToX and xToValue. Each move is clamped first in pixel space
 * and then in value space, so the left cursor never passes the right one. Setters called before
 * the first draw only store values, and needsInit makes onDraw reapply them once the width is
 * known. Presses, releases and computed value changes go to the registered listeners, with
 * fromUser true only for touch drags.
 */
package com.obralix.recorder.ui.ui.tool.music.editaudio;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.obralix.screen.recorder.R;

import java.text.Format;
import java.util.ArrayList;
import java.util.List;

public class RangeSeekBar extends View {

    /**
     * Extra needle hit distance in pixels, fixed once from the system display density when the
     * class loads: at density 2 it is 4*2 + 6 = 14.
     */
    private static final int needleTouchSlop = dpToPx(4) + 6;

    private Drawable secondaryDrawable;
    private Drawable progressDrawable;
    private Drawable backgroundDrawable;
    private Drawable needleCursorDrawable;
    private Drawable rangeCursorDrawable;

    /**
     * Optional formatter for label text; when it is null, labels show raw integer values. It also
     * determines the label widths, which shift the track's start and width.
     */
    private Format labelFormat;

    private Paint textPaint;

    /**
     * Width cached at each onDraw. It is 0 until the first draw, and the value setters skip all
     * pixel work while it is not positive.
     */
    private int viewWidth;

    /**
     * Set by initDefaults, and by setMax when the maximum changes. The next onDraw clears it and
     * converts the stored cursor values to pixels.
     */
    private boolean needsInit = false;

    /**
     * Upper end of the value range, in the same units as the cursor values; the lower end is 0.
     */
    private long max = 60000;

    /**
     * This default is replaced in init, first by initDefaults and then by the styled attribute.
     */
    private boolean showLabels = true;

    private int labelSize = 40;
    /**
     * leftLabelColor colours the label of the range cursor that is not selected, and
     * rightLabelColor colours the label of the selected one, whichever side it is on; see
     * drawLabels.
     */
    private int leftLabelColor = 0xFF999999;
    private int rightLabelColor = 0xFF999999;
    private int disabledLabelColor = 0xFF999999;
    private int labelPadding = 20;
    private int leftLabelWidth = 0;
    private int rightLabelWidth = 0;

    /**
     * Each cursor keeps a pixel x on the track and a value. Touch drags move the pixel first and
     * derive the value from it, while the setters convert the value to a pixel.
     */
    private int leftCursorX;
    private int leftCursorValue;

    private int needleCursorX;
    private int needleCursorValue;

    private int rightCursorX;
    private int rightCursorValue;

    /**
     * Cursor that setSelectedCursorValue and setCurrentSelectedCursorValue act on; it stays set
     * after the finger lifts.
     */
    private CursorType cursorStatus = CursorType.LEFT;

    /**
     * Decides which range cursor is drawn last in the selected state and is hit-tested first.
     */
    private boolean leftSelected = false;

    /**
     * Cursor held by the current gesture: 0 none, 1 left, 2 right, 3 needle, as returned by
     * getCursorAt.
     */
    private int touchedCursor = 0;
    private int maskMode = 1;

    /**
     * Uses the system display metrics rather than a view context, so the static slop field can
     * call it.
     */
    private static int dpToPx(int dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * Both bounds are exclusive, so a touch exactly on a hit-area edge misses.
     */
    public static boolean isBetween(int num, int a, int b) {
        return num > a && num < b;
    }

    public enum CursorType {
        LEFT, RIGHT, NEEDLE, NONE
    }

    /**
     * An interface for updates on bar cursors
     */
    public interface OnCursorChangeListener {

        /**
         * A cursor was pressed.
         *
         * @param slider   The RangeSeekBar whose cursor was updated
         * @param cursor The position of the cursor which was pressed
         */
        void onCursorPressed(RangeSeekBar slider, CursorType cursor);

        /**
         * A cursor was released.
         *
         * @param slider   The RangeSeekBar whose cursor was updated
         * @param cursor The position of the cursor which was released
         */
        void onCursorReleased(RangeSeekBar slider, CursorType cursor);

        /**
         * A cursor position was updated.
         *
         * @param slider   The RangeSeekBar whose cursor was updated
         * @param cursor The position of the cursor which was updated
         * @param value  The new value
         * @param fromUser Whether the change was requested by a touch event
         */
        void onCursorValueChanged(RangeSeekBar slider, CursorType cursor, int value, boolean fromUser);
    }

    /**
     * Listeners are called in the order they were added; adding one twice makes it fire twice.
     */
    private List<OnCursorChangeListener> listeners = new ArrayList<>();

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private int getContentBottom() {
        return getHeight() - getPaddingBottom();
    }

    private int getContentTop() {
        return getPaddingTop();
    }

    private int getLabelHeight() {
        return showLabels ? labelSize + labelPadding : 0;
    }

    private int getNeedleCursorHeight() {
        return needleCursorDrawable == null ? 0 : needleCursorDrawable.getIntrinsicHeight();
    }

    private int getNeedleCursorWidth() {
        return needleCursorDrawable == null ? 0 : needleCursorDrawable.getIntrinsicWidth();
    }

    private int getRangeCursorHeight() {
        return rangeCursorDrawable == null ? 0 : rangeCursorDrawable.getIntrinsicHeight();
    }

    private int getRangeCursorWidth() {
        return rangeCursorDrawable == null ? 0 : rangeCursorDrawable.getIntrinsicWidth();
    }

    private int trackHeight = 16;

    private int getTrackBottom() {
        return getTrackCenterY() + (trackHeight / 2);
    }

    /**
     * Centres the track in the vertical space left under the label strip. With height 100, no
     * padding and labels on (40 + 20), the centre is 0 + 60 + (100 - 60)/2 = 80.
     */
    private int getTrackCenterY() {
        int labelToTrackSpacing = getLabelHeight();

        int vSpace = getHeight() - labelToTrackSpacing - getPaddingTop() - getPaddingBottom();

        return getContentTop() + labelToTrackSpacing + (vSpace / 2);
    }

    private int getTrackEnd() {
        return getTrackStart() + getTrackWidth();
    }

    /**
     * Insets the track by half the wider of the left label and the range cursor, so either fits at
     * the start. With a 60 px label and a 40 px cursor, the inset is 30 plus the left padding.
     */
    private int getTrackStart() {
        int innerPadding = showLabels
                ? Math.max(leftLabelWidth / 2, getRangeCursorWidth() / 2)
                : (getRangeCursorWidth() / 2);
        return innerPadding + getPaddingLeft();
    }

    private int getTrackTop() {
        return getTrackCenterY() - (trackHeight / 2);
    }

    /**
     * Reserves the larger of the cursor width and the average of both label widths. A 500 px view
     * with a 40 px cursor and labels of 60 and 80 gives 500 - 70 = 430 before padding. The label
     * widths are zero when labels are off.
     */
    private int getTrackWidth() {
        int labelInside = Math.max(getRangeCursorWidth(), (leftLabelWidth + rightLabelWidth) / 2);

        return viewWidth - labelInside - getPaddingLeft() - getPaddingRight();
    }

    public CursorType getCursorStatus() {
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

    public long getMax() {
        return max;
    }

    public int getNeedleCursorValue() {
        return needleCursorValue;
    }

    public int getNeedleCursorX() {
        return needleCursorX;
    }

    public int getRightCursorValue() {
        return rightCursorValue;
    }

    public int getRightCursorX() {
        return rightCursorX;
    }

    /**
     * Returns -1 when the status is NONE.
     */
    public int getSelectedCursorValue() {
        if (CursorType.LEFT.equals(cursorStatus)) {
            return getLeftCursorValue();
        } else if (CursorType.RIGHT.equals(cursorStatus)) {
            return getRightCursorValue();
        } else if (CursorType.NEEDLE.equals(cursorStatus)) {
            return getNeedleCursorValue();
        }
        return -1;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Refreshing the width here lets the lazy block below, and any later setter call, convert
        // values to pixels.
        viewWidth = getWidth();
        // lazy init for the background range
        if (needsInit) {
            needsInit = false;
            // Right is applied before left, so the left cursor is clamped against the right
            // cursor's new position. The needle then starts on the left cursor.
            setRangeValues(leftCursorValue, rightCursorValue);
            setNeedleCursorValue(leftCursorValue);
        }

        drawTrack(canvas);
        drawCursors(canvas);
        drawLabels(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is the tallest of track, range cursor and needle, plus vertical padding and the
        // label strip, keeping the parent's measure mode. The width spec passes through unchanged.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.max(trackHeight,
                Math.max(getRangeCursorHeight(), getNeedleCursorHeight()))
                + getPaddingTop()
                + getPaddingBottom()
                + getLabelHeight(), MeasureSpec.getMode(heightMeasureSpec))
        );
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A disabled bar still consumes every event, so it does nothing but the gesture stays with
        // it.
        if (!isEnabled()) return true;

        int x = (int) ev.getX();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchedCursor = getCursorAt(x);
                // A press only records the cursor's pixel x, and its value is recomputed on the
                // first move. The left cursor sits half a cursor width right of the finger and the
                // right cursor half a width left: with a 40 px cursor, a touch at 100 puts the
                // left cursor at 120.
                if (1 == touchedCursor) {
                    leftSelected = true;
                    cursorStatus = CursorType.LEFT;
                    leftCursorX = x + getRangeCursorWidth() / 2;
                } else if (2 == touchedCursor) {
                    leftSelected = false;
                    cursorStatus = CursorType.RIGHT;
                    rightCursorX = x - getRangeCursorWidth() / 2;
                } else if (3 == touchedCursor) {
                    cursorStatus = CursorType.NEEDLE;
                    needleCursorX = x;
                } else {
                    cursorStatus = CursorType.NONE;
                }
                // Only a press on a cursor is reported; a press on empty track just sets NONE.
                if (touchedCursor != 0)
                    notifyCursorPressed(cursorStatus);
                break;
            case MotionEvent.ACTION_MOVE:
                // Each drag clamps the pixel first, then derives the value and clamps it in value
                // space, so left stays at or before right both on screen and in value.
                if (1 == touchedCursor) {
                    leftCursorX = x + getRangeCursorWidth() / 2;
                    clampLeftCursorX();

                    leftCursorValue = xToValue(leftCursorX);

                    clampLeftValue();

                    notifyCursorValueChanged(CursorType.LEFT, leftCursorValue, true);
                } else if (2 == touchedCursor) {
                    rightCursorX = x - getRangeCursorWidth() / 2;
                    clampRightCursorX();

                    rightCursorValue = xToValue(rightCursorX);

                    clampRightValue();

                    notifyCursorValueChanged(CursorType.RIGHT, rightCursorValue, true);
                } else if (3 == touchedCursor) {
                    // drag the needle cursor constrained between the range cursors
                    needleCursorX = x;

                    clampNeedleX();

                    needleCursorValue = xToValue(needleCursorX);

                    notifyCursorValueChanged(CursorType.NEEDLE, needleCursorValue, true);
                } else {
                    // With nothing held, the finger is hit-tested again, so sliding onto a cursor
                    // picks it up mid-gesture. That event only reports the press and moves
                    // nothing.
                    int newTouchedCursor = getCursorAt(x);

                    if (newTouchedCursor != touchedCursor) {
                        touchedCursor = newTouchedCursor;

                        if (1 == touchedCursor) {
                            leftSelected = true;
                            cursorStatus = CursorType.LEFT;
                        } else if (2 == touchedCursor) {
                            leftSelected = false;
                            cursorStatus = CursorType.RIGHT;
                        } else if (3 == touchedCursor) {
                            cursorStatus = CursorType.NEEDLE;
                        } else {
                            cursorStatus = CursorType.NONE;
                        }

                        if (touchedCursor != 0) {
                            notifyCursorPressed(cursorStatus);
                            break;
                        }
                    }

                    // no cursor picked up: the needle follows the finger, clamped to the range
                    needleCursorX = x;

                    clampNeedleX();

                    needleCursorValue = xToValue(needleCursorX);

                    notifyCursorValueChanged(CursorType.NEEDLE, needleCursorValue, true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release is reported only when a cursor was held. cursorStatus is kept, so
                // later value setters still target that cursor.
                if (touchedCursor != 0)
                    notifyCursorReleased(cursorStatus);
                touchedCursor = 0;
                break;
        }

        // Redraws after every event, including events that changed nothing.
        invalidate();

        return true;
    }

    /**
     * Adds a delta, which may be negative, through the selected cursor's setter, so the usual
     * clamping and a fromUser=false notification apply. With NONE nothing changes and no redraw is
     * posted.
     */
    public void setCurrentSelectedCursorValue(int add) {
        if (CursorType.LEFT.equals(cursorStatus)) {
            setLeftCursorValue(getLeftCursorValue() + add);
        } else if (CursorType.RIGHT.equals(cursorStatus)) {
            setRightCursorValue(getRightCursorValue() + add);
        } else if (CursorType.NEEDLE.equals(cursorStatus)) {
            setNeedleCursorValue(getNeedleCursorValue() + add);
        } else return;
        postInvalidate();
    }

    /**
     * Does not notify listeners. postInvalidate allows calling this from a thread other than the
     * UI thread.
     */
    public void setCursorStatus(CursorType cursorStatus) {
        this.cursorStatus = cursorStatus;
        if (CursorType.LEFT.equals(this.cursorStatus)) {
            leftSelected = true;
        } else if (CursorType.RIGHT.equals(this.cursorStatus)) {
            leftSelected = false;
        }
        postInvalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only the needle drawable's state is set here; the range cursor and label colours follow
        // isEnabled at draw time.
        if (needleCursorDrawable != null) {
            needleCursorDrawable.setState(enabled ? ENABLED_STATE_SET : EMPTY_STATE_SET);
        }
    }

    public void setLabelFormat(Format labelFormat) {
        this.labelFormat = labelFormat;
        // Label widths feed getTrackStart and getTrackWidth, so a new format changes the track
        // geometry; cursor pixels are not recomputed here.
        updateLabelWidths();
    }

    /**
     * Before the first draw, only the value is stored for onDraw's lazy init. Otherwise the value
     * becomes a pixel and is pegged between the track start and the right cursor. If pegged, it is
     * re-read from the pixel, then held between 0 and the right value. With max 60000, track start
     * 30 and width 430, a value of 30000 maps to 30 + 30000*430/60000 = 245.
     */
    public void setLeftCursorValue(int value) {
        this.leftCursorValue = value;
        if (viewWidth <= 0) {
            return;
        }
        leftCursorX = valueToX(leftCursorValue);

        if (clampLeftCursorX()) {
            leftCursorValue = xToValue(leftCursorX);
        }

        clampLeftValue();

        notifyCursorValueChanged(CursorType.LEFT, leftCursorValue, false);
    }

    public void setMaskMode(int maskMode) {
        this.maskMode = maskMode;
        invalidate();
    }

    public void setMax(long max) {
        long oldMax = this.max;

        // Values below 1 become 1. A changed maximum moves the right cursor value to the new end
        // and schedules placement on the next draw, while the left value is kept.
        this.max = max = max < 1 ? 1 : max;
        if (max != oldMax) {
            needsInit = true;
            this.rightCursorValue = (int) max;
        }
        // The right label width is measured from the formatted max, so it is remeasured on every
        // call.
        updateLabelWidths();
    }

    public void setNeedleCursorValue(int value) {
        // Clamps the needle into the range, unlike setNeedleCursor(value, false).
        setNeedleCursor(value, true);
    }

    /**
     * Mirror of setLeftCursorValue: the pixel is pegged between the left cursor and the track end,
     * then the value is held between the left value and max.
     */
    public void setRightCursorValue(int value) {
        this.rightCursorValue = value;
        if (viewWidth <= 0) {
            return;
        }
        rightCursorX = valueToX(this.rightCursorValue);

        if (clampRightCursorX()) {
            rightCursorValue = xToValue(rightCursorX);
        }

        clampRightValue();

        notifyCursorValueChanged(CursorType.RIGHT, rightCursorValue, false);
    }

    /**
     * Sets an absolute value on the selected cursor; NONE is ignored without a redraw.
     */
    public void setSelectedCursorValue(int value) {
        if (CursorType.LEFT.equals(cursorStatus)) {
            setLeftCursorValue(value);
        } else if (CursorType.RIGHT.equals(cursorStatus)) {
            setRightCursorValue(value);
        } else if (CursorType.NEEDLE.equals(cursorStatus)) {
            setNeedleCursorValue(value);
        } else return;
        postInvalidate();
    }

    public void addListener(OnCursorChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * initDefaults runs first, so each attribute read below falls back to those defaults rather
     * than to the field initializers.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {

        initDefaults();

        // The numeric indices must follow the attribute order of R.styleable.RangeSeekBar.
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.RangeSeekBar, defStyle, 0);

        // A layered background supplies separate background and progress layers by id, while any
        // other drawable serves as the background alone. Level 10000 is the full drawable level,
        // so level-dependent layers draw at full extent.
        final Drawable bg = a.getDrawable(10);
        if (bg != null) {
            if (bg instanceof LayerDrawable) {
                LayerDrawable ld = (LayerDrawable) bg;
                backgroundDrawable = ld.findDrawableByLayerId(R.id.background);
                progressDrawable = ld.findDrawableByLayerId(R.id.progress);
                if (backgroundDrawable != null) {
                    backgroundDrawable.setLevel(10000);
                }
                if (secondaryDrawable != null) {
                    secondaryDrawable.setLevel(10000);
                }
            } else {
                backgroundDrawable = bg;
            }
        }

        // The secondary drawable, drawn when the bar is disabled, falls back to the layered
        // progress layer when the attribute is absent.
        secondaryDrawable = a.getDrawable(9);
        if (secondaryDrawable == null) {
            secondaryDrawable = progressDrawable;
        }

        // The enabled fill always comes from this fixed resource, replacing any progress layer
        // read above.
        progressDrawable = getResources().getDrawable(R.drawable.bg_progress_active);

        rangeCursorDrawable = a.getDrawable(7);
        needleCursorDrawable = a.getDrawable(5);
        trackHeight = a.getDimensionPixelSize(11, trackHeight);

        max = a.getInt(4, (int) max);
        maskMode = a.getInt(3, maskMode);
        showLabels = a.getBoolean(6, showLabels);
        labelSize = a.getDimensionPixelSize(2, labelSize);

        // Label colours come from one state list: the enabled state for the unselected label, the
        // selected state for the selected label and the empty state for disabled. Each falls back
        // to grey.
        ColorStateList labelColor = a.getColorStateList(0);
        if (labelColor != null) {
            leftLabelColor = labelColor.getColorForState(ENABLED_STATE_SET, 0xFF999999);
            rightLabelColor = labelColor.getColorForState(SELECTED_STATE_SET, 0xFF999999);
            disabledLabelColor = labelColor.getColorForState(EMPTY_STATE_SET, 0xFF999999);
        }

        labelPadding = a.getDimensionPixelSize(1, labelPadding);

        // The right cursor starts at the end of the range just read.
        rightCursorValue = (int) max;

        // The paint must exist before updateLabelWidths measures text with it.
        textPaint = new Paint();
        textPaint.setTextSize(labelSize);
        textPaint.setColor(leftLabelColor);
        textPaint.setAntiAlias(true);

        updateLabelWidths();

        a.recycle();

        // Syncs the needle drawable's state with the initial enabled flag.
        setEnabled(isEnabled());
    }

    private void notifyCursorPressed(CursorType type) {
        for (OnCursorChangeListener listener : listeners) {
            listener.onCursorPressed(this, type);
        }
    }

    private void drawCursors(Canvas canvas) {
        drawNeedle(canvas);
        drawRangeCursors(canvas);
    }

    /**
     * When enabled, the fill spans the whole track. The background is then drawn over it from the
     * track start to the left cursor and from the right cursor to the track end, so the fill shows
     * only between the cursors. When disabled there is no fill, and the secondary drawable covers
     * those two outer parts.
     */
    private void drawTrack(Canvas canvas) {

        // draw the background section
        Drawable background = null, fill = null;

        if (!isEnabled()) {
            background = secondaryDrawable;
        } else if (0 == maskMode) {
            fill = progressDrawable;
            background = backgroundDrawable;
        } else {
            background = backgroundDrawable;
            fill = progressDrawable;
        }

        if (fill != null) {
            fill.setBounds(getTrackStart(), getTrackTop(), getTrackEnd(), getTrackBottom());
            fill.draw(canvas);
        }

        // mask the track outside the selected range
        if (background != null) {
            background.setBounds(getTrackStart(), getTrackTop(), leftCursorX, getTrackBottom());
            background.draw(canvas);

            background.setBounds(rightCursorX, getTrackTop(), getTrackEnd(), getTrackBottom());
            background.draw(canvas);
        }
    }

    /**
     * Linear inverse of valueToX, truncating. With track start 30, width 430 and max 60000, x 245
     * gives 215*60000/430 = 30000. A zero-width track yields 0, and an x before the start gives a
     * negative value.
     */
    private int xToValue(int x) {
        int widthInner = getTrackWidth();
        if (widthInner == 0) {
            return 0;
        }

        return (int) ((x - getTrackStart()) * max / widthInner);
    }

    /**
     * Pegs the left pixel at the right cursor and then at the track start; the start check runs
     * last and wins. Returns true when either bound applied, so callers re-derive the value from
     * the pixel.
     */
    private boolean clampLeftCursorX() {
        boolean pegged = false;

        // The minimum gap computes to 0, so the left cursor may sit exactly on the right cursor.
        int minOffset = (int) (0 / max);

        if (leftCursorX > (rightCursorX - minOffset)) {
            leftCursorX = rightCursorX - minOffset;
            pegged = true;
        }

        if (leftCursorX < getTrackStart()) {
            leftCursorX = getTrackStart();
            pegged = true;
        }
        return pegged;
    }

    /**
     * Value-space counterpart of clampLeftCursorX: at most the right value, then at least 0.
     */
    private void clampLeftValue() {

        if (leftCursorValue > rightCursorValue) {
            leftCursorValue = rightCursorValue;
        }

        if (leftCursorValue < 0) {
            leftCursorValue = 0;
        }
    }

    private boolean clampNeedleX() {
        boolean pegged = false;

        // force the needle cursor to stay inside the seek range
        if (needleCursorX < leftCursorX) {
            needleCursorX = leftCursorX;
            pegged = true;
        } else if (needleCursorX > rightCursorX) {
            needleCursorX = rightCursorX;
            pegged = true;
        }

        return pegged;
    }

    /**
     * Pegs the right pixel at the left cursor and then at the track end, which wins if both apply.
     * Returns whether either bound applied.
     */
    private boolean clampRightCursorX() {
        boolean pegged = false;

        int minOffset = (int) (0 / max);

        if (rightCursorX < (leftCursorX + minOffset)) {
            rightCursorX = leftCursorX + minOffset;
            pegged = true;
        }

        if (rightCursorX > getTrackEnd()) {
            rightCursorX = getTrackEnd();
            pegged = true;
        }

        return pegged;
    }

    /**
     * Keeps the right value between the left value and max, with max applied last.
     */
    private void clampRightValue() {
        if (rightCursorValue < leftCursorValue) {
            rightCursorValue = leftCursorValue;
        }

        if (rightCursorValue > max) {
            rightCursorValue = (int) max;
        }
    }

    private void drawNeedle(Canvas canvas) {
        if (this.needleCursorDrawable != null) {
            drawNeedleCursor(canvas, this.needleCursorDrawable, this.needleCursorX);
        }
    }

    /**
     * The unselected range cursor is drawn first in the enabled state and the selected one last in
     * the selected state, so the selected one appears on top where they overlap. When disabled,
     * both use the empty state. The same drawable is reused, with its state switched before each
     * draw.
     */
    private void drawRangeCursors(Canvas canvas) {
        if (rangeCursorDrawable == null) {
            return;
        }
        if (leftSelected) {
            // right
            rangeCursorDrawable.setState(isEnabled() ? ENABLED_STATE_SET : EMPTY_STATE_SET);
            drawRangeCursor(canvas, rangeCursorDrawable, rightCursorX);
            // left
            rangeCursorDrawable.setState(isEnabled() ? SELECTED_STATE_SET : EMPTY_STATE_SET);
            drawRangeCursor(canvas, rangeCursorDrawable, leftCursorX);
        } else {
            // left
            rangeCursorDrawable.setState(isEnabled() ? ENABLED_STATE_SET : EMPTY_STATE_SET);
            drawRangeCursor(canvas, rangeCursorDrawable, leftCursorX);
            // right
            rangeCursorDrawable.setState(isEnabled() ? SELECTED_STATE_SET : EMPTY_STATE_SET);
            drawRangeCursor(canvas, rangeCursorDrawable, rightCursorX);
        }
    }

    /**
     * Draws at two fifths of the intrinsic size, centred on x and on the track. A 100 px wide
     * drawable spans x - 20 to x + 20, narrower than the half-width hit area getCursorAt uses.
     */
    private void drawRangeCursor(Canvas canvas, Drawable d, int x) {
        if (d != null) {
            int width = d.getIntrinsicWidth() / 5;
            int height = d.getIntrinsicHeight() / 5;
            d.setBounds(x - width, getTrackCenterY() - height, x + width, getTrackCenterY() + height);
            d.draw(canvas);
        }
    }

    private void setRangeValues(int min, int max) {
        setRightCursorValue(max);
        setLeftCursorValue(min);
    }

    /**
     * Maps 0..max onto the track, multiplying before dividing in long arithmetic; a non-positive
     * max returns 0.
     */
    private int valueToX(long value) {
        if (max <= 0) {
            return 0;
        }
        return getTrackStart() + (int) (value * getTrackWidth() / max);
    }

    /**
     * When fromSystem is true, the value is pulled into the left-to-right value range and the
     * pixel between the range cursors. When false, neither clamp applies and the needle may sit
     * outside the range. Either way listeners get fromUser=false, and before the first draw only
     * the value is stored.
     */
    public void setNeedleCursor(int newValue, boolean fromSystem) {
        this.needleCursorValue = newValue;
        if (viewWidth <= 0) {
            return;
        }

        if (fromSystem) {
            if (needleCursorValue < leftCursorValue) {
                needleCursorValue = leftCursorValue;
            }

            if (needleCursorValue > rightCursorValue) {
                needleCursorValue = rightCursorValue;
            }
        }

        needleCursorX = valueToX(needleCursorValue);

        // when the needle was pegged to a range cursor, take the value from its new position
        if (fromSystem && clampNeedleX()) {
            needleCursorValue = xToValue(needleCursorX);
        }

        notifyCursorValueChanged(CursorType.NEEDLE, needleCursorValue, false);
    }

    private void notifyCursorValueChanged(CursorType type, int newValue, boolean fromUser) {
        for (OnCursorChangeListener listener : listeners) {
            listener.onCursorValueChanged(this, type, newValue, fromUser);
        }
    }

    private void notifyCursorReleased(CursorType type) {
        for (OnCursorChangeListener listener : listeners) {
            listener.onCursorReleased(this, type);
        }
    }

    /**
     * Draws at full intrinsic size, centred on x and on the track centre.
     */
    private void drawNeedleCursor(Canvas canvas, Drawable cursorDrawable, int x) {
        if (cursorDrawable != null) {
            int width = cursorDrawable.getIntrinsicWidth() / 2;
            int height = cursorDrawable.getIntrinsicHeight() / 2;
            cursorDrawable.setBounds(x - width, getTrackCenterY() - height, x + width, getTrackCenterY() + height);
            cursorDrawable.draw(canvas);
        }
    }

    /**
     * Label text is centred horizontally on its cursor, with the baseline labelSize below the
     * content top, inside the strip reserved above the track.
     */
    private void drawLabels(Canvas canvas) {
        if (!showLabels) {
            return;
        }

        String min = String.valueOf(leftCursorValue);
        String max = String.valueOf(rightCursorValue);

        if (labelFormat != null) {
            min = labelFormat.format(Integer.valueOf(leftCursorValue));
            max = labelFormat.format(Integer.valueOf(rightCursorValue));
        }

        float minTextWidth = textPaint.measureText(min);
        float maxTextWidth = textPaint.measureText(max);

        // draw the text respecting the current ordering
        if (leftSelected) {
            // max first
            textPaint.setColor(isEnabled() ? leftLabelColor : disabledLabelColor);
            canvas.drawText(max, rightCursorX - maxTextWidth / 2,
                    getContentTop() + labelSize, textPaint);

            textPaint.setColor(isEnabled() ? rightLabelColor : disabledLabelColor);
            canvas.drawText(min, leftCursorX - minTextWidth / 2,
                    getContentTop() + labelSize, textPaint);

        } else {
            // min first
            textPaint.setColor(isEnabled() ? leftLabelColor : disabledLabelColor);
            canvas.drawText(min, leftCursorX - minTextWidth / 2,
                    getContentTop() + labelSize, textPaint);

            textPaint.setColor(isEnabled() ? rightLabelColor : disabledLabelColor);
            canvas.drawText(max, rightCursorX - maxTextWidth / 2,
                    getContentTop() + labelSize, textPaint);
        }
    }

    /**
     * Measures the formatted labels for 0 and max and rounds up. These widths reserve room for
     * labels at both ends of the track.
     */
    private void updateLabelWidths() {
        if (showLabels) {

            String min = String.valueOf(0);
            String max = String.valueOf(this.max);

            if (labelFormat != null) {
                min = labelFormat.format(Integer.valueOf(0));
                max = labelFormat.format(Long.valueOf(this.max));
            }
            leftLabelWidth = (int) Math.ceil(textPaint.measureText(min));
            rightLabelWidth = (int) Math.ceil(textPaint.measureText(max));
        } else {
            leftLabelWidth = 0;
            rightLabelWidth = 0;
        }
    }

    /**
     * The selected range cursor is tested first, so overlapping cursors resolve to the one drawn
     * on top, and range cursors win over the needle. The needle is hit within the larger of half
     * its width and needleTouchSlop.
     */
    private int getCursorAt(int x) {

        int width = getRangeCursorWidth() / 2;

        // touched, select the one under
        if (leftSelected) {
            // left first
            if (isBetween(x, leftCursorX - width, leftCursorX + width)) {
                return 1;
            } else if (isBetween(x, rightCursorX - width, rightCursorX + width)) {
                return 2;
            }
        } else {
            // right first
            if (isBetween(x, rightCursorX - width, rightCursorX + width)) {
                return 2;
            } else if (isBetween(x, leftCursorX - width, leftCursorX + width)) {
                return 1;
            }
        }

        // give the needle some slop
        width = getNeedleCursorWidth() / 2;

        if (isBetween(x, needleCursorX - width, needleCursorX + width)
                || isBetween(x, needleCursorX - needleTouchSlop, needleCursorX + needleTouchSlop)) {
            return 3;
        }

        return 0;
    }

    /**
     * Resets the state that attributes may override, with showLabels starting false. needsInit
     * makes the first onDraw place the cursors, since no width is known yet.
     */
    private void initDefaults() {
        trackHeight = 16;
        max = 60000;
        showLabels = false;
        labelSize = 40;
        leftLabelColor = 0xFF999999;
        rightLabelColor = 0xFF999999;
        disabledLabelColor = 0xFF999999;
        labelPadding = 20;
        needsInit = true;
        maskMode = 1;
        leftCursorValue = 0;
        rightCursorValue = 60000;
    }

}

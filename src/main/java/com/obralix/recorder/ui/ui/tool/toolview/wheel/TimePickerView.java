/*
 * Lets the user pick a time inside a range with four wheels for hours, minutes, seconds and tenths
 * of a second, and keeps the picked value as one millisecond count. Each wheel change adds its
 * step difference in that unit to curTime. For hours, minutes and seconds, refreshWheels then
 * rebuilds every wheel, pulling a value that crossed the limits back into range. setTimeRange sets
 * the limits and fills the wheels. Changes are reported through OnTimeChangedListener, and the
 * scroll start and finish of any wheel through OnTimeScrollingListener.
 */
package com.obralix.recorder.ui.ui.tool.toolview.wheel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obralix.recorder.ui.ui.tool.base.NumericWheelAdapter;
import com.obralix.recorder.ui.ui.tool.base.WheelAdapter;
import com.obralix.recorder.util.DeviceUtils;
import com.obralix.screen.recorder.R;

import java.util.concurrent.TimeUnit;

public class TimePickerView extends FrameLayout {

    String TAG = "TimePickerView";

    /**
     * These four fields are filled by ButterKnife in initViews after the layout is inflated, and
     * are null before that.
     */
    @BindView(R.id.time_hour)
    public WheelView mHour;

    @BindView(R.id.time_minute)
    public WheelView mMin;

    @BindView(R.id.time_second)
    public WheelView mSec;

    @BindView(R.id.time_100ms)
    public WheelView mMiniSec;

    /**
     * All three are in milliseconds. setTimeRange makes minTime <= curTime <= maxTime when it
     * stores them.
     */
    private long minTime;
    private long maxTime;
    private long curTime;


    /**
     * Item width and height used for every wheel and its adapter, read from attributes.
     */
    private int width;
    private int height;
    private int normalTextSize;
    private int selectTextSize;
    private int normalColor;
    private int selectColor;

    private OnTimeChangedListener timeChangedListener;
    private OnTimeScrollingListener scrollingListener;

    /**
     * Adds the hour wheel's step difference to curTime, and the remainder by 60 keeps the sign.
     * For example, moving from 1 to 3 adds two hours, then refreshWheels clamps and rebuilds the
     * smaller units.
     */
    private OnWheelValueChangedListener hourListener = (wheel, oldValue, newValue) -> {
        long steps = newValue - oldValue;
        curTime += (TimeUnit.HOURS.toMillis(steps % 60));
        if (timeChangedListener != null) timeChangedListener.onTimeChanged();
        refreshWheels();
    };

    private OnWheelValueChangedListener minuteListener = (wheel, oldValue, newValue) -> {
        // Same scheme in minutes. A cyclic wrap from 59 to 0 gives steps of -59 and subtracts 59
        // minutes.
        long steps = newValue - oldValue;
        curTime += (TimeUnit.MINUTES.toMillis(steps % 60));
        if (timeChangedListener != null) timeChangedListener.onTimeChanged();
        refreshWheels();
    };

    private OnWheelValueChangedListener secondListener = (wheel, oldValue, newValue) -> {
        long steps = newValue - oldValue;
        curTime += (TimeUnit.SECONDS.toMillis(steps % 60));
        if (timeChangedListener != null) timeChangedListener.onTimeChanged();
        refreshWheels();
    };

    /**
     * Each step of this wheel is 100 ms. This listener does not call refreshWheels, so curTime is
     * not clamped after a tenths change.
     */
    private OnWheelValueChangedListener millisListener = (wheel, oldValue, newValue) -> {
        long steps = newValue - oldValue;
        curTime += ((steps % 10) * 100);
        if (timeChangedListener != null) timeChangedListener.onTimeChanged();
    };

    public TimePickerView(final Context context) {
        this(context, null);
    }

    /**
     * In milliseconds, including any shift made by the last refreshWheels clamp.
     */
    public long getCurTime() {
        return curTime;
    }

    public void setOnTimeChangedListener(OnTimeChangedListener timeChangedListener) {
        this.timeChangedListener = timeChangedListener;
    }

    public interface OnTimeChangedListener {
        public void onTimeChanged();
    }

    public interface OnTimeScrollingListener {
        public void onScrollingStarted();

        public void onScrollingFinished();
    }

    @Override
    public String toString() {
        return "TimePickerView{" +
                "width=" + width +
                ", height=" + height +
                ", normalTextSize=" + normalTextSize +
                ", selectTextSize=" + selectTextSize +
                '}';
    }

    public void setOnTimeScrollingListener(OnTimeScrollingListener scrollingListener) {
        this.scrollingListener = scrollingListener;
    }

    public TimePickerView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimePickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Attributes are read before initViews because initViews applies the stored sizes and colors.
     */
    public TimePickerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.layout_time_picker, this);
        ButterKnife.bind(this, this);
        Log.d(TAG, toString());

        // Field initializers run before the constructor body, so the listeners are non-null here,
        // including wheelScrollListener declared further down.
        mHour.addChangingListener(hourListener);
        mHour.addScrollingListener(wheelScrollListener);
        // Every wheel gets the same width and text styling.
        mHour.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        mHour.setTextNormalTextSize(normalTextSize);
        mHour.setTextSelectTextSize(selectTextSize);
        mHour.setTextNormalColor(normalColor);
        mHour.setTextSelectColor(selectColor);

        mMin.addChangingListener(minuteListener);
        mMin.addScrollingListener(wheelScrollListener);
        mMin.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        mMin.setTextNormalTextSize(normalTextSize);
        mMin.setTextSelectTextSize(selectTextSize);
        mMin.setTextNormalColor(normalColor);
        mMin.setTextSelectColor(selectColor);

        mSec.addChangingListener(secondListener);
        mSec.addScrollingListener(wheelScrollListener);
        mSec.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        mSec.setTextNormalTextSize(normalTextSize);
        mSec.setTextSelectTextSize(selectTextSize);
        mSec.setTextNormalColor(normalColor);
        mSec.setTextSelectColor(selectColor);

        mMiniSec.addChangingListener(millisListener);
        mMiniSec.addScrollingListener(wheelScrollListener);
        mMiniSec.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        mMiniSec.setTextNormalTextSize(normalTextSize);
        mMiniSec.setTextSelectTextSize(selectTextSize);
        mMiniSec.setTextNormalColor(normalColor);
        mMiniSec.setTextSelectColor(selectColor);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // The numeric indices below are positions in the R.styleable.TimePickerView array, so they
        // depend on the attribute order declared there.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TimePickerView, defStyleAttr, defStyleRes);
        int defaultWidth = context.getResources().getDimensionPixelSize(R.dimen.time_pick_width);
        int defaultHeight = context.getResources().getDimensionPixelSize(R.dimen.time_pick_height);
        width = typedArray.getDimensionPixelSize(1, defaultWidth);
        height = typedArray.getDimensionPixelSize(0, defaultHeight);
        // Defaults are 12 dp for unselected text and 14 dp for selected text, converted to pixels.
        normalTextSize = typedArray.getDimensionPixelSize(3, DeviceUtils.dpToPixels(context, 12));
        selectTextSize = typedArray.getDimensionPixelSize(5, DeviceUtils.dpToPixels(context, 14));
        normalColor = typedArray.getColor(2, Color.DKGRAY);
        selectColor = typedArray.getColor(4, Color.MAGENTA);
        // The values are copied into fields before the TypedArray is recycled.
        typedArray.recycle();
    }

    public void setTimeRange(long minTimeMs, long maxTimeMs, long currentTimeMs) {
        // An empty or inverted range collapses all three values to zero; for example, (5000, 3000,
        // 4000) becomes (0, 0, 0).
        if (minTimeMs >= maxTimeMs) {
            minTimeMs = maxTimeMs = currentTimeMs = 0;
        }
        // Example: a range of 1000..5000 with current 7000 stores 5000.
        if (currentTimeMs < minTimeMs) {
            currentTimeMs = minTimeMs;
        } else if (currentTimeMs > maxTimeMs) {
            currentTimeMs = maxTimeMs;
        }
        minTime = minTimeMs;
        maxTime = maxTimeMs;
        curTime = currentTimeMs;
        refreshWheels();
    }

    /**
     * Works from the largest unit down. Each smaller wheel's range depends on whether the current
     * value sits on the minimum or maximum of the next larger unit, compared as totals since zero.
     * Example: min 65500, max 130000 and cur 65500 give hours 0..0, minutes 1..2 at 1, seconds
     * 5..59 at 5, and tenths 5..9 at 5.
     */
    private void refreshWheels() {
        int min, max, cur;
        min = (int) TimeUnit.MILLISECONDS.toHours(minTime);
        max = (int) TimeUnit.MILLISECONDS.toHours(maxTime);
        cur = (int) TimeUnit.MILLISECONDS.toHours(curTime);
        // The hour wheel shows whole hour counts without wrapping, from min to max hours.
        setupWheel(mHour, min, max, cur);
        int minHour = min, maxHour = max, curHour = cur;

        min = (int) TimeUnit.MILLISECONDS.toMinutes(minTime);
        max = (int) TimeUnit.MILLISECONDS.toMinutes(maxTime);
        cur = (int) TimeUnit.MILLISECONDS.toMinutes(curTime);
        // check hour range
        if (curHour == minHour) {
            // check if minute within range
            if (cur < min) {
                // On the minimum hour, a minute below the limit is raised by whole minutes,
                // leaving seconds and millis in place. For example, min 0:05:00 and cur 0:02:30
                // become 0:05:30.
                curTime += TimeUnit.MINUTES.toMillis(min - cur);
                cur = min;
            }
            // within time range, check for boundaries
            if (minHour == maxHour) {
                setupWheel(mMin, min % 60, max % 60, cur % 60);
            } else {
                setupWheel(mMin, min % 60, 59, cur % 60);
            }
        } else if (curHour == maxHour) {
            if (cur > max) {
                // On the maximum hour, a minute above the limit is lowered by whole minutes.
                curTime -= TimeUnit.MINUTES.toMillis(cur - max);
                cur = max;
            }
            // within time range
            setupWheel(mMin, 0, max % 60, cur % 60);
        } else {
            // Between the limits, the full 0..59 range is offered.
            setupWheel(mMin, 0, 59, cur % 60);
        }
        // The minute totals are kept for the seconds-level comparisons below.
        int minMinute = min, maxMinute = max, curMinute = cur;

        // check for second range
        min = (int) TimeUnit.MILLISECONDS.toSeconds(minTime);
        max = (int) TimeUnit.MILLISECONDS.toSeconds(maxTime);
        cur = (int) TimeUnit.MILLISECONDS.toSeconds(curTime);
        // Compared as total minutes, so this branch applies only when the current minute equals
        // minTime's minute.
        if (curMinute == minMinute) {
            // check if second within range
            if (cur < min) {
                curTime += TimeUnit.SECONDS.toMillis(min - cur);
                cur = min;
            }
            // within time range, check for boundaries
            if (curMinute == maxMinute) {
                setupWheel(mSec, min % 60, max % 60, cur % 60);
            } else {
                setupWheel(mSec, min % 60, 59, cur % 60);
            }
        } else if (curMinute == maxMinute) {
            if (cur > max) {
                curTime -= TimeUnit.SECONDS.toMillis(cur - max);
                cur = max;
            }
            setupWheel(mSec, 0, max % 60, cur % 60);
        } else {
            setupWheel(mSec, 0, 59, cur % 60);
        }
        int minSecond = min, maxSecond = max, curSecond = cur;

        // check for millisecond range
        min = (int) (minTime / 100) % 10;
        max = (int) (maxTime / 100) % 10;
        // Only the tenths digit is used; for example, 65500 ms gives 5, and smaller parts are
        // ignored by the wheel.
        cur = (int) (curTime / 100) % 10;
        if (curSecond == minSecond) {
            // check if millis within range
            if (cur < min) {
                // Raising by (min - cur) * 100 ms lifts the tenths to the minimum's tenth within
                // the same second.
                curTime += (min - cur) * 100;
                cur = min;
            }
            // within time range, check for boundaries
            if (minSecond == maxSecond) {
                setupMillisWheel(min % 10, max % 10, cur % 10);
            } else {
                setupMillisWheel(min % 10, 9, cur % 10);
            }
        } else if (curSecond == maxSecond) {
            if (cur > max) {
                curTime -= (cur - max) * 100;
                cur = max;
            }
            // within time range
            setupMillisWheel(0, max % 10, cur % 10);
        } else {
            setupMillisWheel(0, 9, cur % 10);
        }
    }

    private void setupWheel(WheelView wheelView, int min, int max, int current) {
        // Two-digit zero-padded labels for hours, minutes and seconds.
        setupWheelWithFormat(wheelView, min, max, current, "%02d");
    }

    private void setupWheelWithFormat(WheelView wheelView, int min, int max, int current, String format) {
        Log.e(TAG, min + " : " + max);
        // A new adapter is built on every refresh for the inclusive range min..max.
        WheelAdapter adapter = new NumericWheelAdapter(getContext(), min, max, format, null);
        adapter.setItemWidth(width);
        adapter.setItemHeight(height);
        wheelView.setViewAdapter(adapter);
        // The wheel item is an index counted from min; for example, range 5..59 with value 5
        // selects item 0.
        wheelView.setCurrentItem(current - min);
        // The wheel is cyclic only when it has at least four values, such as 0..3, while 0..2
        // stops at its ends.
        if (max - min >= 3) {
            wheelView.setCyclic(true);
        } else {
            wheelView.setCyclic(false);
        }
        // A single value locks the wheel so it cannot scroll.
        if (max == min) {
            wheelView.setScrollEnable(false);
        } else {
            wheelView.setScrollEnable(true);
        }
    }

    private void setupMillisWheel(int min, int max, int current) {
        // Single-digit labels for the tenths wheel.
        setupWheelWithFormat(mMiniSec, min, max, current, "%1d");
    }

    /**
     * Shared by all four wheels. The wheel argument is dropped, so the outer listener cannot tell
     * which wheel scrolled.
     */
    private WheelScrollListener wheelScrollListener = new WheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {
            if (scrollingListener != null) {
                scrollingListener.onScrollingStarted();
            }
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            if (scrollingListener != null) {
                scrollingListener.onScrollingFinished();
            }
        }
    };

}

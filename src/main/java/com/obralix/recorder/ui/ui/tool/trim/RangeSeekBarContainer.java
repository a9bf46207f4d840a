/*
 * Wraps a RangeSeekBar child and three TextViews that show the left cursor time, the selected
 * duration and the right cursor time. After inflation it finds the first RangeSeekBar child and
 * the texts by id, then registers for live cursor changes and for the final range sent on finger
 * lift. Times are truncated to tenths of a second before formatting. Tapping the underlined left
 * or right text marks that cursor as pressed and tells the SegmentListener which side was chosen.
 */
package com.obralix.recorder.ui.ui.tool.trim;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obralix.screen.recorder.R;

public class RangeSeekBarContainer extends RelativeLayout implements RangeSeekBar.OnRangeSelectListener {

    public TextView leftText, centerText, rightText;
    /**
     * The last ms values received for each side. The duration text uses both, so until a side has
     * reported, its value counts as 0.
     */
    private long leftTime, rightTime;

    private RangeSeekBar seekBar;
    private SegmentListener listener;

    private RangeSeekBar.OnCursorChangeListener seekBarListener = new RangeSeekBar.OnCursorChangeListener() {
        @Override
        public void onLeftCursorChanged(RangeSeekBar rangeSeekBar, long value, boolean fromUser) {
            Log.e("RangeSeekBarContainer", "leftAction : " + value);
            leftTime = value;
            // Falls back to the value itself when no seek bar has been found.
            long max = value;
            if (seekBar != null) {
                max = seekBar.getMax();
            }

            // The seek bar's max decides whether hours are shown. Example: 12345 truncates to
            // 12300 and prints "0:12.3" when max is an hour or less.
            leftText.setText(RangeSeekBarContainer.formatTime(leftTime / 100 * 100, max / 100 * 100));
            // Example: right 30250 and left 12345 give (302 - 123) * 100 = 17900, which prints
            // "17.9s".
            centerText.setText(RangeSeekBarContainer.formatDuration((rightTime / 100 - leftTime / 100) * 100));
        }

        @Override
        public void onRightCursorChanged(RangeSeekBar rangeSeekBar, long value, boolean fromUser) {
            Log.e("RangeSeekBarContainer", "rightAction : " + value);
            rightTime = value;
            long max = value;
            if (seekBar != null) {
                max = seekBar.getMax();
            }

            rightText.setText(RangeSeekBarContainer.formatTime(rightTime / 100 * 100, max / 100 * 100));
            centerText.setText(RangeSeekBarContainer.formatDuration((rightTime / 100 - leftTime / 100) * 100));
        }
    };

    public RangeSeekBarContainer(Context context) {
        this(context, null);
    }

    public RangeSeekBarContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBarContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //初始化子view
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        findSeekBar();

        leftText = findViewById(R.id.rangebar_container_lefttext);
        centerText = findViewById(R.id.rangebar_container_centertext);
        rightText = findViewById(R.id.rangebar_container_righttext);

        // Checked before any listener is attached to the seek bar.
        if (null == seekBar) {
            throw new IllegalStateException("You should container a RangeSeekBar");
        }

        setupTextClicks();

        if (null == leftText || null == centerText || null == rightText) {
            throw new IllegalStateException("You should container textview to display infos");
        }

        // Live updates come from cursor changes and the final values come from onRangeSelected.
        seekBar.addRangeListener(seekBarListener);
        seekBar.setInteraction(this);
    }

    /**
     * 获取子view中的RangeSeekBar对象
     */
    private void findSeekBar() {
        // Searches only direct children, and the first RangeSeekBar found wins.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RangeSeekBar) {
                seekBar = (RangeSeekBar) child;
                return;
            }
        }
    }

    private void refreshTexts() {
        // Each time is passed as its own whole duration, so the hour field appears only when that
        // time itself exceeds an hour.
        leftText.setText(formatTime(leftTime / 100 * 100, leftTime / 100 * 100));
        centerText.setText(formatDuration((rightTime / 100 - leftTime / 100) * 100));
        rightText.setText(formatTime(rightTime / 100 * 100, rightTime / 100 * 100));
    }

    /**
     * 刷新监听者视频选择区间
     */
    @Override
    public void onRangeSelected(int leftTime, int rightTime) {
        Log.e("RangeSeekBarContainer", "click : left"
                + seekBar.getLeftCursorX() + "-" + seekBar.getLeftCursorValue() + "\n"
                + "right" + seekBar.getRightCursorX() + "-" + seekBar.getRightCursorValue()
        );

        this.leftTime = leftTime;
        this.rightTime = rightTime;

        refreshTexts();
    }

    private void setupTextClicks() {
        leftText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        leftText.getPaint().setAntiAlias(true);
        leftText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the left cursor as pressed; the listener then receives true.
                seekBar.setCursorStatus(RangeSeekBar.CursorSide.LEFT);
                // 设置左游标
                applyRange(true, 0, seekBar.getRightCursorValue() - 1000, seekBar.getLeftCursorValue());
                if (listener != null) {
                    listener.onSegmentSelected(true);
                }
            }
        });

        rightText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        rightText.getPaint().setAntiAlias(true);
        rightText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the right cursor as pressed; the listener then receives false.
                seekBar.setCursorStatus(RangeSeekBar.CursorSide.RIGHT);
                // 设置右游标
                applyRange(false, seekBar.getLeftCursorValue() + 1000, seekBar.getMax(), seekBar.getRightCursorValue());
                if (listener != null) {
                    listener.onSegmentSelected(false);
                }
            }
        });
    }

    private void applyRange(boolean isLeft, int start, int end, int current) {
    }

    /**
     * 格式化时间 输出 时:分:秒.0
     *
     * @param time          时间 ms
     * @param wholeDuration 总时长 ms，超过一小时时输出小时
     * @return Format String
     */
    public static String formatTime(long time, long wholeDuration) {
        // Example: 3725400 ms with a duration over an hour gives hour 1, minute 2, second 5 and
        // tenth 4, which prints "1:02:05.4". Minutes are zero-padded only when hours are shown.
        boolean hasHour = wholeDuration > 3600 * 1000;
        int hour = (int) (time / (3600 * 1000));
        int second = (int) (time / 1000 % 60);
        int minute = (int) (time / 1000 / 60) % 60;
        int msecond = (int) (time / 100) % 10;
        StringBuilder sb = new StringBuilder();
        if (hasHour) {
            sb.append(hour).append(':');
            if (minute < 10) {
                sb.append(0);
            }
        }
        sb.append(minute).append(':');
        if (second < 10) {
            sb.append(0);
        }
        sb.append(second).append('.').append(msecond);

        return sb.toString();
    }

    /**
     * Hours are padded to two digits, while minutes and seconds are not. Minutes appear only when
     * hours or minutes are non-zero. Example: 3725400 prints "01h2m5.4s" and 17900 prints "17.9s".
     */
    public static String formatDuration(long time) {
        int hour = (int) (time / (3600 * 1000));
        int second = (int) (time / 1000 % 60);
        int minute = (int) (time / 1000 / 60) % 60;
        int msecond = (int) (time / 100 % 10);
        StringBuilder sb = new StringBuilder();
        if (hour > 0) {
            if (hour < 10) {
                sb.append(0);
            }

            sb.append(hour).append('h');
        }
        if (hour > 0 || minute > 0) {
            sb.append(minute).append('m');
        }

        sb.append(second).append('.').append(msecond);
        sb.append('s');

        return sb.toString();
    }

    public void setRangeSeekBarContainerListener(SegmentListener listener) {
        this.listener = listener;
    }

    /**
     * onSegmentSelected receives true after a tap on the left text and false after a tap on the
     * right text.
     */
    public interface SegmentListener {
        void onSegmentSelected(boolean left);
    }
}

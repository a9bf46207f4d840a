package com.obralix.recorder;

import com.obralix.screen.recorder.R;

/**
 * The attribute arrays of the app's custom views, read by index (the order aapt gives the attrs of
 * each declare-styleable).
 */
public final class Styleable {
    public static final int[] MultiTrackBar = R.styleable.MultiTrackBar;
    public static final int[] RangeSeekBar = R.styleable.RangeSeekBar;
    public static final int[] RatioLayout = R.styleable.RatioLayout;
    public static final int[] TimePickerView = R.styleable.TimePickerView;

    private Styleable() {
    }
}

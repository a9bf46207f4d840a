/*
 * Supplies a picker wheel with consecutive integers as text, mapping each item index to minValue
 * plus that index and formatting it on demand rather than storing a list.
 */
package com.obralix.recorder.ui.ui.tool.base;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Locale;

/**
 * The whole numbers from minValue to maxValue, each shown with the given format (e.g. "%02d").
 * Item index 0 is minValue.
 */
public class NumericWheelAdapter extends WheelAdapter {
    private final Context context;
    private final int minValue;
    private final int maxValue;
    private final String format;
    private final Typeface typeface;

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format, Typeface typeface) {
        this.context = context;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
        this.typeface = typeface;
    }

    @Override
    public int getItemsCount() {
        // Inclusive range: 0 to 59 gives 60 items.
        return maxValue - minValue + 1;
    }

    @Override
    public CharSequence getItemText(int index) {
        // Out-of-range indices give null, which WheelView skips when drawing.
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        int value = minValue + index;
        // Locale.US fixes the digits; index 5 with minValue 0 and "%02d" gives "05".
        return format != null ? String.format(Locale.US, format, value) : Integer.toString(value);
    }

    @Override
    public Typeface getTypeface() {
        return typeface;
    }
}

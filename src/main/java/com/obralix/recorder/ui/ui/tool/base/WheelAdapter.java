package com.obralix.recorder.ui.ui.tool.base;

import android.graphics.Typeface;

/**
 * Supplies the items of a WheelView as text, and the size of one item in pixels.
 */
public abstract class WheelAdapter {
    private int itemWidth;
    private int itemHeight;

    public abstract int getItemsCount();

    public abstract CharSequence getItemText(int index);

    public Typeface getTypeface() {
        return null;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }
}

package com.obralix.recorder.ui.ui.tool.toolview.wheel;

/**
 * Told when the user has turned a wheel to another item (item indices).
 */
public interface OnWheelValueChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}

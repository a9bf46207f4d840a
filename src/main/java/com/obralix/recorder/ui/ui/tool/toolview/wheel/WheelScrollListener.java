package com.obralix.recorder.ui.ui.tool.toolview.wheel;

/**
 * Told when the user starts and stops turning a wheel.
 */
public interface WheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}

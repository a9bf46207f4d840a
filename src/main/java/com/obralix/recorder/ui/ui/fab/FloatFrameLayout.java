/*
 * Keeps the WindowManager the view belongs to and exposes its layout params as WindowManager
 * params. Callers use these to read and change the window's x and y.
 */
package com.obralix.recorder.ui.ui.fab;

import android.content.Context;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A view that lives in its own WindowManager window.
 */
public class FloatFrameLayout extends FrameLayout {
    private WindowManager windowManager;

    public FloatFrameLayout(Context context) {
        super(context);
    }

    public void setWindowManager(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public WindowManager.LayoutParams getViewParams() {
        // Returns null before any layout params are set; FabButtonLayout checks for this.
        return (WindowManager.LayoutParams) getLayoutParams();
    }
}

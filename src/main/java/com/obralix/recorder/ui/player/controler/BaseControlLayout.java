/*
 * Gives player control views a FrameLayout base that forwards every constructor unchanged to
 * FrameLayout and calls the subclass hook onLayoutReady once XML inflation of the view and its
 * children has finished. Views built in code without inflation never receive onFinishInflate, so
 * the hook does not run for them. onLayoutReady is package-private, so only subclasses in this
 * package can implement it.
 */
package com.obralix.recorder.ui.player.controler;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class BaseControlLayout extends FrameLayout implements PlayerControl {

    /**
     * Called once the layout has been inflated.
     */
    abstract void onLayoutReady();

    public BaseControlLayout(@NonNull Context context) {
        super(context);
    }

    public BaseControlLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseControlLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaseControlLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // super.onFinishInflate() runs first, and the inflated children are already attached by
        // this point, so findViewById calls inside onLayoutReady can find them.
        onLayoutReady();
    }
}

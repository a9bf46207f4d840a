/*
 * Stacks three children in order: a full-size background image, a centred 30dp icon and centred
 * text, with the text drawn on top. The constructor flag picks the background drawable. The drag
 * hooks from FabButtonLayout drive a bound SuspendButtonLayout: it is hidden when a drag starts,
 * and on each position change it is moved and told which half of the screen the button is in.
 */
package com.obralix.recorder.ui.ui.fab;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obralix.recorder.ui.ui.menu.SuspendButtonLayout;
import com.obralix.recorder.util.DeviceUtils;
import com.obralix.screen.recorder.R;

/**
 * The round floating button: a background image, an optional centred icon and a timer text. The
 * main bubble carries the fan menu along while it is dragged; tool bubbles show only an icon.
 */
public class MainButton extends FabButtonLayout {
    private final ImageView background;
    private final ImageView icon;
    private final TextView timeText;
    private SuspendButtonLayout menu;

    public MainButton(Context context) {
        this(context, false);
    }

    public MainButton(Context context, boolean isToolButton) {
        super(context);
        background = new ImageView(context);
        background.setScaleType(ImageView.ScaleType.FIT_XY);
        background.setImageResource(isToolButton ? R.drawable.thumb_white : R.drawable.ic_home_logo);
        addView(background, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // 30dp converted to pixels.
        int iconSize = DeviceUtils.dpToPixels(context, 30);
        icon = new ImageView(context);
        addView(icon, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));

        timeText = new TextView(context);
        timeText.setTextColor(Color.WHITE);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        timeText.setGravity(Gravity.CENTER);
        // Added last, so the text draws above the icon and background.
        addView(timeText, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setIdBtn(int id) {
        // Sets the view id only.
        setId(id);
    }

    public void setBackgroundResourceBg(int resId) {
        background.setImageResource(resId);
    }

    public void setText(CharSequence text) {
        timeText.setText(text);
    }

    public void setTextColor(int color) {
        timeText.setTextColor(color);
    }

    public void setTimeTextSize(int unit, float size) {
        timeText.setTextSize(unit, size);
    }

    public void setImgResource(int resId) {
        icon.setImageResource(resId);
    }

    /**
     * The menu follows this button: it closes when a drag starts and moves with the button.
     */
    public void setBindToMenu(SuspendButtonLayout menu) {
        this.menu = menu;
    }

    @Override
    protected void onDragStarted() {
        if (menu != null) {
            // Runs once per drag, because onDragStarted fires only when the slop is first passed.
            menu.hideSuspendButton();
        }
    }

    @Override
    protected void onPositionChanged(int x, int y) {
        if (menu != null) {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            menu.moveAll(x, y);
            // True when the button's centre is in the left half, the same test stickToWall uses.
            // This runs during the edge animation as well, so the menu follows the button as it
            // slides.
            menu.updateSide(x + getWidth() / 2 < screenWidth / 2, x);
        }
    }
}

/*
 * Shows a radial pop-up menu inside one RelativeLayout: a main image button with three to six item
 * buttons stacked under it, which fan out on a half circle toward the screen centre and fold back
 * in. Callers place the stack with moveAll, pick the side with updateSide, then call openMenu or
 * closeMenu; a tap on the layout itself also closes it. suspendedStatus steps IDLE, OPENING,
 * OPENED, CLOSING and back to IDLE, and it only advances when the last button finishes moving.
 * openMenu, closeMenu and each finished move report the status to the OnSuspendListener, which
 * also receives item taps.
 */
package com.obralix.recorder.ui.ui.menu;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.SizeUtils;
import com.obralix.recorder.ui.ui.fab.FabDefaults;
import com.obralix.recorder.util.DeviceUtils;
import com.obralix.screen.recorder.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class SuspendButtonLayout extends RelativeLayout {

    /**
     * States of the menu cycle, held in suspendedStatus; OPENING and CLOSING last while the
     * buttons are moving.
     */
    public final static int IDLE = 0;
    public final static int OPENED = 1;
    public final static int CLOSING = 2;
    public final static int OPENING = 3;

    public ImageView mainButton;
    /**
     * One holder per slot, in resIds order; index k is also fan position k, so the first slot sits
     * straight above the main button and the last straight below.
     */
    private List<ButtonHolder> buttons = new ArrayList<>();
    /**
     * True when the main button is in the left half of the screen, so the fan opens to the right;
     * set by updateSide and read by both expand and collapse.
     */
    private boolean suspendedInLeft = true;
    private int suspendedStatus = IDLE;
    private float radius;
    /**
     * Number of slots, which can exceed resIds.length; the extra slots get a transparent
     * background and no image.
     */
    private int buttonCount;
    /**
     * Degrees between neighbouring slots, so the first and last are 180 apart; for 3 to 6 slots
     * the integer division is exact (90, 60, 45, 36).
     */
    private int angleStep;
    private int[] resIds;
    private OnSuspendListener suspendListener = null;
    private final int buttonPadding;
    private float screenWidth;

    public SuspendButtonLayout(@NonNull Context context, int[] resIds) {
        super(context);

        setBackgroundColor(ContextCompat.getColor(context, R.color.black_alpha_2));
        buttonPadding = DeviceUtils.dpToPixels(getContext(), 1);
        // Stays 0 if the status bar lookup throws, and screenHeight is then just the display
        // height.
        int statusBarHeight = 0;
        try {
            statusBarHeight = DeviceUtils.getStatusBarHeight(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        float screenHeight = getResources().getDisplayMetrics().heightPixels + statusBarHeight;
        // The finally block below installs the close-on-tap listener even if this setup throws.
        try {
            this.resIds = resIds;
            buttonCount = this.resIds.length;
            // Fewer than 3 ids is treated as 5 slots, the missing ids as blank slots, and more
            // than 6 is cut to 6.
            if (buttonCount < 3) {
                buttonCount = 5;
            }
            if (buttonCount > 6) buttonCount = 6;

            // For example, 5 slots give 180 / 4 = 45 degrees.
            angleStep = 180 / (buttonCount - 1);

            final float minimumScreenSize = Math.min(screenWidth, screenHeight);
            final float minimumRadius = DeviceUtils.dpToPixels(context, 60);
            // maxRadius is the smaller of 60dp and half the shorter screen side, so the fan fits
            // on screen.
            float maxRadius = minimumRadius > minimumScreenSize / 2 ? minimumScreenSize / 2 : minimumRadius;

            // For example, with 60dp = 180px and 64dp = 192px on a 1080 by 2340 screen, maxRadius
            // is min(180, 540) = 180, and radius drops from 192 to 180.
            radius = DeviceUtils.dpToPixels(context, 64);
            if (radius > maxRadius) radius = maxRadius;

            float sizeMainButton = DeviceUtils.dpToPixels(context, 36);
            // Keeps the main button no larger than the fan radius.
            if (sizeMainButton > radius) sizeMainButton = radius;

            int sizePx = (int) sizeMainButton;
            LayoutParams layoutParams = new LayoutParams(sizePx, sizePx);

            // Item buttons are added before mainButton, so the main button draws on top of the
            // collapsed stack.
            addButtons(layoutParams);
            mainButton = new ImageView(context);

            addView(mainButton, layoutParams);

            setPadding(0, 0, 0, 0);
        } finally {
            // closeMenu ignores this tap unless the menu is OPENED.
            setOnClickListener(v -> closeMenu(true));
        }

    }

    public interface OnSuspendListener {
        void onStatusChanged(int status);

        void onItemClick(@NonNull ImageView imageView, int resId);
    }


    /**
     * Same as addButtons, except that each new button starts at translation (x, y); resetButtons
     * uses it to place the replacements.
     */
    private void addButtonsAt(final LayoutParams layoutParams, int x, int y) {

        for (int k = 0; k < buttonCount; k++) {
            ImageView button = new ImageView(getContext());
            // Slots past the end of resIds get the transparent color id, which also becomes their
            // tag and the id their clicks report.
            final int resId = k < resIds.length ? resIds[k] : R.color.transparent;

            if (resId == R.color.transparent) {
                button.setBackgroundColor(ContextCompat.getColor(getContext(), resId));
            } else {
                button.setImageResource(resId);
                button.setBackgroundResource(R.drawable.thumb_white);
            }
            button.setOnClickListener(v -> {
                if (suspendListener != null) {
                    suspendListener.onItemClick(button, resId);
                }
            });

            button.setTag(resId);
            button.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
            // Hidden until moveButton shows it during an expand.
            button.setVisibility(View.GONE);
            buttons.add(new ButtonHolder(button, resId));
            addView(button, layoutParams);
            button.setTranslationX(x);
            button.setTranslationY(y);
        }
    }

    /**
     * Creates buttonCount hidden item buttons at the layout origin, all sharing the main button's
     * size params.
     */
    private void addButtons(final LayoutParams layoutParams) {

        for (int k = 0; k < buttonCount; k++) {
            ImageView button = new ImageView(getContext());
            final int resId = k < resIds.length ? resIds[k] : R.color.transparent;

            if (resId == R.color.transparent) {
                button.setBackgroundColor(ContextCompat.getColor(getContext(), resId));
            } else {
                button.setImageResource(resId);
                button.setBackgroundResource(R.drawable.thumb_white);
            }
            button.setOnClickListener(v -> {
                if (suspendListener != null) {
                    suspendListener.onItemClick(button, resId);
                }
            });

            button.setTag(resId);
            button.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
            button.setVisibility(GONE);
            buttons.add(new ButtonHolder(button, resId));
            addView(button, layoutParams);
        }
    }

    /**
     * Posted on the main looper rather than run directly; callers remove any pending copy first,
     * so only one is ever queued.
     */
    Runnable hideRunnable = () -> setVisibility(GONE);
    Handler handler = new Handler(Looper.getMainLooper());


    private class ButtonHolder {
        int resId;
        /**
         * Set by moveButton for the final slot; only that button's finished move calls
         * updateStatus, so the status changes once per open or close.
         */
        boolean isLast;
        ImageView view;

        ButtonHolder(ImageView view, int resId) {
            this.view = view;
            this.resId = resId;
        }

        /**
         * Called by resetButtons after the view has been removed from the layout.
         */
        public void clearView() {
            this.view = null;
        }
    }


    /**
     * Returns the view of the first slot whose id equals resId, or null; blank slots all share
     * R.color.transparent, so that id only finds the first blank one.
     */
    @Nullable
    public ImageView getButtonView(int resId) {
        for (ButtonHolder buttonHolder : buttons) {
            if (buttonHolder.resId == resId) {
                return buttonHolder.view;
            }
        }
        return null;
    }

    /**
     * Puts the main button and every item at the same translation, shifted by the FabDefaults dp
     * value converted to pixels, so the items lie stacked under the main button; expandButtons
     * fans out from this point.
     */
    public void moveAll(float x, float y) {

        float offset = SizeUtils.dp2px(FabDefaults.getDefaultValue());
        x += offset;
        y += offset;
        mainButton.setTranslationY(y);
        mainButton.setTranslationX(x);
        Log.e("moveAll", "x : " + x + " - y" + y);

        for (ButtonHolder holder : buttons) {
            holder.view.setTranslationX(x);
            holder.view.setTranslationY(y);
        }
    }

    /**
     * Makes the view visible even when hiding, so the fold-in can be seen; the animated path sets
     * GONE at the end. anchorX and anchorY are only logged.
     */
    private void moveButton(final ButtonHolder holder, float anchorX, float anchorY, float x, float y, boolean show, boolean last, boolean animate) {
        Log.d("SuspendDebug", "suspendedInLeft : " + suspendedInLeft + " - startX: " + anchorX + "- startY: " + anchorY + " - endX: " + x + " -endY: " + y);
        holder.view.setVisibility(View.VISIBLE);
        holder.isLast = last;
        if (animate) {
            moveAnimator.animateButton(holder, x, y, show);
        } else {
            holder.view.setTranslationY(y);
            holder.view.setTranslationX(x);
            // Without animation, the last slot advances the status at once.
            if (last) {
                updateStatus();
            }
        }
    }

    /**
     * Fades the whole layout in over 200 ms, while each button animates for 100 ms.
     */
    private void expandButtons() {
        setAlpha(0.0f);
        animate().alpha(1.0f).setDuration(200).start();
        // Fan the buttons out on a half circle around the main button
        for (int k = 0; k < buttonCount; k++) {
            float x;
            if (suspendedInLeft) {
                // For example, radius 180 on the left, slot 1 at 45 degrees: x = 180 × sin 45° ≈
                // 127 and y = -127, so up and to the right; slot 0 goes to (0, -180) and the last
                // slot to (0, 180).
                x = (float) (radius * Math.sin(angleStep * k * Math.PI / 180));
            } else {
                x = (float) (-radius * Math.sin(angleStep * k * Math.PI / 180));
            }
            float y = (float) (-radius * Math.cos(angleStep * k * Math.PI / 180));
            // The target is passed as a translation built from the main button's getX and getY.
            float anchorX = mainButton.getX();
            float anchorY = mainButton.getY();
            moveButton(buttons.get(k), anchorX, anchorY, anchorX + x, anchorY + y,
                    true, k == buttonCount - 1, true);
        }
    }

    /**
     * Reverses expandButtons: each button moves by the negated offset from where it now is. This
     * returns it to the main button when suspendedInLeft is unchanged since opening.
     */
    private void collapseButtons(boolean animation) {
        setAlpha(1.0f);
        animate().alpha(0.0f).setDuration(200).start();
        for (int k = 0; k < buttonCount; k++) {
            float x;
            if (suspendedInLeft) {
                x = (float) (-radius * Math.sin(angleStep * k * Math.PI / 180));
            } else {
                x = (float) (radius * Math.sin(angleStep * k * Math.PI / 180));
            }
            float y = (float) (radius * Math.cos(angleStep * k * Math.PI / 180));
            // The anchor here is each button's own position, whereas expand uses the main
            // button's.
            float anchorX = (buttons.get(k).view).getX();
            float anchorY = (buttons.get(k).view).getY();
            moveButton(buttons.get(k), anchorX, anchorY, anchorX + x, anchorY + y,
                    false, k == buttonCount - 1, animation);
        }
    }

    /**
     * Completes a transition when the last button stops: CLOSING becomes IDLE and hides the layout
     * on the next main-looper turn, and OPENING becomes OPENED. The listener is told the status in
     * every case.
     */
    private void updateStatus() {
        handler.removeCallbacks(hideRunnable);
        if (suspendedStatus == CLOSING) {
            suspendedStatus = IDLE;
            handler.post(hideRunnable);
        } else if (suspendedStatus == OPENING) {
            suspendedStatus = OPENED;
        }
        if (suspendListener != null) {
            suspendListener.onStatusChanged(suspendedStatus);
        }
    }

    public boolean isOpened() {
        return this.suspendedStatus == OPENED;
    }

    public boolean isIdle() {
        return this.suspendedStatus == IDLE;
    }

    /**
     * Acts only from IDLE, so repeated calls while opening or opened do nothing; the listener
     * hears OPENING before the buttons start moving.
     */
    public void openMenu() {
        if (this.suspendedStatus == IDLE) {
            setVisibility(View.VISIBLE);
            suspendedStatus = OPENING;
            if (suspendListener != null) {
                suspendListener.onStatusChanged(suspendedStatus);
            }
            expandButtons();
        }
    }

    /**
     * Acts only from OPENED; calls during OPENING, CLOSING or IDLE are ignored.
     */
    public void closeMenu(boolean animate) {
        Log.e("closeMenu", animate + "");
        if (this.suspendedStatus == OPENED) {
            suspendedStatus = CLOSING;
            if (suspendListener != null) {
                suspendListener.onStatusChanged(suspendedStatus);
            }
            // With animate false, translations are set at once, and the last button calls
            // updateStatus synchronously.
            collapseButtons(animate);
        }
    }

    public int getSuspendedStatus() {
        return suspendedStatus;
    }

    public void setOnSuspendListener(OnSuspendListener suspendListener) {
        this.suspendListener = suspendListener;
    }

    /**
     * Hides the layout on the next main-looper turn and sets IDLE at once, without telling the
     * listener or moving any buttons.
     */
    public void hideSuspendButton() {
        handler.removeCallbacks(hideRunnable);
        handler.post(hideRunnable);
        suspendedStatus = IDLE;
    }

    /**
     * The side comes from the main button's centre against half the screen width, not from isLeft;
     * for example, rawX 400 with a 100px-wide main button on a 1080px screen gives 450 < 540, so
     * left.
     */
    public void updateSide(boolean isLeft, int rawX) {
        suspendedInLeft = rawX + mainButton.getWidth() / 2 < (screenWidth / 2);
        Log.e("updateSide", " isLeft " + isLeft);
    }

    /**
     * Replaces all item buttons for new resIds; unlike the constructor, fewer than 3 ids give 3
     * slots, with the missing ones blank. It needs at least one existing button to copy its layout
     * params, and the new buttons start hidden at (x, y).
     */
    public void resetButtons(int[] resIds, int x, int y) {
        this.resIds = resIds;
        buttonCount = this.resIds.length;
        if (buttonCount <= 3) {
            buttonCount = 3;
        }
        if (buttonCount > 6) {
            buttonCount = 6;
        }

        angleStep = 180 / (buttonCount - 1);

        final LayoutParams layoutParams = (LayoutParams) buttons.get(0).view.getLayoutParams();

        for (ButtonHolder holder : buttons) {
            removeView(holder.view);
            holder.clearView();
        }
        buttons.clear();
        addButtonsAt(layoutParams, x, y);
    }

    /**
     * Show starts each button turned to -180 degrees and transparent, then overshoots into place
     * upright and opaque. Hide turns it back to -180 and fades it out with accelerate-decelerate.
     * Both take 100 ms.
     */
    private MoveAnimator moveAnimator = new MoveAnimator() {
        Interpolator overshootInterpolator = new OvershootInterpolator();
        Interpolator accelerateInterpolator = new AccelerateDecelerateInterpolator();
        float hiddenRotation = -180;
        float hiddenAlpha = 0;

        @Override
        public void animateButton(final ButtonHolder button, float x, float y, final boolean show) {
            final View view = button.view;
            if (show) {
                view.setRotation(hiddenRotation);
                view.setAlpha(hiddenAlpha);
            }
            Interpolator interpolator = show ? overshootInterpolator : accelerateInterpolator;
            float rotation = show ? 0 : hiddenRotation;
            float alpha = show ? 1 : hiddenAlpha;
            final ViewPropertyAnimator animator =
                    view.animate()
                            .translationX(x)
                            .translationY(y)
                            .rotation(rotation)
                            .alpha(alpha)
                            .setInterpolator(interpolator)
                            .setDuration(100);
            animator.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (button.isLast) {
                        updateStatus();
                    }
                    view.setVisibility(show ? View.VISIBLE : View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animator.start();
        }


    };

    /**
     * The call moveButton uses for animated moves.
     */
    public interface MoveAnimator {
        void animateButton(ButtonHolder button, float x, float y, boolean show);
    }
}

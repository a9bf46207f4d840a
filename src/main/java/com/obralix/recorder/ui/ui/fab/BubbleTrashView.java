/*
 * Acts as a floating trash target whose first inflated child is animated when the view is shown,
 * hidden, or moves into or out of its magnetism state. The magnetized flag lets showMagnetism and
 * hideMagnetism play their animators only on a real change of state. The attached flag, set and
 * cleared by the window callbacks, stops setVisibility from animating while the view is not in a
 * window. Each call loads a new AnimatorSet from resources instead of reusing one.
 */
package com.obralix.recorder.ui.ui.fab;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.obralix.screen.recorder.R;

public class BubbleTrashView extends FloatFrameLayout {

    private boolean magnetized = false;
    private boolean attached = false;

    public BubbleTrashView(Context context) {
        super(context);
        initLayout();
    }

    public void showMagnetism() {
        if (!magnetized) {
            magnetized = true;
            playAnimator(R.animator.bubble_trash_shown_magnetism_animator);
        }
    }

    public void initLayout() {
        FrameLayout.inflate(getContext(), R.layout.remove, this);
    }

    public void hideMagnetism() {
        if (magnetized) {
            magnetized = false;
            playAnimator(R.animator.bubble_trash_hide_magnetism_animator);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    public void setVisibility(int visibility) {
        // Animates only while attached and only when the value changes, so going from VISIBLE to
        // VISIBLE plays nothing; the super call still runs in every case.
        if (attached && visibility != getVisibility()) {
            if (visibility == View.VISIBLE) {
                playAnimator(R.animator.bubble_trash_shown_animator);
            } else {
                playAnimator(R.animator.bubble_trash_hide_animator);
            }
        }
        super.setVisibility(visibility);
    }

    private void playAnimator(int animatorId) {
        if (!isInEditMode()) {
            AnimatorSet animatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(
                    getContext(), animatorId);
            animatorSet.setTarget(getChildAt(0));
            animatorSet.start();
        }
    }
}

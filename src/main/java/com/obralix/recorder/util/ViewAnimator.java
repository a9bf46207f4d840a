package com.obralix.recorder.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.obralix.screen.recorder.R;

/**
 * Each method loads a fresh Animation and changes visibility only in onAnimationEnd. During the
 * motion the view keeps its previous visibility.
 */
public class ViewAnimator {
    /**
     * Slide/Drag up to show a view
     * <p/>
     *
     * @param view The view to be animated. Ex: RelativeLayout
     */
    public static void slideUp(final View view) {
        final Animation slideUpAnimation = AnimationUtils.loadAnimation(view.getContext(),
                R.anim.slide_up);
        // The listener is attached before startAnimation so the end callback cannot be missed.
        slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view becomes VISIBLE only once the slide-in finishes.
                view.setVisibility(View.VISIBLE);
            }
        });

        view.startAnimation(slideUpAnimation);
    }

    /**
     * Slide/Drag back with the reverse slide-up animation, leaving the view visible
     * <p/>
     *
     * @param view The view to be animated. Ex: RelativeLayout
     */
    public static void slideUpReverse(final View view) {
        final Animation slideUpReverseAnimation = AnimationUtils.loadAnimation(view.getContext(),
                R.anim.slide_up_reverse);
        slideUpReverseAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }
        });

        view.startAnimation(slideUpReverseAnimation);
    }

    /**
     * Slide/Drag down to hide a view
     * <p/>
     *
     * @param view The view to be animated. Ex: RelativeLayout
     */
    public static void slideDown(final View view) {
        final Animation slideDownAnimation = AnimationUtils.loadAnimation(view.getContext(),
                R.anim.slide_down);
        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE is applied after the slide-out, so the view keeps its layout space until
                // the animation ends.
                view.setVisibility(View.GONE);
            }
        });

        view.startAnimation(slideDownAnimation);
    }

    /**
     * Slide/Drag back to hide a view
     * <p/>
     *
     * @param view The view to be animated. Ex: RelativeLayout
     */
    public static void slideDownReverse(final View view) {
        final Animation slideDownReverseAnimation = AnimationUtils.loadAnimation(view.getContext(),
                R.anim.slide_down_reverse);
        slideDownReverseAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Ends GONE like slideDown, but plays slide_down_reverse.
                view.setVisibility(View.GONE);
            }
        });

        view.startAnimation(slideDownReverseAnimation);
    }
}

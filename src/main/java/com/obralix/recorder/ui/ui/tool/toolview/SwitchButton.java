package com.obralix.recorder.ui.ui.tool.toolview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obralix.screen.recorder.R;

/**
 * Toggle built from an inflated track and thumb. A click on either view flips the state with
 * animation.
 */
public class SwitchButton extends FrameLayout implements View.OnClickListener {
    private OnCheckedChangeListener checkedChangeListener;
    @BindView(R.id.switch_track)
    public View track;
    // Horizontal distance the thumb moves between the unchecked and checked positions
    private float thumbTravel;
    @BindView(R.id.switch_thumb)
    public View thumb;
    private ObjectAnimator thumbAnimator;
    private boolean checked;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setClickInterceptor(ClickInterceptor clickInterceptor) {
        // The interceptor is ignored.
    }

    public boolean isChecked() {
        return checked;
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public void setChecked(boolean newChecked, boolean animate) {
        setCheckedInternal(newChecked, animate);
    }

    private void setCheckedInternal(boolean newChecked, boolean animate) {
        // Setting the current state again does nothing: no animation, no background change and no
        // listener call.
        if (checked == newChecked) return;
        checked = newChecked;
        // Stops a running animation so the old and new animators do not both drive the thumb's
        // translation.
        if (thumbAnimator != null && thumbAnimator.isStarted()) {
            thumbAnimator.cancel();
        }
        if (animate) {
            animateThumb(checked);
            // The listener is notified only on animated changes, which includes every click.
            // setChecked(x, false) never notifies.
            if (checkedChangeListener != null)
                checkedChangeListener.onCheckedChanged(this, checked);
        } else {
            setThumbToCheckedState(checked);
            setSwitchResource(checked);
        }
    }

    private void initViews() {
        inflate(getContext(), R.layout.layout_btn_switch, this);
        ButterKnife.bind(this, this);
        thumb.setOnClickListener(this);
        this.setOnClickListener(this);
    }

    private void animateThumb(boolean isChecked) {
        // Before the first layout thumbTravel is 0, so the thumb is not moved here, only the
        // backgrounds are set. onLayout places it once the widths are known.
        if (thumbTravel == 0) {
            setSwitchResource(isChecked);
            return;
        }
        float targetTranslationX = !isChecked ? 0 : thumbTravel;
        thumbAnimator = ObjectAnimator.ofFloat(thumb, FrameLayout.TRANSLATION_X, targetTranslationX);
        thumbAnimator.setDuration(250);
        thumbAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The backgrounds switch as the slide begins, not when it finishes.
                setSwitchResource(isChecked);
            }
        });
        thumbAnimator.start();
    }

    private void setSwitchResource(boolean isChecked) {
        track.setBackgroundResource(isChecked ? R.drawable.switch_btn_track_checked : R.drawable.switch_btn_track_normal);
        thumb.setBackgroundResource(isChecked ? R.drawable.switch_btn_thumb_checked : R.drawable.switch_btn_thumb_normal);
    }

    private void setThumbToCheckedState(boolean isChecked) {
        if (thumbTravel == 0) {
            return;
        }
        float targetTranslationX = !isChecked ? 0 : thumbTravel;
        thumb.setTranslationX(targetTranslationX);
    }

    public boolean getCheckStatus() {
        return checked;
    }

    @Override
    public void onClick(View view) {
        setCheckedInternal(!checked, true);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Travel is the container width minus the thumb width. For example, 120 - 48 = 72 px.
        thumbTravel = getWidth() - thumb.getWidth();
        // Applies a checked state that was set before the widths were known. The unchecked
        // position is translation 0 and needs no update.
        if (thumbTravel != 0 && checked) {
            thumb.setTranslationX(thumbTravel);
            setSwitchResource(checked);
        }
    }

    @Override
    public void setClickable(boolean clickable) {
        // The thumb has its own click listener, so it must follow this view's clickable state.
        super.setClickable(clickable);
        thumb.setClickable(clickable);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Keeps the thumb's enabled state the same as the container's.
        thumb.setEnabled(enabled);
    }

    /**
     * Register a callback to be invoked when the checked state of this button
     * changes.
     *
     * @param listener the callback to call on checked state change
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
    }

    public interface ClickInterceptor {
    }

    /**
     * Interface definition for a callback to be invoked when the checked state changed.
     */
    public interface OnCheckedChangeListener {
        /**
         * Called when the checked state of the button has changed.
         *
         * @param buttonView The switch button view whose checked state has changed.
         * @param isChecked  The current checked state of the button
         */
        void onCheckedChanged(SwitchButton buttonView, boolean isChecked);
    }

}

/*
 * Connects SettingsFragment's @BindView fields to views in an inflated layout and clears them
 * again. ButterKnife.bind(this, view) in the fragment locates this class by its name and calls the
 * constructor. The constructor looks up each id in source and assigns the matching field; unbind
 * sets those same fields back to null so the fragment no longer holds the view tree.
 */
package com.obralix.recorder.ui.tab_settings;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obralix.screen.recorder.R;

public class SettingsFragment_ViewBinding implements Unbinder {
    /**
     * Fragment being bound. It is set to null by unbind, which is how a second unbind call is
     * detected.
     */
    private SettingsFragment fragment;

    public SettingsFragment_ViewBinding(SettingsFragment fragment, View source) {
        this.fragment = fragment;
        // Find key views
        fragment.mViewResolution = Utils.findRequiredView(source, R.id.holder_video_resolution, "field 'mViewResolution'");
        fragment.mViewQuality = Utils.findRequiredView(source, R.id.holder_video_quality, "field 'mViewQuality'");
        fragment.mViewFramRate = Utils.findRequiredView(source, R.id.holder_video_framerate, "field 'mViewFramRate'");
        fragment.mViewRecordAudio = Utils.findRequiredView(source, R.id.holder_record_audio, "field 'mViewRecordAudio'");
        fragment.mViewShakePhone = Utils.findRequiredView(source, R.id.holder_shake_phone, "field 'mViewShakePhone'");
        fragment.mViewTimer = Utils.findRequiredView(source, R.id.holder_timer, "field 'mViewTimer'");
        fragment.mViewFeedback = Utils.findRequiredView(source, R.id.holder_feedback, "field 'mViewFeedback'");
        fragment.mViewRate = Utils.findRequiredView(source, R.id.holder_rate, "field 'mViewRate'");
        fragment.viewShareApps = Utils.findRequiredView(source, R.id.holder_share_app, "field 'viewShareApps'");
        fragment.viewMoreApps = Utils.findRequiredView(source, R.id.holder_more_app, "field 'viewMoreApps'");
        fragment.mViewAds = Utils.findRequiredView(source, R.id.holder_promotion_ads, "field 'mViewAds'");
        fragment.mBtnShowTouch = Utils.findRequiredView(source, R.id.holder_show_touch, "field 'mBtnShowTouch'");
        // Typed lookups also cast the view; a view whose class does not match, such as a
        // non-TextView under tv_resolution, fails during binding.
        fragment.mTvResolution = Utils.findRequiredViewAsType(source, R.id.tv_resolution, "field 'mTvResolution'", TextView.class);
        fragment.mTvQuality = Utils.findRequiredViewAsType(source, R.id.tv_quality, "field 'mTvQuality'", TextView.class);
        fragment.mTvFrameRate = Utils.findRequiredViewAsType(source, R.id.tv_frame_rate, "field 'mTvFrameRate'", TextView.class);
        fragment.mTvVideoLocation = Utils.findRequiredViewAsType(source, R.id.tv_video_location, "field 'mTvVideoLocation'", TextView.class);
        fragment.mTvStorageMemory = Utils.findRequiredViewAsType(source, R.id.tv_storage_memory, "field 'mTvStorageMemory'", TextView.class);
        fragment.mTvShakePhone = Utils.findRequiredViewAsType(source, R.id.tv_shake_phone, "field 'mTvShakePhone'", TextView.class);
        fragment.mTvCountdownTime = Utils.findRequiredViewAsType(source, R.id.tv_countdown_time, "field 'mTvCountdownTime'", TextView.class);
        fragment.tvVersionName = Utils.findRequiredViewAsType(source, R.id.tv_version_name, "field 'tvVersionName'", TextView.class);
        fragment.mSwRecordAudio = Utils.findRequiredViewAsType(source, R.id.sw_record_audio, "field 'mSwRecordAudio'", Switch.class);
        fragment.holderLanguage = Utils.findRequiredView(source, R.id.holder_language, "field 'holderLanguage'");
    }

    @Override
    public void unbind() {
        SettingsFragment form = this.fragment;
        if (form == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields are reset, so any repeated call fails fast even if the field
        // resets below are interrupted.
        this.fragment = null;
        // Lose references for key views
        form.mViewResolution = null;
        form.mViewQuality = null;
        form.mViewFramRate = null;
        form.mViewRecordAudio = null;
        form.mViewShakePhone = null;
        form.mViewTimer = null;
        form.mViewFeedback = null;
        form.mViewRate = null;
        form.viewShareApps = null;
        form.viewMoreApps = null;
        form.mViewAds = null;
        form.mBtnShowTouch = null;
        form.mTvResolution = null;
        form.mTvQuality = null;
        form.mTvFrameRate = null;
        form.mTvVideoLocation = null;
        form.mTvStorageMemory = null;
        form.mTvShakePhone = null;
        form.mTvCountdownTime = null;
        form.tvVersionName = null;
        form.mSwRecordAudio = null;
        form.holderLanguage = null;
    }
}

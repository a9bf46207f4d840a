/*
 * Persists each settings choice into the shared AppPreferences under fixed keys that
 * SettingsFragment reads back; for example, setFrameRate(30) stores 30 under "VIDEO_FRAME_RATE".
 * The shake setting also broadcasts its new value, and the default resolution comes from
 * CodecHelper.
 */
package com.obralix.recorder.ui.tab_settings;

import android.content.Context;
import android.content.Intent;

import com.obralix.recorder.app.AppManager;
import com.obralix.recorder.preferences.AppPreferences;
import com.obralix.recorder.base.BasePresenter;
import com.obralix.recorder.capture.CodecHelper;

public class SettingsPresenterImpl<V extends SettingsView> extends BasePresenter<V> implements SettingsPresenter<V> {
    /**
     * Fetched once, when the presenter is constructed; every setter writes through this instance.
     */
    private AppPreferences preferences = AppManager.getInstance().getStorage();

    public SettingsPresenterImpl(Context context) {
        super(context);
    }

    @Override
    public void setCountdownTime(int mCurrentCountdownTime) {
        preferences.putIntPref("COUNT_DOWN", mCurrentCountdownTime);
    }

    @Override
    public void setVideoQuality(int quality) {
        preferences.putIntPref("VIDEO_QUALITY", quality);
    }

    @Override
    public void setFrameRate(int mCurrentFrameRate) {
        preferences.putIntPref("VIDEO_FRAME_RATE", mCurrentFrameRate);
    }

    @Override
    public void setVideoResolution(int mCurrentResolution) {
        preferences.putIntPref("VIDEO_RESOLUTION", mCurrentResolution);
    }

    @Override
    public void setRecordAudio(boolean checked) {
        preferences.putBooleanPref("IS_RECORD_AUDIO", checked);
    }

    @Override
    public void setShakeToStop(boolean shakeToStop) {
        preferences.putBooleanPref("IS_SHAKE_TO_STOP_RECORD", shakeToStop);
        // The action and the boolean extra share one name, so receivers registered for that action
        // get the new shake state without re-reading preferences.
        Intent intent = new Intent("com.obralix.screen.recorder.listen.shake");
        intent.putExtra("com.obralix.screen.recorder.listen.shake", shakeToStop);
        context.sendBroadcast(intent);
    }

    @Override
    public int getDefaultResolution() {
        return CodecHelper.getDefaultResolution();
    }
}

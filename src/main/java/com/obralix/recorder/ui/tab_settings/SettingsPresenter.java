/*
 * Declares what the settings screen calls to persist each choice, and to get the device's default
 * resolution when none is stored.
 */
package com.obralix.recorder.ui.tab_settings;

import com.obralix.recorder.base.Presenter;

public interface SettingsPresenter<V extends SettingsView> extends Presenter<V> {
    int getDefaultResolution();

    void setCountdownTime(int mCurrentCountdownTime);

    void setFrameRate(int mCurrentFrameRate);

    void setVideoResolution(int mCurrentResolution);

    void setRecordAudio(boolean checked);

    void setShakeToStop(boolean shakeToStop);

    void setVideoQuality(int quality);
}

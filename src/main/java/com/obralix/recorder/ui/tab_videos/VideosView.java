package com.obralix.recorder.ui.tab_videos;

import com.obralix.recorder.base.MvpView;

/**
 * updateStorageText is posted to the main thread after a video is deleted.
 */
public interface VideosView extends MvpView {
    void updateStorageText();
}

package com.obralix.recorder.ui.video_player;

import com.obralix.recorder.base.BaseView;
import com.obralix.recorder.model2.CropEffect;

import java.util.List;

public interface VideoPlayerView extends BaseView {

    /**
     * The videos to play, in list order.
     */
    void showVideos(List<CropEffect> videos);

    void showError(String message);
}

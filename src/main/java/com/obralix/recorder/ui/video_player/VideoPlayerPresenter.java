/*
 * Presenter contract for the player screen: loads every video, or only the one stored under a
 * given path.
 */
package com.obralix.recorder.ui.video_player;

import com.obralix.recorder.base.Presenter;

public interface VideoPlayerPresenter<V extends VideoPlayerView> extends Presenter<V> {
	void loadVideos();

	void loadVideoByPath(String videoPath);
}

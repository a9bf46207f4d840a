/*
 * Presenter contract for the videos tab: syncing stored videos with files on the device, renaming
 * one video, and deleting one or several.
 */
package com.obralix.recorder.ui.tab_videos;

import com.obralix.recorder.base.Presenter;
import com.obralix.recorder.model2.CropEffect;

import java.util.List;

public interface VideosPresenter<V extends VideosView> extends Presenter<V> {
    void syncVideos(Dismissible callback);
    void renameVideo(CropEffect video, String newName, VideosPresenterImpl.RenameCallback callback);
    void deleteVideos(List<CropEffect> videos);
    void deleteVideo(CropEffect video);
}

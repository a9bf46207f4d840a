/*
 * Contract the images screen uses: sync the image database with the files on disk, then call back;
 * delete the given images.
 */
package com.obralix.recorder.ui.tab_images;

import com.obralix.recorder.model2.MediaItem;
import com.obralix.recorder.base.Presenter;
import com.obralix.recorder.ui.tab_videos.Dismissible;

import java.util.List;

public interface ImagesPresenter<V extends ImagesView> extends Presenter<V> {
    void removeMissingItems(Dismissible dismissible);
    void deleteImages(List<MediaItem> images);
}

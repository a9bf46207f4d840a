/*
 * Access contract for stored images. Reads come back as LiveData or Maybe and run when observed or
 * subscribed, while inserts and deletes are plain blocking calls.
 */
package com.obralix.recorder.data.local.db;

import androidx.lifecycle.LiveData;

import com.obralix.recorder.model2.MediaItem;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.List;

public interface ImageDao {

    LiveData<List<MediaItem>> getAllImagesLive();

    Maybe<List<MediaItem>> getAllImages();

    Maybe<MediaItem> getImageByPath(String path);

    Maybe<MediaItem> getImageById(long id);

    void deleteByPath(String path);

    void insert(MediaItem image);

    void insertAll(ArrayList<MediaItem> images);

    void delete(MediaItem image);

    void deleteAll(List<MediaItem> mediaItems);
}

/*
 * Keeps the image database in step with the image files on the device and deletes selected images
 * from disk and database. removeMissingItems compares the device paths against the stored rows,
 * deletes rows whose files are gone, inserts rows for new paths through insertMedia, and then
 * calls the Dismissible.
 */
package com.obralix.recorder.ui.tab_images;

import android.content.Context;

import com.blankj.utilcode.util.FileUtils;
import com.obralix.recorder.data.local.db.ImageDao;
import com.obralix.recorder.data.local.db.MyDatabase;
import com.obralix.recorder.model2.MediaItem;
import com.obralix.recorder.base.BasePresenter;
import com.obralix.recorder.ui.tab_videos.Dismissible;
import com.obralix.recorder.util.MediaFileUtils;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagesPresenterImpl<V extends ImagesView> extends BasePresenter<V> implements ImagesPresenter<V> {
    public ImagesPresenterImpl(Context context) {
        super(context);
        this.context = context;
    }

    private ImageDao getMediaDao() {
        return MyDatabase.getInstance(context).imageDao();
    }

    @Override
    public void removeMissingItems(Dismissible dismissible) {
        final List<String> allMediaPaths = MediaFileUtils.getImagePaths(context);
        List<String> missingMediaPaths = new ArrayList<>(allMediaPaths);
        // Subscribed on the io scheduler with no observeOn, so the loop and dismiss run off the
        // main thread. On error only the stack trace is printed and dismiss is never called.
        MyDatabase.getInstance(context).imageDao()
                .getAllImages()
                .subscribeOn(Schedulers.io())
                .subscribe((mediaItemList) -> {
                    for (MediaItem media : mediaItemList) {
                        // Example: device paths {a,b,c} with rows {a,d} delete row d and leave b
                        // and c to insert.
                        if (allMediaPaths.indexOf(media.getPath().trim()) > -1) {
                            // existed
                            missingMediaPaths.remove(media.getPath());
                        } else { // exist in db but not in device
                            // remove MediaItem from db
                            MyDatabase.getInstance(context).imageDao().delete(media);
                        }
                    }
                    insertMedia(missingMediaPaths, dismissible);
                }, e -> {
                    e.printStackTrace();
                });
    }

    @Override
    public void deleteImages(List<MediaItem> images) {
        // A file that fails to delete is skipped silently; the database rows for the list are
        // removed either way.
        if (images != null && images.size() > 0) {
            for (MediaItem mediaItem : images) {
                try {
                    File file = new File(mediaItem.getPath());
                    FileUtils.delete(file);
                } catch (Exception ignored) {
                }
            }
        }
        getMediaDao().deleteAll(images);
    }

    /**
     * Inserts the existing image files among the given paths into the database,
     * then notifies the callback.
     */
    private void insertMedia(List<String> missingMediaPaths, Dismissible dismissible) {
        // Paths whose file no longer exists are skipped; name, size, path and modified time come
        // from the file.
        if (missingMediaPaths.size() > 0) {
            ArrayList<MediaItem> images = new ArrayList<>();
            for (String path : missingMediaPaths) {
                File f = FileUtils.getFileByPath(path);
                if (f != null && f.exists()) {
                    MediaItem item = new MediaItem();
                    item.setName(f.getName());
                    item.setSize(f.length());
                    item.setPath(path);
                    item.setTimeCreate(f.lastModified());
                    images.add(item);
                }
            }
            if (images.size() > 0) {
                MyDatabase.getInstance(context).imageDao().insertAll(images);
            }
        }
        // Called whether or not anything was inserted.
        dismissible.dismiss();
    }
}

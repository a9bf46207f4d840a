/*
 * Loads a stored image into the editing view and saves the edited result. loadImage queries the
 * record on an io scheduler thread and decodes its file. saveImage checks free storage, shows a
 * loading state, and asks the view's PhotoEditor for the edited bitmap. It then writes that bitmap
 * through MediaFiles, updates the file manager's record, and reports the outcome to the view.
 */
package com.obralix.recorder.ui.edit_image;

import android.content.Context;
import android.graphics.Bitmap;

import com.blankj.utilcode.util.ImageUtils;
import com.obralix.photoeditor.PhotoEditor;
import com.obralix.recorder.app.AppManager;
import com.obralix.recorder.model2.MediaItem;
import com.obralix.recorder.capture.MediaFiles;
import com.obralix.recorder.data.local.db.MyDatabase;
import com.obralix.recorder.base.BasePresenter;
import com.obralix.recorder.util.DeviceUtils;
import com.obralix.screen.recorder.R;

import io.reactivex.schedulers.Schedulers;

public class EditImagePresenterImpl<V extends EditImageView>
        extends BasePresenter<V> implements EditImagePresenter<V> {

    public EditImagePresenterImpl(Context context) {
        super(context);
    }

    /**
     * Looks up the record by id and decodes its file into a bitmap. The view is updated only if it
     * is still attached. Load errors are reported with an empty message, also only to an attached
     * view.
     */
    public void loadImage(long imageId) {
        MyDatabase.getInstance(context)
                .imageDao()
                .getImageById(imageId)
                .subscribeOn(Schedulers.io())
                .subscribe(mediaItem -> {
                    // The file is decoded after the record arrives, in the same subscriber, on the
                    // background side of the chain.
                    Bitmap bitmap = ImageUtils.getBitmap(mediaItem.getPath());
                    if (getView() != null) getView().showImage(mediaItem, bitmap);
                }, throwable -> {
                    if (getView() != null) getView().showLoadError("");
                });
    }

    private void storeImage(MediaItem mediaItem) {
        if (mediaItem != null) AppManager.getInstance().getFileManager().update(mediaItem);
    }

    public void saveImage() {
        // When storage is low the save stops before any loading is shown. hideLoading is still
        // called to clear an earlier indicator.
        if (DeviceUtils.isStorageLow()) {
            getView().showError(context.getString(R.string.error_not_enough_memory));
            getView().hideLoading();
            return;
        }
        getView().showLoading(context.getString(R.string.saving_file));
        // Saving uses two stages of callbacks: the editor hands back the rendered bitmap, and then
        // MediaFiles writes it to storage.
        getView().getImageEditor().saveImage(new PhotoEditor.OnSaveListener() {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                MediaFiles.saveBitmap(bitmap, new MediaFiles.ResultCallback<MediaItem>() {
                    @Override
                    public void onSuccess(MediaItem mediaItem) {
                        // The record is stored before the view check, so a saved file is
                        // registered even if the view has detached.
                        storeImage(mediaItem);
                        if (getView() == null) return;
                        getView().hideLoading();
                        getView().onImageSaved(mediaItem.getPath());
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        if (getView() == null) return;
                        getView().hideLoading();
                        getView().showError(context.getString(R.string.message_save_to_file_failed));
                    }
                });
            }

            @Override
            public void onSaveFailed(String message) {
                // On an editor failure, the editor's own message is passed to the view.
                if (getView() == null) return;
                getView().hideLoading();
                getView().showError(message);
            }
        });
    }
}

/*
 * Callbacks the presenter uses to show the loaded image, report load and save errors, confirm the
 * saved path, and reach the PhotoEditor.
 */
package com.obralix.recorder.ui.edit_image;

import android.graphics.Bitmap;

import com.obralix.photoeditor.PhotoEditor;
import com.obralix.recorder.model2.MediaItem;
import com.obralix.recorder.base.BaseView;

public interface EditImageView extends BaseView {

    void showImage(MediaItem imageItem, Bitmap bitmap);

    void showLoadError(String message);

    void showError(String message);

    void onImageSaved(String path);

    PhotoEditor getImageEditor();
}

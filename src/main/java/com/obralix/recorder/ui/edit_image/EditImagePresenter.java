/*
 * Presenter contract for the image editing screen, adding nothing to Presenter.
 */
package com.obralix.recorder.ui.edit_image;

import com.obralix.recorder.base.Presenter;

public interface EditImagePresenter<V extends EditImageView> extends Presenter<V> {
}

/*
 * Marker interface binding the image viewer presenter to an ImageShowView.
 */
package com.obralix.recorder.ui.image_show;

import com.obralix.recorder.base.Presenter;

public interface ImageShowPresenter<V extends ImageShowView> extends Presenter<V> {

}

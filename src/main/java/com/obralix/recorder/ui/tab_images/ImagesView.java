/*
 * Adds nothing to MvpView; it names the view ImagesPresenter is typed on.
 */
package com.obralix.recorder.ui.tab_images;

import com.obralix.recorder.base.MvpView;

public interface ImagesView extends MvpView {
}

/*
 * Binds an image row's thumbnail and checkbox views to ImageViewHolder's fields by id, and clears
 * them again on unbind. Both views are required, so a layout missing either id, or holding the
 * wrong view type, fails in the constructor.
 */
package com.obralix.recorder.ui.tab_images;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obralix.screen.recorder.R;

public class ImagesAdapter$ImageViewHolder_ViewBinding implements Unbinder {
    private ImagesAdapter.ImageViewHolder target;

    public ImagesAdapter$ImageViewHolder_ViewBinding(ImagesAdapter.ImageViewHolder target, View source) {
        this.target = target;

        target.imgThumb = Utils.findRequiredViewAsType(source, R.id.iv_image, "field 'imgThumb'", ImageView.class);
        target.cbSelect = Utils.findRequiredViewAsType(source, R.id.cb_image, "field 'cbSelect'", CheckBox.class);
    }

    @Override
    public void unbind() {
        ImagesAdapter.ImageViewHolder target = this.target;
        // Calling unbind a second time throws, since the first call nulls target.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;

        target.imgThumb = null;
        target.cbSelect = null;
    }
}

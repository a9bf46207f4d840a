/*
 * Connects the empty-state row's image field to its layout view on construction and clears it
 * again on unbind, following ButterKnife's Unbinder contract.
 */
package com.obralix.recorder.ui.tab_videos;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obralix.screen.recorder.R;

public class VideosAdapter$EmptyViewHolder_ViewBinding implements Unbinder {
  private VideosAdapter.EmptyViewHolder target;

  public VideosAdapter$EmptyViewHolder_ViewBinding(VideosAdapter.EmptyViewHolder target,
      View source) {
    this.target = target;

    // Throws if the source layout lacks this id or the view has another type; the quoted text
    // names the field in that error.
    target.imgThumb = Utils.findRequiredViewAsType(source, R.id.img_data_empty, "field 'imgThumb'", ImageView.class);
  }

  @Override
  public void unbind() {
    VideosAdapter.EmptyViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgThumb = null;
  }
}

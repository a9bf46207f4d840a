/*
 * Fills the six view fields of a video row from its inflated layout when constructed, and unbind
 * nulls them all so the holder no longer references those views; a second unbind throws.
 */
package com.obralix.recorder.ui.tab_videos;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obralix.screen.recorder.R;

public class VideosAdapter$VideoViewHolder_ViewBinding implements Unbinder {
  private VideosAdapter.VideoViewHolder target;

  public VideosAdapter$VideoViewHolder_ViewBinding(VideosAdapter.VideoViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if its id is missing from the source layout or resolves to a different
    // view class, so a layout mismatch surfaces as soon as the holder is created.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_video_name, "field 'tvTitle'", TextView.class);
    target.tvMeta = Utils.findRequiredViewAsType(source, R.id.tv_video_meta, "field 'tvMeta'", TextView.class);
    target.tvDuration = Utils.findRequiredViewAsType(source, R.id.tv_video_duration, "field 'tvDuration'", TextView.class);
    target.imgThumb = Utils.findRequiredViewAsType(source, R.id.img_video_thumb, "field 'imgThumb'", ImageView.class);
    target.cbSelect = Utils.findRequiredViewAsType(source, R.id.cbCheck, "field 'cbSelect'", CheckBox.class);
    target.imgOption = Utils.findRequiredViewAsType(source, R.id.imgOption, "field 'imgOption'", ImageView.class);
  }

  @Override
  public void unbind() {
    VideosAdapter.VideoViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields so that any later unbind reaches the check above.
    this.target = null;

    target.tvTitle = null;
    target.tvMeta = null;
    target.tvDuration = null;
    target.imgThumb = null;
    target.cbSelect = null;
    target.imgOption = null;
  }
}

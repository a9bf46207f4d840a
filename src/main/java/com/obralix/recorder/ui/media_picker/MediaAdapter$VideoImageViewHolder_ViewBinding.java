/*
 * Connects a MediaAdapter.VideoImageViewHolder to its row layout. Three image fields are looked up
 * from source, and clicks on the cv_container view are passed to the holder's onClick through a
 * debouncing listener. containerView is kept so unbind can remove that listener after nulling the
 * holder's fields. Once unbound, the binding cannot be used again.
 */
package com.obralix.recorder.ui.media_picker;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obralix.screen.recorder.R;

public class MediaAdapter$VideoImageViewHolder_ViewBinding implements Unbinder {
  private MediaAdapter.VideoImageViewHolder target;

  /**
   * Held only so unbind can detach the click listener from the same view.
   */
  private View containerView;

  public MediaAdapter$VideoImageViewHolder_ViewBinding(final MediaAdapter.VideoImageViewHolder target,
      View source) {
    this.target = target;

    View view;
    target.imgThumbnail = Utils.findRequiredViewAsType(source, R.id.imv_thumbnail, "field 'imgThumbnail'", ImageView.class);
    target.imvIsVideo = Utils.findRequiredViewAsType(source, R.id.imv_is_video, "field 'imvIsVideo'", ImageView.class);
    target.imvSelect = Utils.findRequiredViewAsType(source, R.id.imv_select, "field 'imvSelect'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.cv_container, "method 'onClick'");
    containerView = view;
    // The debouncing listener ignores clicks that follow too quickly on an earlier one, then hands
    // the clicked view to target.onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    MediaAdapter.VideoImageViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgThumbnail = null;
    target.imvIsVideo = null;
    target.imvSelect = null;

    // Detaching the listener stops it from calling into the holder after unbind.
    containerView.setOnClickListener(null);
    containerView = null;
  }
}

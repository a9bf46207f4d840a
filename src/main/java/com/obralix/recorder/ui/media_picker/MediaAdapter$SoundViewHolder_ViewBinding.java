/*
 * Binds the three views of a sound row into a MediaAdapter.SoundViewHolder and clears them on
 * unbind, as a ButterKnife Unbinder.
 */
package com.obralix.recorder.ui.media_picker;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obralix.screen.recorder.R;

public class MediaAdapter$SoundViewHolder_ViewBinding implements Unbinder {
  private MediaAdapter.SoundViewHolder target;

  public MediaAdapter$SoundViewHolder_ViewBinding(MediaAdapter.SoundViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from source or the view has another
    // class; the description string names the field in that error.
    target.tvSoundName = Utils.findRequiredViewAsType(source, R.id.tv_sound_name, "field 'tvSoundName'", TextView.class);
    target.ivPlay = Utils.findRequiredViewAsType(source, R.id.iv_play_sound, "field 'ivPlay'", ImageView.class);
    target.ivAdd = Utils.findRequiredViewAsType(source, R.id.iv_add_sound, "field 'ivAdd'", ImageView.class);
  }

  @Override
  public void unbind() {
    MediaAdapter.SoundViewHolder target = this.target;
    // A second unbind throws, since target is nulled on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvSoundName = null;
    target.ivPlay = null;
    target.ivAdd = null;
  }
}

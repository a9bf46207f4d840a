/*
 * Attaches the click handler of the merge_bgm_add_btn view to AddBgmTool.pickOrEditMusic, on top
 * of the parent multi-track binding. unbind detaches that handler and releases the stored view
 * before the parent unbinds.
 */
package com.obralix.recorder.ui.ui.tool.music;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obralix.recorder.ui.ui.tool.base.EditVideoWithMultiTrack_ViewBinding;
import com.obralix.screen.recorder.R;

/**
 * Binds the add button to pickOrEditMusic. DebouncingOnClickListener ignores clicks until the
 * handled one is released.
 */
public class AddBgmTool_ViewBinding extends EditVideoWithMultiTrack_ViewBinding {
  private AddBgmTool target;

  private View addMusicView;

  public AddBgmTool_ViewBinding(final AddBgmTool target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Throws when the source has no view with this id; the string names the bound method in that
    // error.
    view = Utils.findRequiredView(source, R.id.merge_bgm_add_btn, "method 'pickOrEditMusic'");
    addMusicView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.pickOrEditMusic();
      }
    });
  }

  @Override
  public void unbind() {
    // Unbinding twice throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    addMusicView.setOnClickListener(null);
    addMusicView = null;

    super.unbind();
  }
}

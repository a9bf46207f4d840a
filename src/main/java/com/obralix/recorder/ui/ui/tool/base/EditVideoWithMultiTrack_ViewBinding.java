/*
 * Fills the time line view fields of an EditVideoWithMultiTrack from its inflated layout and nulls
 * them again on unbind, layered on EditView_ViewBinding, whose constructor runs first and whose
 * unbind runs last.
 */
package com.obralix.recorder.ui.ui.tool.base;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import com.obralix.recorder.ui.ui.tool.toolview.MultiTrackBar;
import com.obralix.screen.recorder.R;

/**
 * Binds the time line views shared by the multi-track tools.
 */
public class EditVideoWithMultiTrack_ViewBinding extends EditView_ViewBinding {
  private EditVideoWithMultiTrack target;

  @UiThread
  public EditVideoWithMultiTrack_ViewBinding(EditVideoWithMultiTrack target, View source) {
    super(target, source);

    this.target = target;

    // Each lookup throws an exception naming the quoted field if the id is absent from source, so
    // a layout missing any of these five views cannot be bound.
    target.multiTrackBar = Utils.findRequiredViewAsType(source, R.id.multi_track_bar, "field 'multiTrackBar'", MultiTrackBar.class);
    target.mBgmPointLine = Utils.findRequiredView(source, R.id.bgm_point_line, "field 'mBgmPointLine'");
    target.mBgmCenterTime = Utils.findRequiredViewAsType(source, R.id.bgm_center_time, "field 'mBgmCenterTime'", TextView.class);
    target.mBgmPointer = Utils.findRequiredView(source, R.id.bgm_pointer, "field 'mBgmPointer'");
    target.mBgmAddBtn = Utils.findRequiredView(source, R.id.merge_bgm_add_btn, "field 'mBgmAddBtn'");
  }

  @Override
  @CallSuper
  public void unbind() {
    EditVideoWithMultiTrack target = this.target;
    // Clearing target first makes a second unbind throw instead of nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.multiTrackBar = null;
    target.mBgmPointLine = null;
    target.mBgmCenterTime = null;
    target.mBgmPointer = null;
    target.mBgmAddBtn = null;

    super.unbind();
  }
}

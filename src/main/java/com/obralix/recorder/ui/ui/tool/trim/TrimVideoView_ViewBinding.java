/*
 * Looks up the confirm view and the range seek bar by id in the inflated layout and assigns them
 * to TrimVideoView's fields, after the base binding has done its own fields. unbind clears these
 * fields before it calls the base unbind.
 */
package com.obralix.recorder.ui.ui.tool.trim;

import android.view.View;

import butterknife.internal.Utils;

import com.obralix.recorder.ui.ui.tool.base.EditView_ViewBinding;
import com.obralix.screen.recorder.R;

public class TrimVideoView_ViewBinding extends EditView_ViewBinding {
  private TrimVideoView target;

  public TrimVideoView_ViewBinding(TrimVideoView target, View source) {
    super(target, source);

    this.target = target;

    target.btnConfirm = Utils.findRequiredView(source, R.id.merge_trim_confirm, "field 'btnConfirm'");
    target.rangeSeekBar = Utils.findRequiredViewAsType(source, R.id.merge_trim_tools_seek_bar, "field 'rangeSeekBar'", RangeSeekBar.class);
  }

  @Override
  public void unbind() {
    TrimVideoView target = this.target;
    // Calling unbind a second time throws, because the target is set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnConfirm = null;
    target.rangeSeekBar = null;

    super.unbind();
  }
}

/*
 * Binds merge_bgm_add_btn to AddSubTool.addOrEditText through a ButterKnife debouncing click
 * listener, on top of the base tool bindings, and removes that link in unbind.
 */
package com.obralix.recorder.ui.ui.tool.sub;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obralix.recorder.ui.ui.tool.base.EditVideoWithMultiTrack_ViewBinding;
import com.obralix.screen.recorder.R;

public class AddSubTool_ViewBinding extends EditVideoWithMultiTrack_ViewBinding {
  private AddSubTool target;

  private View addButton;

  public AddSubTool_ViewBinding(final AddSubTool target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.merge_bgm_add_btn, "method 'addOrEditText'");
    addButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.addOrEditText();
      }
    });
  }

  @Override
  public void unbind() {
    // Unbinding twice throws, because target is nulled on the first call. The click listener is
    // removed before the base bindings are released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    addButton.setOnClickListener(null);
    addButton = null;

    super.unbind();
  }
}

/*
 * Fills CropVideoView's six Button fields from the inflated source view by id, requiring each view
 * to exist and to be a Button. unbind clears them again before it hands off to the parent binding.
 */
package com.obralix.recorder.ui.ui.tool.crop;

import android.view.View;
import android.widget.Button;

import butterknife.internal.Utils;

import com.obralix.recorder.ui.ui.tool.base.EditView_ViewBinding;
import com.obralix.screen.recorder.R;

public class CropVideoView_ViewBinding extends EditView_ViewBinding {
  private CropVideoView target;

  public CropVideoView_ViewBinding(CropVideoView target, View source) {
    super(target, source);

    this.target = target;

    // The description string names the field in the error raised when the id is missing or is not
    // a Button.
    target.btnFree = Utils.findRequiredViewAsType(source, R.id.btn_ratio_free, "field 'btnFree'", Button.class);
    target.btn11 = Utils.findRequiredViewAsType(source, R.id.btn_ratio_1_1, "field 'btn11'", Button.class);
    target.btn43 = Utils.findRequiredViewAsType(source, R.id.btn_ratio_4_3, "field 'btn43'", Button.class);
    target.btn34 = Utils.findRequiredViewAsType(source, R.id.btn_ratio_3_4, "field 'btn34'", Button.class);
    target.btn169 = Utils.findRequiredViewAsType(source, R.id.btn_ratio_16_9, "field 'btn169'", Button.class);
    target.btn916 = Utils.findRequiredViewAsType(source, R.id.btn_ratio_9_16, "field 'btn916'", Button.class);
  }

  @Override
  public void unbind() {
    CropVideoView target = this.target;
    // A second unbind throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnFree = null;
    target.btn11 = null;
    target.btn43 = null;
    target.btn34 = null;
    target.btn169 = null;
    target.btn916 = null;

    super.unbind();
  }
}

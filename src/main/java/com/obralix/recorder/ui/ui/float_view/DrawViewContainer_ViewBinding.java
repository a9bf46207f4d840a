/*
 * Fills the target's @BindView fields by looking up each id in the source view, and clears them
 * again on unbind. Every lookup is required: a missing view, or one of the wrong class for the
 * typed fields, fails with the quoted field name. The stored target reference also marks whether
 * bindings are live, so unbind works once and a second call throws.
 */
package com.obralix.recorder.ui.ui.float_view;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obralix.recorder.ui.ui.draw_view.BrushDrawingView;
import com.obralix.recorder.ui.ui.draw_view.ColorView;
import com.obralix.recorder.ui.ui.draw_view.ColorfulSeekBar;
import com.obralix.screen.recorder.R;

public class DrawViewContainer_ViewBinding implements Unbinder {
  private DrawViewContainer target;

  public DrawViewContainer_ViewBinding(DrawViewContainer target, View source) {
    this.target = target;

    // The AsType variant also checks the found view against the given class, here
    // BrushDrawingView.
    target.brushDrawingView = Utils.findRequiredViewAsType(source, R.id.bdv_view, "field 'brushDrawingView'", BrushDrawingView.class);
    target.mRootSettingBrush = Utils.findRequiredView(source, R.id.root_setting_brush, "field 'mRootSettingBrush'");
    target.colorfulSeekBar = Utils.findRequiredViewAsType(source, R.id.sk_size_brush, "field 'colorfulSeekBar'", ColorfulSeekBar.class);
    target.btnCloseSettingBrush = Utils.findRequiredView(source, R.id.btn_close_brush, "field 'btnCloseSettingBrush'");
    target.rootSettingDraw = Utils.findRequiredView(source, R.id.root_setting_draw, "field 'rootSettingDraw'");
    target.colorView = Utils.findRequiredViewAsType(source, R.id.cv_pick_color, "field 'colorView'", ColorView.class);
    target.btnCapture = Utils.findRequiredView(source, R.id.btn_capture, "field 'btnCapture'");
    target.btnEraser = Utils.findRequiredViewAsType(source, R.id.btn_eraser, "field 'btnEraser'", ImageView.class);
    target.btnRevert = Utils.findRequiredView(source, R.id.btn_revert, "field 'btnRevert'");
    target.btnBrush = Utils.findRequiredViewAsType(source, R.id.btn_brush, "field 'btnBrush'", ImageView.class);
    target.btnCloseDraw = Utils.findRequiredView(source, R.id.btn_close_setting_draw, "field 'btnCloseDraw'");
  }

  @Override
  public void unbind() {
    DrawViewContainer target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the target first makes any later unbind call fail the check above.
    this.target = null;

    // Nulls the same eleven fields the constructor set, in the same order.
    target.brushDrawingView = null;
    target.mRootSettingBrush = null;
    target.colorfulSeekBar = null;
    target.btnCloseSettingBrush = null;
    target.rootSettingDraw = null;
    target.colorView = null;
    target.btnCapture = null;
    target.btnEraser = null;
    target.btnRevert = null;
    target.btnBrush = null;
    target.btnCloseDraw = null;
  }
}

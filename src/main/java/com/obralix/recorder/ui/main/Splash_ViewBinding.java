/*
 * Fills Splash's three grant-screen fields from a source view and clears them in unbind. The
 * required-view lookups throw if an id is missing. unbind nulls target first, so a second call
 * throws IllegalStateException.
 */
package com.obralix.recorder.ui.main;

import android.view.View;
import android.widget.CheckBox;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obralix.screen.recorder.R;

public class Splash_ViewBinding implements Unbinder {
  private Splash target;

  public Splash_ViewBinding(Splash target, View source) {
    this.target = target;

    target.btnGranOverlay = Utils.findRequiredView(source, R.id.btn_gran_per, "field 'btnGranOverlay'");
    target.btnUseNoti = Utils.findRequiredView(source, R.id.btn_use_notification, "field 'btnUseNoti'");
    target.cbNeverShowAgain = Utils.findRequiredViewAsType(source, R.id.cb_never_show_again, "field 'cbNeverShowAgain'", CheckBox.class);
  }

  @Override
  public void unbind() {
    Splash target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnGranOverlay = null;
    target.btnUseNoti = null;
    target.cbNeverShowAgain = null;
  }
}

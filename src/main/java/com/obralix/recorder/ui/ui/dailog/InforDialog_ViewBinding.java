/*
 * Assigns InforDialog's four bound fields from an inflated layout and clears them on unbind. No
 * click listeners are attached, so unbind only nulls fields.
 */
package com.obralix.recorder.ui.ui.dailog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obralix.screen.recorder.R;

public class InforDialog_ViewBinding implements Unbinder {
  private InforDialog target;

  public InforDialog_ViewBinding(InforDialog target, View source) {
    this.target = target;

    target.message = Utils.findRequiredViewAsType(source, R.id.message, "field 'message'", TextView.class);
    target.mBtnCancel = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'mBtnCancel'", TextView.class);
    target.mBtnOk = Utils.findRequiredViewAsType(source, R.id.btn_ok, "field 'mBtnOk'", TextView.class);
    // fakeView is a plain View, so findRequiredView is used without a type check.
    target.fakeView = Utils.findRequiredView(source, R.id.fakeview, "field 'fakeView'");
  }

  @Override
  public void unbind() {
    InforDialog target = this.target;
    // A second unbind throws because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.message = null;
    target.mBtnCancel = null;
    target.mBtnOk = null;
    target.fakeView = null;
  }
}

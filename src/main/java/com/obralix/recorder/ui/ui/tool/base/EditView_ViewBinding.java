package com.obralix.recorder.ui.ui.tool.base;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

/**
 * EditView binds no views of its own; the subclasses' bindings extend this one.
 */
public class EditView_ViewBinding implements Unbinder {
  private EditView target;

  @UiThread
  public EditView_ViewBinding(EditView target, View source) {
    this.target = target;
  }

  @Override
  @CallSuper
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;
  }
}

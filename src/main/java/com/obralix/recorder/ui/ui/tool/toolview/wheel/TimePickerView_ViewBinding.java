/*
 * Fills the four wheel fields of a TimePickerView with views found by id in the given source view,
 * and clears them again on unbind.
 */
package com.obralix.recorder.ui.ui.tool.toolview.wheel;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obralix.screen.recorder.R;

public class TimePickerView_ViewBinding implements Unbinder {
  private TimePickerView target;

  public TimePickerView_ViewBinding(TimePickerView target, View source) {
    this.target = target;

    // Each lookup is required, so a missing id or wrong view type fails when binding, naming the
    // field in the error.
    target.mHour = Utils.findRequiredViewAsType(source, R.id.time_hour, "field 'mHour'", WheelView.class);
    target.mMin = Utils.findRequiredViewAsType(source, R.id.time_minute, "field 'mMin'", WheelView.class);
    target.mSec = Utils.findRequiredViewAsType(source, R.id.time_second, "field 'mSec'", WheelView.class);
    target.mMiniSec = Utils.findRequiredViewAsType(source, R.id.time_100ms, "field 'mMiniSec'", WheelView.class);
  }

  @Override
  public void unbind() {
    TimePickerView target = this.target;
    // A second unbind throws instead of clearing again. The target reference is dropped before its
    // fields are nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mHour = null;
    target.mMin = null;
    target.mSec = null;
    target.mMiniSec = null;
  }
}

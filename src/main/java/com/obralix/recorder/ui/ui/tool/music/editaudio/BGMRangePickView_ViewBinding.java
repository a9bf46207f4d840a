/*
 * Wires BGMRangePickView to its inflated layout: it looks up the play button, the two labels and
 * the range bar by id, assigns them to the view's fields, and routes play-button clicks to
 * onPlaySound. unbind reverses this by clearing those fields and detaching the click listener.
 */
package com.obralix.recorder.ui.ui.tool.music.editaudio;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obralix.screen.recorder.R;

public class BGMRangePickView_ViewBinding implements Unbinder {
  private BGMRangePickView target;

  private View viewPlayBtn;

  public BGMRangePickView_ViewBinding(final BGMRangePickView target, View source) {
    this.target = target;

    View view;
    // Required lookups throw with the given description if the id is missing from the layout or
    // has the wrong view type.
    view = Utils.findRequiredView(source, R.id.play_btn, "field 'btnPlay' and method 'onPlaySound'");
    target.btnPlay = Utils.castView(view, R.id.play_btn, "field 'btnPlay'", ImageView.class);
    viewPlayBtn = view;
    // The debouncing listener drops a rapid repeated click, so one tap cannot toggle playback
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPlaySound();
      }
    });
    target.curPos = Utils.findRequiredViewAsType(source, R.id.cur_position, "field 'curPos'", TextView.class);
    target.rangeSeekBar = Utils.findRequiredViewAsType(source, R.id.range_seek, "field 'rangeSeekBar'", RangeSeekBar.class);
    target.dur = Utils.findRequiredViewAsType(source, R.id.duration, "field 'dur'", TextView.class);
  }

  @Override
  public void unbind() {
    BGMRangePickView target = this.target;
    // A second unbind throws, because the target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnPlay = null;
    target.curPos = null;
    target.rangeSeekBar = null;
    target.dur = null;

    viewPlayBtn.setOnClickListener(null);
    viewPlayBtn = null;
  }
}

/*
 * Connects AudioDialogEdit's annotated fields and button handlers to views in an inflated layout,
 * and unbind undoes it. The constructor looks up each required view by id and routes the two
 * buttons' clicks to delete and done. It keeps both buttons so unbind can remove their listeners.
 * unbind clears everything once; a second call throws.
 */
package com.obralix.recorder.ui.ui.dailog;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obralix.recorder.ui.ui.tool.music.editaudio.BGMRangePickView;
import com.obralix.recorder.ui.ui.tool.toolview.SwitchButton;
import com.obralix.screen.recorder.R;

public class AudioDialogEdit_ViewBinding implements Unbinder {
  private AudioDialogEdit target;

  private View negBtnView;

  private View posBtnView;

  public AudioDialogEdit_ViewBinding(final AudioDialogEdit target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing or the view has another type, so a layout
    // change fails at bind time.
    target.tvMusicTitle = Utils.findRequiredViewAsType(source, R.id.tv_music_title, "field 'tvMusicTitle'", TextView.class);
    target.tvMusicPosition = Utils.findRequiredViewAsType(source, R.id.tv_music_position, "field 'tvMusicPosition'", TextView.class);
    target.bgmRangePickView = Utils.findRequiredViewAsType(source, R.id.bgm_range_panel, "field 'bgmRangePickView'", BGMRangePickView.class);
    target.seekBarMusic = Utils.findRequiredViewAsType(source, R.id.bgm_music_seekbar, "field 'seekBarMusic'", SeekBar.class);
    target.seekBarAudio = Utils.findRequiredViewAsType(source, R.id.bgm_audio_seekbar, "field 'seekBarAudio'", SeekBar.class);
    target.swLoop = Utils.findRequiredViewAsType(source, R.id.bgm_loop_switch, "field 'swLoop'", SwitchButton.class);
    view = Utils.findRequiredView(source, R.id.neg_btn, "method 'delete'");
    negBtnView = view;
    // DebouncingOnClickListener ignores a click that follows too quickly after an earlier one, so
    // a double tap does not call delete twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.delete();
      }
    });
    view = Utils.findRequiredView(source, R.id.pos_btn, "method 'done'");
    posBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.done();
      }
    });
  }

  @Override
  public void unbind() {
    AudioDialogEdit target = this.target;
    // The target reference is both state and guard: it is cleared first, so a second unbind hits
    // the throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvMusicTitle = null;
    target.tvMusicPosition = null;
    target.bgmRangePickView = null;
    target.seekBarMusic = null;
    target.seekBarAudio = null;
    target.swLoop = null;

    negBtnView.setOnClickListener(null);
    negBtnView = null;
    posBtnView.setOnClickListener(null);
    posBtnView = null;
  }
}

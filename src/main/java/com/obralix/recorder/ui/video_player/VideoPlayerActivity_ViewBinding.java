/*
 * Binds the player screen's views by id into the activity's fields. Six clickable views get
 * ButterKnife debouncing listeners that call the matching activity handlers. The binding keeps its
 * own reference to each clickable view so that unbind can detach those listeners after it clears
 * the fields.
 */
package com.obralix.recorder.ui.video_player;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerView;
import com.obralix.screen.recorder.R;

public class VideoPlayerActivity_ViewBinding implements Unbinder {
  private VideoPlayerActivity target;

  private View playView;
  private View previousView;
  private View nextView;
  private View shareView;
  private View backView;
  private View editView;

  public VideoPlayerActivity_ViewBinding(final VideoPlayerActivity target, View source) {
    this.target = target;

    View view;
    target.mPlayerView = Utils.findRequiredViewAsType(source, R.id.viewVideoPlayer, "field 'mPlayerView'", PlayerView.class);
    // A view that is both a field and a click target is looked up once, then cast for the field
    // and used again for the listener.
    view = Utils.findRequiredView(source, R.id.img_player_play, "field 'imgPlay' and method 'onPlayClick'");
    target.imgPlay = Utils.castView(view, R.id.img_player_play, "field 'imgPlay'", ImageView.class);
    playView = view;
    // DebouncingOnClickListener merges rapid repeated taps, so onPlayClick is not run twice for
    // one quick double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPlayClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.img_player_previous, "field 'imgPrevious' and method 'previousVideo'");
    target.imgPrevious = Utils.castView(view, R.id.img_player_previous, "field 'imgPrevious'", ImageView.class);
    previousView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.previousVideo();
      }
    });
    // These views are only assigned to fields. None of them gets a click handler.
    target.mDefaultTimeBar = Utils.findRequiredViewAsType(source, R.id.exo_progress, "field 'mDefaultTimeBar'", DefaultTimeBar.class);
    target.mHolderTimeDuration = Utils.findRequiredView(source, R.id.ll_time_duration, "field 'mHolderTimeDuration'");
    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTvTitle'", TextView.class);
    target.mToolbar = Utils.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.frBottomBanner = Utils.findRequiredViewAsType(source, R.id.fr_bottom_banner, "field 'frBottomBanner'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.img_player_next, "field 'imgNext' and method 'nextVideo'");
    target.imgNext = Utils.castView(view, R.id.img_player_next, "field 'imgNext'", ImageView.class);
    nextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nextVideo();
      }
    });
    // Share, back and edit have no field in the activity. Only a local reference is kept here, for
    // unbind.
    view = Utils.findRequiredView(source, R.id.iv_share, "method 'actionShare'");
    shareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionShare();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'actionBack'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_edit, "method 'actionEdit'");
    editView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionEdit();
      }
    });
  }

  @Override
  public void unbind() {
    VideoPlayerActivity target = this.target;
    // Calling unbind a second time throws, because the target is set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPlayerView = null;
    target.imgPlay = null;
    target.imgPrevious = null;
    target.mDefaultTimeBar = null;
    target.mHolderTimeDuration = null;
    target.mTvTitle = null;
    target.mToolbar = null;
    target.frBottomBanner = null;
    target.imgNext = null;

    // The listeners hold the target activity, so they are removed to stop the views keeping it
    // alive.
    playView.setOnClickListener(null);
    playView = null;
    previousView.setOnClickListener(null);
    previousView = null;
    nextView.setOnClickListener(null);
    nextView = null;
    shareView.setOnClickListener(null);
    shareView = null;
    backView.setOnClickListener(null);
    backView = null;
    editView.setOnClickListener(null);
    editView = null;
  }
}

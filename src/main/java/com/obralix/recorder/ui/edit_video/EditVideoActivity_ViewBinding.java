/*
 * Binds EditVideoActivity's view fields to the views of an inflated layout in the Butter Knife
 * pattern, and routes taps on the back and save buttons to the activity's close and saveVideo. The
 * constructor does all lookups at once. unbind reverses them by nulling every bound field and
 * detaching both click listeners, so it runs once, after the constructor.
 */
package com.obralix.recorder.ui.edit_video;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.exoplayer2.ui.PlayerView;
import com.obralix.photoeditor.PhotoEditorView;
import com.obralix.recorder.ui.player.controler.MergeVideoImageController;
import com.obralix.recorder.ui.player.playvideo.TOHGLPlayer;
import com.obralix.recorder.ui.ui.progress.CircleProgressView;
import com.obralix.screen.recorder.R;

public class EditVideoActivity_ViewBinding implements Unbinder {
  private EditVideoActivity target;

  /**
   * Kept only so unbind can detach the listener set on the back button.
   */
  private View backView;

  private View saveView;

  public EditVideoActivity_ViewBinding(final EditVideoActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is absent or, for the typed ones, if the view has
    // another class; the quoted text names the field in that message.
    target.holderAction = Utils.findRequiredViewAsType(source, R.id.root_edit_tool, "field 'holderAction'", LinearLayout.class);
    target.rvActionEdit = Utils.findRequiredViewAsType(source, R.id.rv_list_control, "field 'rvActionEdit'", RecyclerView.class);
    target.exoPlayerView = Utils.findRequiredViewAsType(source, R.id.player, "field 'exoPlayerView'", PlayerView.class);
    target.mergeVideoImageController = Utils.findRequiredViewAsType(source, R.id.media_controller, "field 'mergeVideoImageController'", MergeVideoImageController.class);
    target.mCompleteControl = Utils.findRequiredView(source, R.id.holder_complete_control, "field 'mCompleteControl'");
    target.mClose = Utils.findRequiredView(source, R.id.merge_trim_close, "field 'mClose'");
    target.mConfirm = Utils.findRequiredView(source, R.id.merge_trim_confirm, "field 'mConfirm'");
    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTvTitle'", TextView.class);
    target.holderListTool = Utils.findRequiredView(source, R.id.holder_list_tool, "field 'holderListTool'");
    target.circleProgressView = Utils.findRequiredViewAsType(source, R.id.circle_progress_view, "field 'circleProgressView'", CircleProgressView.class);
    target.progress = Utils.findRequiredView(source, R.id.v_progress, "field 'progress'");
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'btnCancel'", TextView.class);
    target.mPhotoEditorView = Utils.findRequiredViewAsType(source, R.id.fr_video_caontainer, "field 'mPhotoEditorView'", PhotoEditorView.class);
    target.tvStatus = Utils.findRequiredViewAsType(source, R.id.tv_status, "field 'tvStatus'", TextView.class);
    target.frBottomBanner = Utils.findRequiredViewAsType(source, R.id.fr_bottom_banner, "field 'frBottomBanner'", ViewGroup.class);
    // The back button is looked up once and used both as the btnBack field and as the click
    // target, hence the description naming both.
    view = Utils.findRequiredView(source, R.id.iv_back, "field 'btnBack' and method 'close'");
    target.btnBack = Utils.castView(view, R.id.iv_back, "field 'btnBack'", ImageView.class);
    backView = view;
    // The debouncing listener drops taps that follow too closely on one it has just handled, so
    // close runs once per burst.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.close();
      }
    });
    // Same pattern as the back button, with btn_add_effect bound as btnSave and wired to
    // saveVideo.
    view = Utils.findRequiredView(source, R.id.btn_add_effect, "field 'btnSave' and method 'saveVideo'");
    target.btnSave = Utils.castView(view, R.id.btn_add_effect, "field 'btnSave'", ImageView.class);
    saveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.saveVideo();
      }
    });
    target.playerLayout = Utils.findRequiredViewAsType(source, R.id.root_player, "field 'playerLayout'", TOHGLPlayer.class);
  }

  @Override
  public void unbind() {
    EditVideoActivity target = this.target;
    // A second unbind throws, since the target is cleared below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.holderAction = null;
    target.rvActionEdit = null;
    target.exoPlayerView = null;
    target.mergeVideoImageController = null;
    target.mCompleteControl = null;
    target.mClose = null;
    target.mConfirm = null;
    target.mTvTitle = null;
    target.holderListTool = null;
    target.circleProgressView = null;
    target.progress = null;
    target.btnCancel = null;
    target.mPhotoEditorView = null;
    target.tvStatus = null;
    target.frBottomBanner = null;
    target.btnBack = null;
    target.btnSave = null;
    target.playerLayout = null;

    // Removing the listeners drops the references to the activity held by the anonymous listener
    // classes.
    backView.setOnClickListener(null);
    backView = null;
    saveView.setOnClickListener(null);
    saveView = null;
  }
}

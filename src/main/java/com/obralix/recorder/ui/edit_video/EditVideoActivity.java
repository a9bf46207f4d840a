/*
 * Runs the screen that edits one recorded video. onCreate reads a CropEffect from a Gson string in
 * the intent. Once storage write permission is held, the presenter binds the ExoPlayer view, and
 * every open tool attaches to the shared player layout. The horizontal list opens trim, crop,
 * music, text and speed tools, each built once, inserted at index 0 of holderAction and recorded
 * in editState by an integer type (1 trim, 2 crop, 3 rotation, 4 music, 5 text, 7 speed).
 * applyEffect hands finished Effects to the presenter. showVideoInfo starts EditVideoService,
 * whose progress comes back as NamedBundle events over EventBus.
 */
package com.obralix.recorder.ui.edit_video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.blankj.utilcode.util.FragmentUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.obralix.photoeditor.PhotoEditorView;
import com.obralix.recorder.common.Identifiable;
import com.obralix.recorder.common.IntentKeys;
import com.obralix.recorder.base.BaseActivity;
import com.obralix.recorder.base.BasePresenter;
import com.obralix.recorder.app.AppManager;
import com.obralix.recorder.model.NamedBundle;
import com.obralix.recorder.model2.CropEffect;
import com.obralix.recorder.edit.model.Effect;
import com.obralix.recorder.util.DeviceUtils;
import com.obralix.recorder.util.DialogUtils;
import com.obralix.recorder.util.VideoUtils;
import com.obralix.recorder.service.EditVideoService;
import com.obralix.recorder.ui.player.controler.MergeVideoImageController;
import com.obralix.recorder.ui.player.playvideo.TOHGLPlayer;
import com.obralix.recorder.ui.share.ShareFragment;
import com.obralix.recorder.ui.ui.progress.CircleProgressView;
import com.obralix.recorder.ui.ui.tool.base.EditView;
import com.obralix.recorder.ui.ui.tool.crop.CropVideoView;
import com.obralix.recorder.ui.ui.tool.music.AddBgmTool;
import com.obralix.recorder.ui.ui.tool.speed.ChangeSpeedTool;
import com.obralix.recorder.ui.ui.tool.sub.AddSubTool;
import com.obralix.recorder.ui.ui.tool.trim.RangeSeekBar;
import com.obralix.recorder.ui.ui.tool.trim.TrimVideoView;
import com.obralix.screen.recorder.R;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;
import com.tbruyelle.rxpermissions2.RxPermissions;
import lib.util.AppLogger;
import lib.util.ListUtils;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the presenter's view, the trim bar's cursor callbacks, the tools' EditListener and
 * the player's aspect-ratio callback, so all of these calls arrive at this one instance.
 */
public class EditVideoActivity extends BaseActivity<EditVideoPresenter> implements EditVideoView,
        RangeSeekBar.OnCursorChangeListener,
        EditView.EditListener,
        AspectRatioFrameLayout.AspectRatioListener {
    @BindView(R.id.fr_video_caontainer)
    PhotoEditorView mPhotoEditorView;
    @BindView(R.id.holder_complete_control)
    View mCompleteControl;
    @BindView(R.id.merge_trim_confirm)
    View mConfirm;
    @BindView(R.id.merge_trim_close)
    View mClose;
    @BindView(R.id.tv_title)
    TextView mTvTitle;
    @BindView(R.id.iv_back)
    ImageView btnBack;
    @BindView(R.id.holder_list_tool)
    View holderListTool;
    @BindView(R.id.root_edit_tool)
    LinearLayout holderAction;
    @BindView(R.id.fr_bottom_banner)
    ViewGroup frBottomBanner;
    @BindView(R.id.rv_list_control)
    RecyclerView rvActionEdit;
    @BindView(R.id.root_player)
    TOHGLPlayer playerLayout;
    @BindView(R.id.player)
    PlayerView exoPlayerView;
    @BindView(R.id.media_controller)
    MergeVideoImageController mergeVideoImageController;
    @BindView(R.id.btn_add_effect)
    ImageView btnSave;

    @BindView(R.id.btn_cancel)
    TextView btnCancel;

    @BindView(R.id.tv_status)
    TextView tvStatus;
    @BindView(R.id.circle_progress_view)
    CircleProgressView circleProgressView;

    @BindView(R.id.v_progress)
    View progress;
    /**
     * Set only when a finish_edit event arrives; once it is added, close() discards and finishes
     * instead of returning to the tools.
     */
    private ShareFragment shareFragment;
    /**
     * Holds the last built confirmation dialog, and isShowing is checked on it before another
     * dialog is built.
     */
    private MaterialDialog editDialog;

    /**
     * Each tool field is null while that tool is closed; closeAllTools, confirmAllTools,
     * hasPendingChanges and stopTracks all treat a non-null field as an open tool.
     */
    private TrimVideoView trimView;
    private CropVideoView cropView;
    private AddBgmTool bgmTool;
    private AddSubTool subTool;
    private ChangeSpeedTool speedTool;
    /**
     * Parsed once in onCreate and not reassigned here; its path is what every tool previews and
     * what eventAction compares incoming events against.
     */
    private CropEffect videoData;
    /**
     * Created in onCreate, before onStart or onResume can reach checkStoragePermission.
     */
    private RxPermissions permissionHelper;
    /**
     * Type -1 until a picker sets it; getExportEffect reacts only to types 7 and 4.
     */
    private Effect editState = new Effect(-1);

    /**
     * The request is asynchronous, so the player is set up inside the subscription, not on return.
     * In both granted paths the presenter's initPlayer runs before the local initPlayer, which
     * binds the view and reattaches tools. On denial only a dialog is shown and the player stays
     * unbound.
     */
    @SuppressLint("CheckResult") private void checkStoragePermission() {
        if (!permissionHelper.isGranted("android.permission.WRITE_EXTERNAL_STORAGE")) {
            permissionHelper.request(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})
                    .subscribe(granted -> {
                        if (granted) {
                            presenter.initPlayer();
                            initPlayer();
                        } else {
                            DialogUtils.showMessageDialog(this, getString(R.string.read_storage_permission_are_denied)).show();
                        }
                    });
        } else {
            presenter.initPlayer();
            initPlayer();
        }
    }

    /**
     * Returns true at the first open tool that reports content, or for any non-zero rotation; a
     * null tool counts as unchanged. close() uses this to decide whether discarding needs a
     * confirmation.
     */
    private boolean hasPendingChanges() {
        if (null != trimView && trimView.hasTrimRange())
            return true;
        if (null != bgmTool && bgmTool.hasSnippets())
            return true;
        if (null != subTool && subTool.hasTextEffects())
            return true;
        if (null != cropView && cropView.hasCropArea())
            return true;
        if (null != speedTool && speedTool.hasSpeedEffects())
            return true;
        if (presenter.getRotation() != 0)
            return true;
        return false;
    }

    /**
     * Only the music, text and speed tools hold tracks here; trim and crop are not touched.
     */
    private void stopTracks() {
        if (null != bgmTool)
            bgmTool.releaseTrack();
        if (null != subTool)
            subTool.releaseTrack();
        if (null != speedTool)
            speedTool.releaseTrack();
    }

    /**
     * Order is controller player, tool tracks, then the presenter's player. The tool views stay in
     * holderAction, so a later checkStoragePermission can reattach the same tools through
     * attachPlayerToTools.
     */
    private void releaseTools() {
        mergeVideoImageController.releasePlayer();
        stopTracks();
        presenter.releasePlayer();
    }

    /**
     * Attach player to the open tools.
     */
    private void attachPlayerToTools() {
        if (null != bgmTool)
            bgmTool.attachPlayer(playerLayout);
        if (null != subTool)
            subTool.attachPlayer(playerLayout);
        if (null != speedTool)
            speedTool.attachPlayer(playerLayout);
        // Playback resumes only after every open tool holds the player layout again.
        presenter.resumePlayer();
    }

    /**
     * Returns the shared editState itself, not a new object. Example: after the speed picker was
     * last opened, the type is 7, so the speed tool's current list is copied in and returned.
     * After trim, crop, text or rotation (types 1, 2, 5, 3) the result is null.
     */
    @Override
    public Effect getExportEffect() {
        if (editState.getEffectType() == 7 && null != speedTool) {
            editState.setSpeedEffects(speedTool.getSpeedEffects());
            return editState;
        }
        if (editState.getEffectType() == 4 && null != bgmTool) {
            editState.setAudioEffects(bgmTool.getMusicSnippetInfoList());
            return editState;
        }
        return null;
    }

    /**
     * Only rewinds the controller; no tool view is built for this picker.
     */
    @Override
    public void showBackgroundPicker() {
        mergeVideoImageController.resetPlayback();
    }

    @Override
    public PlayerView getPlayerView() {
        return exoPlayerView;
    }

    /**
     * The tool is built and attached once, and later opens reuse it.
     */
    @Override
    public void showMusicPicker() {
        holderListTool.setVisibility(View.GONE);

        mergeVideoImageController.resetPlayback();
        if (bgmTool == null) {
            bgmTool = new AddBgmTool(this);
            bgmTool.setOnAction(this);
            bgmTool.attachPlayer(playerLayout);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            holderAction.addView(bgmTool, 0, param);
        }
        // Posted to the view's queue so it runs after addView has taken effect; it runs on every
        // open, including reopening an existing tool.
        bgmTool.post(() -> {
            bgmTool.setActive(true);
            bgmTool.setPreview(videoData.getPath());
        });

        // Type 4 makes getExportEffect return the music snippet list.
        editState.setEffectType(4);
    }

    /**
     * Unlike the other pickers, the cursor listener and player are attached on every call, outside
     * the creation block.
     */
    @Override
    public void showTrimPicker() {
        holderListTool.setVisibility(View.GONE);
        mergeVideoImageController.resetPlayback();

        if (trimView == null) {
            trimView = new TrimVideoView(getActivityContext());
            trimView.setOnAction(this);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            holderAction.addView(trimView, 0, param);
        }

        // Posted so the preview is loaded after the newly added view is attached.
        trimView.post(() -> trimView.setPreview(videoData.getPath()));
        trimView.setCursorListener(this);
        trimView.attachPlayer(playerLayout);
        editState.setEffectType(1);
    }

    @Override
    protected ViewGroup getBannerContainer() {
        return frBottomBanner;
    }

    @Override
    protected BasePresenter createPresenter() {
        // One presenter per activity instance, built on the activity context.
        return new EditVideoPresenterImpl<>(getActivityContext());
    }

    public void discardAndFinish() {
// Removes all previous effects and releases resources.
        presenter.clearEffects();
        // Players are released before finish so nothing keeps playing while the activity is torn
        // down.
        releaseTools();
        finish();
    }

    @OnClick(R.id.iv_back)
    public void close() {
        // Once the share fragment exists and is added, back discards effects and finishes
        // instead of returning to the tools.
        if (null != shareFragment && shareFragment.isAdded()) {
            discardAndFinish();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (presenter.hasEffects() || hasPendingChanges()) {
            DialogUtils.showConfirmDialog(this, getString(R.string.info_stop_video),
                                          (dialog, which) -> {
                                              presenter.clearEffects();
                                              closeAllTools();
                                          }, null)
                    .show();
        } else {
            closeAllTools();
        }
    }

    /**
     * Every open tool is closed through closeTool. The activity finishes only when no tool was
     * open and rotation is zero, so the first back press tears down the tools and a later one
     * leaves.
     */
    private void closeAllTools() {
        boolean noToolOpen = true;
        if (null != trimView) {
            // Each closeTool call also pauses, clears the presenter's effects, re-shows the tool
            // list and may cancel the export service, so that work repeats once per open tool.
            closeTool(1);
            noToolOpen = false;
        }
        if (null != bgmTool) {
            closeTool(4);
            noToolOpen = false;
        }
        if (null != subTool) {
            closeTool(5);
            noToolOpen = false;
        }
        if (null != cropView) {
            closeTool(2);
            noToolOpen = false;
        }
        if (null != speedTool) {
            closeTool(7);
            noToolOpen = false;
        }
        // Rotation counts as an open tool: closeTool(3) calls rotateVideo(true) and hides the edit
        // controls.
        if (presenter.getRotation() != 0) {
            closeTool(3);
            noToolOpen = false;
        }
        if (noToolOpen) {
            discardAndFinish();
        }
    }

    /**
     * Delivered on the main thread, so views can be touched directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventAction(NamedBundle namedBundle) {
        Bundle bundle = namedBundle.getExtras();
        // An event tagged with another video's path hides the overlay and is ignored. Events
        // without video_path are handled whatever video they came from.
        if (bundle != null && bundle.containsKey("video_path")) {
            String videoPath = bundle.getString("video_path");
            if (!TextUtils.equals(videoData.getPath(), videoPath)) {
                progress.setVisibility(View.GONE);
                return;
            }
        }
        // The overlay and cancel button are shown for every event name, including names no case
        // matches.
        progress.setVisibility(View.VISIBLE);
        btnCancel.setVisibility(View.VISIBLE);
        switch (namedBundle.getName()) {
            case "com.obralix.screen.recorder.start_edit":
                tvStatus.setText(getText(R.string.video_being_save).toString().toUpperCase());
                circleProgressView.setProgress(0);
                break;
            case "com.obralix.screen.recorder.data_progress":
                // A progress event without extras is dropped after the overlay has already been
                // shown.
                if (bundle == null) {
                    return;
                }
                int percent = bundle.getInt("video_progress", 0);
                // A value of 0, which is also the default when the key is missing, leaves the
                // circle unchanged.
                if (percent != 0) {
                    Log.d("eventAction", "percent :" + percent);
                    updateProgress(percent);
                }

                break;
            // The event's bundle goes to the share fragment, which is added over R.id.screen, and
            // the players are released; from then on back presses discard and finish.
            case "com.obralix.screen.recorder.finish_edit":
                tvStatus.setText(getText(R.string.done).toString().toUpperCase());
                circleProgressView.setProgress(100);
                btnCancel.setVisibility(View.GONE);
                shareFragment = ShareFragment.newInstance(bundle);
                FragmentUtils.add(getSupportFragmentManager(), shareFragment, R.id.screen);
                releaseTools();
                break;
            // The cancel button stays visible, unlike after finish_edit.
            case "com.obralix.screen.recorder.edit_fail":
                tvStatus.setText(getText(R.string.fail).toString().toUpperCase());
                circleProgressView.setProgress(0);
                break;
        }
    }

    /**
     * Posts to the main looper. Since eventAction already runs there, the new value is applied on
     * the next message rather than immediately.
     */
    private void updateProgress(int percent) {
        new Handler(Looper.getMainLooper())
                .post(() -> circleProgressView.setProgress(percent));
    }

    @Override
    public void showEditControls(int id) {
        // The id is ignored. The back icon becomes a close icon and the save button appears;
        // hideEditControls reverses both.
        btnBack.setImageDrawable(getDrawable(R.drawable.ic_close_24dp_white));
        btnSave.setVisibility(View.VISIBLE);
    }

    private void startEditService(CropEffect videoData) {
        // While the notice flag is set, confirmStartEdit is shown instead. Its button clears the
        // flag and calls back here, so the second pass starts the service.
        if (AppManager.getInstance().getStorage().shouldShowEditNotice()) {
            confirmStartEdit(videoData);
        } else {
            // The CropEffect reaches the service as a string under video_data. It is made by the
            // same Gson class that onCreate uses to read the intent extra.
            String jsonData = new Gson().toJson(videoData);
            Intent intent = new Intent(getActivityContext(), EditVideoService.class)
                    .setAction("com.obralix.screen.recorder.edit_video")
                    .putExtra("video_data", jsonData);
            // The service gets a foreground start; under the platform rule for
            // startForegroundService it must call startForeground soon after starting.
            ContextCompat.startForegroundService(getActivityContext(), intent);
            progress.setVisibility(View.VISIBLE);
            circleProgressView.setMax(100);
            circleProgressView.setProgress(0);
        }
    }

    /**
     * Shown when an export service is already running, as decided by showVideoInfo.
     */
    private void confirmReplaceEdit(CropEffect videoData) {
        // editDialog is shared with confirmStartEdit, so at most one of the two dialogs shows at a
        // time.
        if (editDialog != null && editDialog.isShowing()) return;
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activityContext);
        String message = getString(R.string.msg_alert_has_edit_video_process) +
                "\n" +
                getString(R.string.msg_confirm_start_new_process_when_conflict);
        builder.content(message);

        builder.negativeText(R.string.action_cancel);
        builder.positiveText(R.string.action_yes);
        builder.onPositive((dialog, which) -> {
            // The source file is checked on disk again at the moment of confirming; a missing file
            // shows a toast and nothing starts.
            if (videoData != null && new File(videoData.getPath()).exists()) {
                startEditService(videoData);
            } else {
                ToastUtils.showLong(getString(R.string.msg_error_file_does_not_exist));
            }
        });
        // Failures in building or showing the dialog are logged, not thrown.
        try {
            editDialog = builder.build();
            editDialog.show();
        } catch (Exception ex) {
            AppLogger.log(ex);
        }
    }

    /**
     * Calls only syncViewSize, so the overlays take the player frame's new size.
     */
    private void syncPlayerSize() {
        playerLayout.syncViewSize();
    }

    /**
     * Writes to the custom title view in the layout, not the window title.
     */
    public void setTitle(String title) {
        mTvTitle.setText(title);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so every back press goes through close() and its
        // confirmation and tool-closing rules.
        close();
    }

    /**
     * The id is not read. Playback is paused, then the effect is prepared with this activity and
     * stamped with the source path and duration before the presenter stores it.
     */
    @Override
    public void applyEffect(int id, Effect effect) {
        presenter.pausePlayer();
        effect.prepare(this);
        effect.setPathInSource(videoData.getPath());
        effect.setLength(videoData.getDurationValue());
        presenter.addEffect(effect);
    }

    /**
     * The dialog cannot be cancelled and has only a positive button. Accepting turns the notice
     * off in storage, so later exports skip this dialog.
     */
    private void confirmStartEdit(CropEffect videoData) {
        if (editDialog != null && editDialog.isShowing()) return;
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activityContext);
        builder.cancelable(false);
        builder.title(R.string.title_edit_video);
        builder.content(R.string.msg_notify_when_start_edit_video);
        builder.positiveText(R.string.got_it);
        builder.onPositive((dialog, which) -> {
            AppManager.getInstance().getStorage().setShowEditNotice(false);
            startEditService(videoData);
        });
        try {
            editDialog = builder.build();
            editDialog.show();
        } catch (Exception ex) {
            AppLogger.log(ex);
        }
    }

    @Override
    public void setRotationActive(boolean isRotate) {
        // The listeners are rebound on every call. Close asks for confirmation only while rotation
        // is non-zero.
        mConfirm.setOnClickListener(v -> applyEffect(3, presenter.buildExportEffect()));
        mClose.setOnClickListener(v -> requestCloseTool(3, presenter.getRotation() != 0));
        if (isRotate)
            showEditControls(3);
        else
            hideEditControls(3);
        // Type 3 is not read by getExportEffect, so rotation is exported through applyEffect
        // instead.
        editState.setEffectType(3);
    }

    @Override
    public void hideEditControls(int id) {
        btnBack.setImageDrawable(getDrawable(R.drawable.ic_arrow_back_white_24dp));
        btnSave.setVisibility(View.GONE);

    }

    @Override
    public void showIntroPicker() {
        // Like showBackgroundPicker, this only rewinds the controller.
        mergeVideoImageController.resetPlayback();
    }

    @Override
    public void showCropPicker() {
        holderListTool.setVisibility(View.GONE);

        mergeVideoImageController.resetPlayback();
        if (cropView == null) {
            // Built with the source video's size and the shared photo editor view; unlike the
            // other tools, its width is WRAP_CONTENT.
            cropView = new CropVideoView(this, mPhotoEditorView, VideoUtils.getVideoSize(videoData.getPath()));
            cropView.setOnAction(this);
            cropView.attachPlayer(playerLayout);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            holderAction.addView(cropView, 0, param);
            // Resizes the overlays after the crop tool has been laid out.
            cropView.post(this::syncPlayerSize);
        }
        // getExportEffect returns null for type 2, so crop output has to reach the presenter
        // through applyEffect.
        editState.setEffectType(2);
    }

    @Override
    public void showSpeedPicker() {
        holderListTool.setVisibility(View.GONE);
        mergeVideoImageController.resetPlayback();

        // The tool is built and attached once; later opens reuse it and only repeat the posted
        // preview.
        if (speedTool == null) {
            speedTool = new ChangeSpeedTool(this);
            speedTool.setOnAction(this);
            speedTool.attachPlayer(playerLayout);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            holderAction.addView(speedTool, 0, param);
        }
        speedTool.post(() -> {
            speedTool.setActive(true);
            speedTool.setPreview(videoData.getPath());
        });

        editState.setEffectType(7);
    }

    @Override
    public void showTextPicker() {
        holderListTool.setVisibility(View.GONE);
        mergeVideoImageController.resetPlayback();
        if (subTool == null) {
            // The photo editor view gets pinch zoom and an inflater before the text tool is
            // created over it, and only on first creation.
            mPhotoEditorView.setTextPinchZoomable(true);
            mPhotoEditorView.setLayoutInflater((LayoutInflater) getActivityContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            // Uses the oriented video size, while crop uses the raw size.
            subTool = new AddSubTool(this, mPhotoEditorView, VideoUtils.getOrientedVideoSize(videoData.getPath()));
            subTool.setOnAction(this);
            subTool.attachPlayer(playerLayout);
            // Added without explicit layout params, unlike the other tools.
            holderAction.addView(subTool, 0);
        }
        subTool.post(() -> {
            subTool.setActive(true);
            subTool.setPreview(videoData.getPath());
        });

        editState.setEffectType(5);
    }

    @Override
    public void showVideoInfo(CropEffect videoData) {
        // The storage check against the video size comes first. Only with enough space does a
        // running export lead to the replace dialog, and an idle one to a direct start.
        if (!DeviceUtils.hasEnoughStorage(videoData.getSize())) {
            ToastUtils.showShort(activityContext.getString(R.string.error_not_enough_memory_record));
        } else {
            if (ListUtils.isServiceRunning(activityContext, EditVideoService.class)) {
                confirmReplaceEdit(videoData);
            } else {
                startEditService(videoData);
            }
        }
    }

    @Override
    public void onRightCursorChanged(RangeSeekBar rangeSeekBar, long currentSeek, boolean fromUser) {
        // The right cursor only moves the controller's position; playback state is left alone.
        Log.e("EditVideoActivity", "rightAction " + currentSeek);
        mergeVideoImageController.updateProgress(currentSeek);
    }

    @Override
    public void onLeftCursorChanged(RangeSeekBar rangeSeekBar, long currentSeek, boolean fromUser) {
        // A change the user did not make pauses playback before the controller seeks; a drag by
        // the user leaves playback as it is.
        if (!fromUser && mergeVideoImageController.getPlayer() != null) mergeVideoImageController.getPlayer().setPlayWhenReady(false);
        Log.e("EditVideoActivity", "leftAction " + currentSeek);
        mergeVideoImageController.updateProgress(currentSeek);
    }

    /**
     * Confirms the changes of every open tool.
     */
    @OnClick(R.id.btn_add_effect)
    public void saveVideo() {
        confirmAllTools();
    }

    /**
     * Each open tool's confirm runs in a fixed order: trim, music, text, crop, speed.
     */
    private void confirmAllTools() {
        if (null != trimView) {
            trimView.confirm();
        }
        if (null != bgmTool) {
            bgmTool.confirm();
        }
        if (null != subTool) {
            subTool.confirm();
        }
        if (null != cropView) {
            cropView.confirm();
        }
        if (null != speedTool) {
            speedTool.confirm();
        }
        if (presenter.getRotation() != 0) {
            // Rotation has no tool view, so its effect is built by the presenter and passed
            // through applyEffect, as the rotation confirm button does.
            applyEffect(3, presenter.buildExportEffect());
        }
    }

    @Override
    public void requestCloseTool(int id, boolean confirmIfNeed) {
        // With confirmIfNeed false, the tool closes at once without a dialog.
        if (confirmIfNeed) {
            DialogUtils.showConfirmDialog(this, getString(R.string.info_stop_video),
                                          (dialog, which) -> closeTool(id), null)
                    .show();
        } else {
            closeTool(id);
        }
    }

    @Override
    public void closeTool(int id) {
        // This shared teardown runs before the switch, even when the tool for the id is already
        // null. Example: closeTool(1) with no trim view still pauses, clears effects, shows the
        // list and cancels a running export, then returns.
        presenter.pausePlayer();
        presenter.clearEffects();
        holderListTool.setVisibility(View.VISIBLE);
        mCompleteControl.setVisibility(View.GONE);
        if (mergeVideoImageController != null) mergeVideoImageController.clearMedia();
        if (ListUtils.isServiceRunning(activityContext, EditVideoService.class)) {
            cancelEditService();
        }
        switch (id) {
            case 1: {
                if (trimView == null)
                    return;
                holderAction.removeView(trimView);
                trimView.resetRange();
                trimView = null;
                break;
            }
            // Rotation has no view to remove, so there is no null check; rotateVideo(true) runs on
            // every call.
            case 3:
                presenter.rotateVideo(true);
                hideEditControls(3);
                break;
            case 2: {
                if (cropView == null)
                    return;
                holderAction.removeView(cropView);
                cropView.resetEditor();
                cropView = null;
                break;
            }
            case 5: {
                if (subTool == null)
                    return;
                holderAction.removeView(subTool);
                subTool.onRelease();
                subTool = null;
                break;
            }
            case 4: {
                if (bgmTool == null)
                    return;
                holderAction.removeView(bgmTool);
                bgmTool.resetTool();
                bgmTool = null;
                // Cleared so editState no longer carries this tool's snippet list.
                if (editState != null) editState.setAudioEffects(null);
                break;
            }
            case 7: {
                if (speedTool == null)
                    return;
                holderAction.removeView(speedTool);
                speedTool.onStart();
                speedTool = null;
                // Cleared so editState no longer carries this tool's speed list.
                if (editState != null) editState.setSpeedEffects(null);
                break;
            }
        }
    }

    /**
     * The cancel request reaches the same service through a foreground start, with a different
     * action.
     */
    private void cancelEditService() {
        progress.setVisibility(View.GONE);
        Intent intent = new Intent(getActivityContext(), EditVideoService.class)
                .setAction("com.obralix.screen.recorder.cancel_edit_video");
        ContextCompat.startForegroundService(getActivityContext(), intent);
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_video_activity);
        // Views are bound before any listener is set, because the listeners use the bound fields.
        ButterKnife.bind(this);
        permissionHelper = new RxPermissions(this);
        btnCancel.setOnClickListener(v -> {
            cancelEditService();
            progress.setVisibility(View.GONE);
        });

        setupToolList();

        String jsonData = getIntent().getStringExtra(IntentKeys.VIDEO_INTENT);

        // A missing or empty extra throws and ends onCreate, so videoData is never null past this
        // point.
        if (!TextUtils.isEmpty(jsonData)) {
            videoData = new Gson().fromJson(jsonData, CropEffect.class);
        } else {
            throw new NullPointerException("initVideo fail because you don't setArguments");
        }

        // The controller gets the video as its only media item.
        mergeVideoImageController.addMediaItems(new Identifiable[]{videoData});
        mergeVideoImageController.setEditVideoView(this);

        // Registered here and unregistered in onDestroy, so events are received while the activity
        // is stopped as well.
        EventBus.getDefault().register(this);
        exoPlayerView.setAspectRatioListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPause() {
        // Hiding the keyboard is attempted, and any exception from it is ignored so onPause always
        // continues.
        try {
            if (KeyboardUtils.isSoftInputVisible(this)) KeyboardUtils.hideSoftInput(this);
        } catch (Exception ignored) {
        }
        super.onPause();
        // Players are set up and released in matching pairs split on Util.SDK_INT. Up to 23,
        // checkStoragePermission runs in onResume and releaseTools in onPause; above 23 the same
        // pair runs in onStart and onStop. Changing one threshold without the others leaves a
        // player unreleased or never set up.
        if (Util.SDK_INT <= 23) {
            releaseTools();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Util.SDK_INT <= 23) {
            checkStoragePermission();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Util.SDK_INT > 23) {
            checkStoragePermission();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            releaseTools();
        }
    }

    private void initPlayer() {
        // Every ".mp4" in the name is removed for the title; for example, "clip.mp4" shows as
        // "clip".
        setTitle(videoData.getName().replace(".mp4", ""));
        exoPlayerView.setUseController(false);
        exoPlayerView.requestFocus();
        // Binds the view first, then the controller, then the stored aspect ratio, and only after
        // that reattaches the tools.
        presenter.bindPlayer(exoPlayerView, videoData);
        presenter.attachController(mergeVideoImageController);
        presenter.restoreAspectRatio();

        attachPlayerToTools();
    }

    /**
     * Sets up the horizontal list of edit tools.
     */
    private void setupToolList() {
        rvActionEdit.setLayoutManager(new LinearLayoutManager(getActivityContext(), LinearLayoutManager.HORIZONTAL, false));
        // The tool adapter comes from the presenter, which creates it.
        rvActionEdit.setAdapter(presenter.createToolAdapter());
    }

    @Override
    public void updateAspectRatio(float width, float height) {
        // Without rotation, size changes from the player frame are ignored.
        if (!presenter.hasRotation()) {
            return;
        }
        // Posted to the main looper so the presenter updates after the current layout callback
        // returns.
        new Handler(Looper.getMainLooper())
                .post(() -> presenter.updateAspectRatio(width, height));
    }

    @Override
    public void onAspectRatioUpdated(float width, float height, boolean aspectRatioMismatch) {
        // The overlays are resized first, then the presenter may adjust the ratio for rotation.
        syncPlayerSize();
        updateAspectRatio(width, height);
    }
}

/*
 * Presenter for the edit-video screen. It owns a TimedPlayer that plays the one file of the bound
 * CropEffect, builds the six-entry tool list, and routes tool taps, debounced by 300 ms, to the
 * view's pickers or to a 90-degree rotation step. Rotation is kept in degrees, with -1 meaning
 * untouched, and each rotation's container aspect ratio is cached after the upright one is
 * measured. Effects are kept one per type, newest first, and mirrored into the CropEffect.
 * initPlayer must run before bindPlayer and attachController, which use the player it creates.
 */
package com.obralix.recorder.ui.edit_video;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.obralix.recorder.model2.CropEffect;
import com.obralix.recorder.edit.model.Effect;
import com.obralix.recorder.edit.model.RotateEffect;
import com.obralix.recorder.base.BasePresenter;
import com.obralix.recorder.ui.edit_video.adapter.AdapterTool;
import com.obralix.recorder.ui.player.controler.MergeVideoImageController;
import com.obralix.recorder.ui.player.playvideo.TimedPlayer;
import com.obralix.recorder.util.VideoUtils;
import com.obralix.screen.recorder.R;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings({"FieldCanBeLocal", "unchecked"})
public class EditVideoPresenterImpl<V extends EditVideoView> extends BasePresenter<V> implements EditVideoPresenter<V>, AdapterTool.OnToolClickListener, Player.EventListener {
  // Minimum gap between handled taps, in milliseconds of elapsedRealtime.
  private static final long CLICK_DELAY = 300;
  private DefaultTrackSelector trackSelector;
  private DefaultDataSourceFactory dataSourceFactory;
  private TimedPlayer player;
  private AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
  private long lastClickTime;
  private CropEffect mediaItem;
  private List<Effect> effects;
  // Saved by releasePlayer and sought back to by resumePlayer.
  private long lastPosition;
  // Stays -1 until rotation is first used; otherwise 0 to 360 in 90-degree steps.
  private int rotation = -1;
  // Container aspect ratio per rotation in degrees; the entry for 0 is measured and the others are
  // derived from it.
  private Hashtable<Integer, Float> aspectRatios = new Hashtable<>();


  EditVideoPresenterImpl(Context context) {
    super(context);
    // Starting the clock here also drops taps made within 300 ms of creation.
    lastClickTime = SystemClock.elapsedRealtime();
  }

  // Removes only the first effect of that type; because addEffect removes before each add, at most
  // one per type exists.
  private void removeEffect(int effectType) {
    Iterator<Effect> iterator = effects.iterator();
    while (iterator.hasNext()) {
      if (iterator.next().getEffectType() == effectType) {
        iterator.remove();
        break;
      }
    }
  }

  // onItemClick matches on the same drawable ids; its intro and background cases have no entry in
  // this list.
  private List<AdapterTool.ToolItem> createTools() {
    List<AdapterTool.ToolItem> list = new ArrayList<>();
    list.add(new AdapterTool.ToolItem(R.drawable.edit_trim, context.getString(R.string.trim)));
    list.add(new AdapterTool.ToolItem(R.drawable.edit_rotate, context.getString(R.string.rotate)));
    list.add(new AdapterTool.ToolItem(R.drawable.edit_music, context.getString(R.string.music)));
    list.add(new AdapterTool.ToolItem(R.drawable.edit_text, context.getString(R.string.text)));
    list.add(new AdapterTool.ToolItem(R.drawable.edit_crop, context.getString(R.string.crop)));
    list.add(new AdapterTool.ToolItem(R.drawable.edit_speed, context.getString(R.string.speed)));

    return list;
  }

  // Needs initPlayer first for player and dataSourceFactory; the single file is wrapped in a
  // concatenating source before preparing.
  @Override
  public void bindPlayer(PlayerView playerView, CropEffect mediaItem) {
    this.mediaItem = mediaItem;
    playerView.setPlayer(player);

    // Prepare the player with the source.
    List<MediaSource> mediaSources = new ArrayList<>();
    MediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(mediaItem.getPath())));
    mediaSources.add(videoSource);

    ConcatenatingMediaSource mediaSource = new ConcatenatingMediaSource(mediaSources.toArray(new MediaSource[0]));
    player.prepare(mediaSource);
  }

  @Override
  public void rotateVideo(boolean forceStop) {
    final AspectRatioFrameLayout playerContainer = getView().getPlayerView().findViewById(R.id.exo_content_frame);

    // On first use, or with no cached upright ratio, rotation is reset to 0 and the container
    // measured so later ratios can be derived.
    if (rotation == -1 || aspectRatios.isEmpty() || aspectRatios.get(0) == null) {
      this.rotation = 0;
      computeAspectRatio(playerContainer);
    }

    // forceStop undoes the rotation: the ratio for the current angle becomes the previous one, the
    // upright ratio becomes the new one, and both go to the view. At 0 there is nothing to undo.
    if (forceStop) {
      if (rotation == 0) {
        return;
      }

      float previousAspectRatio = computeAspectRatio(playerContainer);
      rotation = 0;
      float aspectRatio = computeAspectRatio(playerContainer);
      playerContainer.setAspectRatio(aspectRatio);
      getView().updateAspectRatio(aspectRatio, previousAspectRatio);

      return;
    }

    // A normal step pauses and rewinds before rotating.
    player.setPlayWhenReady(false);
    player.seekNotifying(0L, null);
    // Successive taps give 90, 180, 270 and 360, then wrap to 90; setRotationActive treats 360 and
    // 0 as not rotated.
    if (rotation == 360 || rotation == -1) {
      rotation = 0;
    }

    rotation += 90;
    Log.d("EditVideoPresenter", "rotation: " + rotation);

    float aspectRatio = computeAspectRatio(playerContainer);
    playerContainer.setAspectRatio(aspectRatio);

    getView().setRotationActive(rotation != 360 && rotation != 0);
  }

  @Override
  public void onItemClick(int id) {
    // Example: a tap handled at 1000 ms blocks a tap at 1200 ms (200 < 300) but not one at 1300
    // ms.
    long sinceLastClick = SystemClock.elapsedRealtime() - lastClickTime;
    if (sinceLastClick < CLICK_DELAY) return;

    lastClickTime = SystemClock.elapsedRealtime();

    // While a 90–270 rotation is pending, any other tool closes tool 3 and the same tap is
    // retried after CLICK_DELAY. That delay is long enough to pass the check above.
    if (rotation > 0 && rotation < 360 && id != R.drawable.edit_rotate) {
      getView().closeTool(3);
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public void run() {
          onItemClick(id);
        }
      }, CLICK_DELAY);
      return;
    }

    switch (id) {
      case R.drawable.edit_trim:
        getView().showTrimPicker();
        break;
      case R.drawable.edit_music:
        getView().showMusicPicker();
        break;
      case R.drawable.edit_intro:
        getView().showIntroPicker();
        break;
      case R.drawable.edit_text:
        getView().showTextPicker();
        break;
      case R.drawable.edit_crop:
        getView().showCropPicker();
        break;
      case R.drawable.edit_background:
        getView().showBackgroundPicker();
        break;
      case R.drawable.edit_speed:
        getView().showSpeedPicker();
        break;
      case R.drawable.edit_rotate:
        rotateVideo(false);
        break;
    }
  }

  // Adds the user's rotation to VideoUtils.getRotation for the file; for example, 90 plus 90 gives
  // 180, which buildExportEffect negates to -180.
  public int getTotalRotation() {
    if (rotation == -1) {
      rotation = 0;
    }
    return rotation + VideoUtils.getRotation(mediaItem.getPath());
  }

  @Override
  public RecyclerView.Adapter createToolAdapter() {
    return new AdapterTool(createTools(), this);
  }

  @Override
  public void releasePlayer() {
    if (player != null) {
      player.stop();
      // The position is read before release so resumePlayer can seek back to it on a new player.
      lastPosition = player.getCurrentPosition();
      player.release();
      player = null;
    }
  }

  // True once rotation has been used, even after it is back at 0 or 360.
  @Override
  public boolean hasRotation() {
    return rotation != -1;
  }

  public boolean hasEffects() {
    return effects != null && effects.size() > 0;
  }

  @Override
  public void pausePlayer() {
    if (player != null) {
      player.setPlayWhenReady(false);
    }
  }

  // Reapplies the cached ratio for the current rotation to the player frame; does nothing when
  // none is cached.
  @Override
  public void restoreAspectRatio() {
    if (rotation == -1 || aspectRatios.isEmpty()) {
      return;
    }
    Float ratio = aspectRatios.get(rotation);
    if (ratio == null) {
      return;
    }

    EditVideoView activity = getView();
    AspectRatioFrameLayout playerContainer = activity.getPlayerView().findViewById(R.id.exo_content_frame);
    playerContainer.setAspectRatio(ratio);
  }

  // The player starts paused, with this presenter listening to its events.
  @Override
  public void initPlayer() {
    trackSelector = new DefaultTrackSelector(trackSelectionFactory);
    dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "TOHVideoPlayer"));
    player = TimedPlayer.create(context, trackSelector);
    player.setPlayWhenReady(false);
    player.addListener(this);
  }

  // The rotation is the negated total of user and file rotation, and the length comes from the
  // media item's duration.
  @Override
  public Effect buildExportEffect() {
    Effect effect = new Effect(3);

    RotateEffect rotateEffect = new RotateEffect();
    rotateEffect.setRotation(-getTotalRotation());

    Log.e("EditVideoPresenter", rotateEffect.toString());

    effect.setRotateEffect(rotateEffect);
    effect.setLength(mediaItem.getDurationValue());

    return effect;
  }

  @Override
  public void clearEffects() {
    if (effects != null) {
      effects.clear();
    }
  }

  // Only seeks to the saved position; playWhenReady is left as it is.
  @Override
  public void resumePlayer() {
    if (player != null) {
      player.seekNotifying(lastPosition, null);
    }
  }

  // Folds 360 and -1 into 0 and stores the result, so later calls and rotateVideo see 0.
  @Override
  public int getRotation() {
    if (rotation == -1 || rotation == 360) {
      rotation = 0;
    }
    return rotation;
  }

  public void ensurePlayer() {
    if (player == null) {
      return;
    }
  }

  @Override
  public void attachController(MergeVideoImageController mergeVideoImageController) {
    mergeVideoImageController.setPlayer(player);
  }

  // Replaces any effect of the same type and inserts the new one first, then adds it to the media
  // item and refreshes the shown video info.
  @Override
  public void addEffect(Effect effect) {
    if (effects == null) {
      effects = new ArrayList<>();
    }
    removeEffect(effect.getEffectType());
    effects.add(0, effect);

    //update for mediaItem
    mediaItem.addEffect(effect);

    getView().showVideoInfo(mediaItem);
  }

  // Returns the cached ratio for the current rotation, or derives and caches one. At 0, the
  // frame's width/height is stored. For 90 and 270 that entry must already exist, and the other
  // orientation is taken: for a 1080×608 frame the upright 1.78 is at least the larger ratio, so
  // 0.56 is used. For 180 and 360 the upright ratio is copied.
  private float computeAspectRatio(AspectRatioFrameLayout playerContainer) {
    if (aspectRatios.get(rotation) != null) {
      return aspectRatios.get(rotation);
    }

    final float w = playerContainer.getWidth() * 1.0f;
    final float h = playerContainer.getHeight() * 1.0f;
    float ratio0 = w / h;
    float ratio1 = h / w;
    float min = Math.min(ratio0, ratio1);
    float max = Math.max(ratio0, ratio1);

    switch (rotation) {
      case 0:
        aspectRatios.put(0, ratio0);
        rotation = 0;
        break;
      case 90:
      case 270:
        float aspectRatio = aspectRatios.get(0) >= max ? min : max;
        aspectRatios.put(rotation, aspectRatio);
        break;
      case 180:
      case 360:
        if (aspectRatios != null) {
          aspectRatios.put(rotation, aspectRatios.get(0));
        }
        break;
      default:
        break;
    }
    return aspectRatios.get(rotation);
  }

  // Rotates the texture content about its centre, then scales so the rotated bounds map back onto
  // the view. For 1080×608 at 90 degrees the bounds are 608×1080, so scaleX is about 1.78 and
  // scaleY about 0.56. Rotation 0 or an unmeasured view clears the transform.
  public static void applyRotation(final TextureView textureView, final int rotation) {
    final int w = textureView.getWidth();
    final int h = textureView.getHeight();
    if (w == 0 || h == 0 || rotation == 0) {
      textureView.setTransform(null);
      return;
    }

    Matrix matrix = new Matrix();

    final float cx = w / 2.0f;
    final float cy = h / 2.0f;
    matrix.postRotate(rotation, cx, cy);

    RectF rectSrc = new RectF(0, 0, w, h);
    RectF rectFit = new RectF();

    matrix.mapRect(rectFit, rectSrc);

    float scaleX = w / rectFit.width();
    float scaleY = h / rectFit.height();

    matrix.postScale(scaleX, scaleY, cx, cy);

    textureView.setTransform(matrix);
  }

  // Compares the cached ratio for the current rotation with newAspectRatio exactly. On a match,
  // the texture view is hidden, transformed with applyRotation and shown again. Otherwise it is
  // hidden and the frame takes the cached ratio; only the matching branch makes it visible.
  @Override
  public void updateAspectRatio(float newAspectRatio, float previousAspectRatio) {
    if (getView() == null || getView().getPlayerView() == null) {
      return;
    }

    Float ratio = aspectRatios.get(rotation);
    if (ratio == null) {
      return;
    }

    if (ratio == newAspectRatio) {
      // Assumes the PlayerView renders to a TextureView; the cast throws otherwise.
      TextureView textureView = (TextureView) getView().getPlayerView().getVideoSurfaceView();
      textureView.setVisibility(View.INVISIBLE);
      applyRotation(textureView, getRotation());
      textureView.setVisibility(View.VISIBLE);
      ensurePlayer();
      return;
    }

    AspectRatioFrameLayout playerContainer = getView().getPlayerView().findViewById(R.id.exo_content_frame);
    TextureView textureView = (TextureView) getView().getPlayerView().getVideoSurfaceView();
    textureView.setVisibility(View.INVISIBLE);
    playerContainer.setAspectRatio(ratio);
  }

  @Override
  public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    Player.EventListener.super.onTimelineChanged(timeline, manifest, reason);
  }

  @Override
  public void onLoadingChanged(boolean isLoading) {
    Player.EventListener.super.onLoadingChanged(isLoading);
  }

  @Override
  public void onSeekProcessed() {
    Player.EventListener.super.onSeekProcessed();
  }

  // The only callback left empty; the others delegate to the interface's defaults.
  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}

  @Override
  public void onPositionDiscontinuity(int reason) {
    Player.EventListener.super.onPositionDiscontinuity(reason);
  }

  @Override
  public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    Player.EventListener.super.onPlaybackParametersChanged(playbackParameters);
  }

  @Override
  public void onPlayerError(ExoPlaybackException error) {
    Player.EventListener.super.onPlayerError(error);
  }

  @Override
  public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    Player.EventListener.super.onTracksChanged(trackGroups, trackSelections);
  }

  @Override
  public void onRepeatModeChanged(int repeatMode) {
    Player.EventListener.super.onRepeatModeChanged(repeatMode);
  }

  @Override
  public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    Player.EventListener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
  }
}

/*
 * Plays recorded videos full screen with ExoPlayer. It works either on one video given by path or
 * on a list from the database with previous and next buttons. onCreate only reads the intent.
 * onResume checks the storage permission and asks the presenter for videos, and the presenter
 * calls back showVideos, which picks the current video and builds the player through
 * initializePlayer. onPause releases the player and keeps its position, so every resume rebuilds
 * the player and seeks back to that position. The fields playWhenReady, playbackEnded,
 * currentIndex and currentVideo keep the play icon, the nav buttons and the title in step with the
 * player.
 */
package com.obralix.recorder.ui.video_player;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TimeBar;
import com.obralix.recorder.base.BaseActivity;
import com.obralix.recorder.base.BasePresenter;
import com.obralix.recorder.common.IntentKeys;
import com.obralix.recorder.model2.CropEffect;
import com.obralix.recorder.util.ActivityLauncher;
import com.obralix.recorder.util.DialogUtils;
import com.obralix.recorder.util.ShareUtils;
import com.obralix.screen.recorder.R;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.audio.AudioAttributes;

import java.io.File;
import java.util.List;

public class VideoPlayerActivity extends BaseActivity<VideoPlayerPresenter> implements VideoPlayerView {

	@BindView(R.id.viewVideoPlayer)
	PlayerView mPlayerView;
	@BindView(R.id.img_player_play)
	ImageView imgPlay;
	@BindView(R.id.img_player_previous)
	ImageView imgPrevious;
	@BindView(R.id.exo_progress)
	DefaultTimeBar mDefaultTimeBar;
	@BindView(R.id.ll_time_duration)
	View mHolderTimeDuration;
	@BindView(R.id.tv_title)
	TextView mTvTitle;
	@BindView(R.id.toolbar)
	View mToolbar;
	@BindView(R.id.fr_bottom_banner)
	ViewGroup frBottomBanner;
	@BindView(R.id.img_player_next)
	ImageView imgNext;
	private DataSource.Factory dataSourceFactory;
	private SimpleExoPlayer player;
	/**
	 * Copies the player's own play flag. The state listener keeps it up to date, and it is reused
	 * when the player is rebuilt.
	 */
	public boolean playWhenReady = true;

	com.tbruyelle.rxpermissions2.RxPermissions permissionHelper = new com.tbruyelle.rxpermissions2.RxPermissions(this);

	/**
	 * Videos load only once write-storage permission is held. If it is missing, a grant loads them
	 * and a denial shows a message. This runs on every resume; after a denial only a new intent
	 * asks again.
	 */
	@SuppressLint("CheckResult")
	private void checkStoragePermission() {
		if (!permissionHelper.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			if (storageDenied) return;
			permissionHelper.request(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}).subscribe(
				granted -> {
					if(granted) {
						requestVideos();
					} else {
						storageDenied = true;
						DialogUtils
								.showMessageDialog(this, getString(R.string.read_storage_permission_are_denied));
					}
				});
		} else {
			requestVideos();
		}
	}

	/**
	 * For a list of three, index 0 hides previous, index 2 hides next, and index 1 shows both. In
	 * single mode both are hidden, since the list has only one element.
	 */
	private void updateNavButtons() {
		if(singleVideoMode){
			imgNext.setVisibility(View.INVISIBLE);
			imgPrevious.setVisibility(View.INVISIBLE);
		} else {
			imgPrevious.setVisibility(currentIndex == 0 ? View.INVISIBLE : View.VISIBLE);
			imgNext.setVisibility(currentIndex != (videoList.size() - 1) ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private void requestVideos(){
		if (presenter != null) {
			// In single mode the index is forced to 0 because the presenter answers with a list of
			// one.
			if (singleVideoMode) {
				currentIndex =0;
				presenter.loadVideoByPath(videoPath);
			} else {
				presenter.loadVideos();
			}
		}
	}



	private com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector;
	private com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory trackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
	AudioAttributes audioAttributes;
	/**
	 * Set when playback reaches its end, so that the next play click starts again from 0 instead
	 * of just resuming.
	 */
	public boolean playbackEnded;
	private String videoPath;
	/**
	 * Remembers whether playback was running when a scrub began.
	 */
	private boolean resumeAfterScrub;
	/**
	 * Remembers a denied permission request, so that onResume does not keep asking.
	 */
	private boolean storageDenied;

	/**
	 * releasePlayer first stores any previous player's position in playbackPosition, so
	 * the new player seeks back to it below.
	 */
	private void initializePlayer() {
		Log.d("VideoPlayerActivity", "initializePlayer");
		releasePlayer();
		trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(activityContext, trackSelectionFactory);
		dataSourceFactory = new DefaultDataSourceFactory(activityContext, Util.getUserAgent(activityContext, "TOHVideoPlayer"));
		AudioAttributes.Builder builder = new AudioAttributes.Builder();

		builder.setUsage(C.USAGE_MEDIA);
		builder.setContentType(C.CONTENT_TYPE_MOVIE);
		audioAttributes = builder.build();

		player = new SimpleExoPlayer.Builder(activityContext).setTrackSelector(trackSelector).build();


		// Any earlier play state is carried into the new player.
		player.setPlayWhenReady(playWhenReady);
		// Listen to player state changes and errors.
		player.addListener(new Player.EventListener() {
			@Override
			public void onPlayerStateChanged(boolean shouldPlay, int playbackState) {
				// Pauses caused by the player itself, such as losing audio focus, are mirrored
				// here so the icon stays correct.
				playWhenReady = shouldPlay;
				updatePlayIcon();
				// Keeps the screen awake only while playback is wanted.
				mPlayerView.setKeepScreenOn(shouldPlay);
				switch (playbackState) {
					case Player.STATE_READY:
						updateTitle();
						break;
					case Player.STATE_ENDED:
						playbackEnded = true;
						playWhenReady = false;
						updatePlayIcon();
						pausePlayback();
						// When the video ends, the player rewinds to the start. onSeekProcessed
						// then calls resumePlayer, which does nothing because playWhenReady is now
						// false, so the video stays paused at 0.
						player.seekTo(0L);
						break;
				}
			}

			@Override
			public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
				Player.EventListener.super.onTimelineChanged(timeline, manifest, reason);
			}

			@Override
			public void onPlaybackParametersChanged(PlaybackParameters parameters) {
				Player.EventListener.super.onPlaybackParametersChanged(parameters);
			}

			@Override
			public void onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
				Player.EventListener.super.onTracksChanged(trackGroups, trackSelections);
			}

			@Override
			public void onSeekProcessed() {
				// Every finished seek starts playback again if the user last asked for it,
				// including seeks started by scrubbing the time bar.
				resumePlayer();
			}

			@Override
			public void onLoadingChanged(boolean isLoading) {
				Player.EventListener.super.onLoadingChanged(isLoading);
			}

			@Override
			public void onRepeatModeChanged(int repeatMode) {
				Player.EventListener.super.onRepeatModeChanged(repeatMode);
			}

			@Override
			public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
				Player.EventListener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
			}

			@Override
			public void onPositionDiscontinuity(int reason) {
				Player.EventListener.super.onPositionDiscontinuity(reason);
			}

			@Override
			public void onPlayerError(ExoPlaybackException error) {
				error.printStackTrace();
				String message="";
				// A nonzero error.type gives the generic error message; zero gives the
				// unsupported-format message.
				if(error.type != ExoPlaybackException.TYPE_SOURCE) {
					 message=activityContext.getString(R.string.error_this_video_has_an_error);

				} else
				{
					message=activityContext.getString(R.string.error_does_not_support_this_video_format);
				}

				showError(message);

			}
		});

		// Passing true lets ExoPlayer handle audio focus for these media attributes itself.
		player.setAudioAttributes(audioAttributes, true);

		mPlayerView.setShutterBackgroundColor(Color.TRANSPARENT);
		mPlayerView.setPlayer(player);
		mPlayerView.requestFocus();

		// The source has to be prepared before the seek to the saved position and the play flag
		// are applied.
		prepareCurrentVideo();
		player.seekTo(playbackPosition);
		player.setPlayWhenReady(playWhenReady);
		updateNavButtons();
	}

	/**
	 * The pause icon is shown while playing, and the play icon while paused.
	 */
	private void updatePlayIcon() {
		if (playWhenReady) {
			imgPlay.setImageDrawable(activityContext.getResources().getDrawable(R.drawable.ic_control_pause));
		} else {
			imgPlay.setImageDrawable(activityContext.getResources().getDrawable(R.drawable.ic_control_play));
		}
	}




	@Override
	public void goToSplash() {
		// The player is released before the base class leaves for the splash screen.
		releasePlayer();
		super.goToSplash();
	}

	@Override
	protected ViewGroup getBannerContainer() {
		return frBottomBanner;
	}

	@Override
	protected BasePresenter createPresenter() {
		return new VideoPlayerPresenterImpl<>(this);
	}

	/**
	 * List mode locates the current video by path. With no current video (at first and after a new
	 * intent) it matches the intent path; later it matches the previous current video, so a
	 * reloaded list keeps the same file. Without a match, currentIndex keeps its old value. In
	 * single mode the list has one element.
	 */
	@Override
	public void showVideos(List<CropEffect> videoList) {
		lib.util.AppLogger.log("VIDEO SIZE : " + videoList.size());
		if(!singleVideoMode) {
			this.videoList = videoList;
			for (int i = 0; i < this.videoList.size(); i++) {
				CropEffect video = this.videoList.get(i);
				if (this.currentVideo == null) {
					if (video.getPath().equals(videoPath)) {
						currentIndex = i;
						this.currentVideo = video;
						break;
					}
				} else {
					if (this.currentVideo.getPath().equals(video.getPath())) {
						currentIndex = i;
						this.currentVideo = video;
						break;
					}
				}
			}
			updateTitle();
		} else {
			currentVideo = videoList.get(0);
		}
		initializePlayer();
	}

	@Override
	public void showError(String message) {
		showMessage(message);
	}

	@Override
	public boolean shouldBindService() {
		return true;
	}

	/**
	 * Position in milliseconds that releasePlayer saves and initializePlayer seeks back to.
	 */
	private long playbackPosition = 0;
	/**
	 * -1 means no video has been chosen yet. It is reset on each new intent.
	 */
	private int currentIndex = -1;

	CropEffect currentVideo;
	List<CropEffect> videoList;
	private boolean singleVideoMode;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_video_player);
		ButterKnife.bind(this);
		// Scrubbing: onScrubStart records whether playback was running and pauses. onScrubStop
		// restores that state.
		mDefaultTimeBar.addListener(new TimeBar.OnScrubListener() {
			@Override
			public void onScrubMove(TimeBar timeBar, long position) {

			}

			@Override
			public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
				mPlayerView.getPlayer().setPlayWhenReady(resumeAfterScrub);
			}

			@Override
			public void onScrubStart(TimeBar timeBar, long position) {
				resumeAfterScrub = mPlayerView.getPlayer().getPlayWhenReady();
				mPlayerView.getPlayer().setPlayWhenReady(false);
			}
		});

		// Only the extras are read here. Loading waits until onResume has checked the permission.
		handleIntent(getIntent());

	}

	/**
	 * A new intent drops the old player and resets the index, current video, position, autoplay,
	 * ended state and storage answer before reloading.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (player != null) {
			player.release();
			playbackPosition = 0;
			player = null;
		}
		currentIndex = -1;
		currentVideo = null;
		playbackPosition = 0;
		playWhenReady = true;
		playbackEnded = false;
		storageDenied = false;
		handleIntent(intent);
		checkStoragePermission();
	}

	@Override
	protected void onPause() {
		releasePlayer();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkStoragePermission();
	}

	@OnClick(R.id.img_player_play)
	public void onPlayClick() {
		// Before toggling, the icon is set straight away, without waiting for the state listener.
		if (!isClickAllowed()) return;
		if (mPlayerView == null || player == null) {
			return;
		}

		if (playWhenReady) {
			imgPlay.setImageDrawable(activityContext.getResources().getDrawable(R.drawable.ic_control_play));
			player.setPlayWhenReady(false);
		} else {
			imgPlay.setImageDrawable(activityContext.getResources().getDrawable(R.drawable.ic_control_pause));
			// After the end, the player is already at 0 but paused, so restartPlayback clears the
			// ended flag and starts again.
			if (playbackEnded) {
				restartPlayback();
			} else {
				player.setPlayWhenReady(true);
				resumePlayer();
			}
		}
	}

	/**
	 * Changes both the field and the player, so that a later resumePlayer does not start playback
	 * again.
	 */
	public void pausePlayback() {
		if (player != null) {
            playWhenReady = false;
            player.setPlayWhenReady(playWhenReady);
        }
	}

	@OnClick({R.id.iv_back})
	public void actionBack() {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@OnClick(R.id.img_player_next)
	public void nextVideo() {
		// The same player is reused. prepareCurrentVideo only swaps its source, and the position
		// starts at the beginning of the new file.
		currentIndex++;
		if(mPlayerView!=null && player!=null) {
			if (currentIndex < videoList.size()) {
				currentVideo = videoList.get(currentIndex);
				prepareCurrentVideo();
				playbackEnded = false;
				player.setPlayWhenReady(true);
				updateTitle();
			}
			updateNavButtons();
		}
	}

	@OnClick(R.id.img_player_previous)
	public void previousVideo() {
		currentIndex--;

		if(mPlayerView!=null && player!=null) {
			if (currentIndex >= 0) {
				currentVideo = videoList.get(currentIndex);
				prepareCurrentVideo();
				playbackEnded = false;
				player.setPlayWhenReady(true);
				resumePlayer();
				updateTitle();
			}
			updateNavButtons();
		}
	}

	@OnClick(R.id.iv_share)
	public void actionShare() {
		setKeepServiceAlive(true);
		// Shares the file path of the video that is currently selected.
		ShareUtils.shareSingleFile(this.getActivityContext(), currentVideo.getPath());
	}

	@OnClick(R.id.iv_edit)
	public void actionEdit() {
		if (!isClickAllowed()) return;
		// The player is freed before the editor opens. The video's effects are cleared so the
		// editor starts without them, and this screen closes.
		releasePlayer();
		if (currentVideo != null) {
			currentVideo.setEffects(null);
			ActivityLauncher.launchEditVideo(this, currentVideo);
			finish();
		}
	}

	private void handleIntent(Intent intent) {
		videoPath = intent.getStringExtra(IntentKeys.VIDEO_PATH_INTENT);
		// The intent extra defaults to false, so an intent without it uses the list mode.
		singleVideoMode = intent.getBooleanExtra(IntentKeys.VIDEO_SINGLE_INTENT,false);

		// An empty path only shows a message. Loading still goes ahead in either mode.
		if (TextUtils.isEmpty(videoPath)) {
			showMessage(getString(R.string.no_video));
		}

	}


	/**
	 * Needs player and dataSourceFactory from initializePlayer. It returns without doing anything
	 * when no video is selected. It builds a progressive source from the file's Uri.
	 */
	public  void  prepareCurrentVideo(){

		if(currentVideo==null) return;
		ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).
			createMediaSource(Uri.fromFile(new File(currentVideo.getPath())));

		player.prepare(mediaSource);

	}

	/**
	 * Saves the player's position, then calls stop() and release() on it, ignoring any exception. It runs
	 * before pausing, going to splash and rebuilding the player.
	 */
	public void releasePlayer(){
		try{
			if(player!=null)
			{
				playbackPosition = player.getCurrentPosition();
				player.stop();
				player.release();
			}

		}catch(Exception e){}
	}

	/**
	 * The seek to 0 comes first. resumePlayer then applies the play flag that was just set.
	 */
	public void restartPlayback(){
		if (player != null) {
			player.seekTo(0L);
			playbackEnded = false;
			playWhenReady = true;
			resumePlayer();
		}
	}

	/**
	 * Only ever turns playback on. Pausing goes through pausePlayback or setPlayWhenReady(false).
	 */
	public void resumePlayer(){
		if (player != null && playWhenReady) {
			player.setPlayWhenReady(playWhenReady);
		}
	}

	/**
	 * Both modes show the current video's name. List mode also waits until the list has arrived.
	 */
	public void updateTitle(){
		if(singleVideoMode){
			if(currentVideo!=null)
				mTvTitle.setText(currentVideo.getName());
		} else {
			if (videoList != null && currentVideo != null) {
				if (currentVideo != null)
					mTvTitle.setText(currentVideo.getName());
			}
		}

	}

}

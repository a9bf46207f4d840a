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
import com.google.android.exoplayer2.ui.m;
import com.obralix.recorder.base.BaseActivity;
import com.obralix.recorder.base.BasePresenter;
import com.obralix.recorder.common.IntentKeys;
import com.obralix.recorder.model2.CropEffect;
import com.obralix.recorder.util.ActivityLauncher;
import com.obralix.recorder.util.DialogUtils;
import com.obralix.recorder.util.ShareUtils;
import com.obralix.screen.recorder.R;

import e.b.b.a.a0;
import e.b.b.a.b0;
import e.b.b.a.j0;
import e.b.b.a.j_2;
import e.b.b.a.k0;
import e.b.b.a.l_2;
import e.b.b.a.v0.k_2;
import e.b.b.a.v0.q;
import e.b.b.a.w0.g0;
import e.b.b.a.w0.o;
import e.b.b.a.y;

import java.io.File;
import java.util.List;

/**
 * Full-screen player for a single video or for the stored list with previous/next navigation.
 */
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
	private k_2.a dataSourceFactory;
	private j0 player;
	public boolean playWhenReady = true;

	e.d.a.b permissionHelper = new e.d.a.b(this);

	/**
	 * Videos load only once write-storage permission is held. If it is missing, a grant loads them
	 * and a denial shows a message. This runs on every resume.
	 */
	@SuppressLint("CheckResult")
	private void checkStoragePermission() {
		if (!permissionHelper.a(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			permissionHelper.b(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}).c(
				granted -> {
					if(granted) {
						requestVideos();
					} else {
						DialogUtils
								.showMessageDialog(this, getString(R.string.read_storage_permission_are_denied));
					}
				});
		} else {
			requestVideos();
		}
	}

	/**
	 * Single mode hides both arrows. List mode hides previous on the first item and next on the
	 * last.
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

	/**
	 * Results arrive in showVideos. Single mode pins the index to 0.
	 */
	private void requestVideos(){
		if (presenter != null) {
			if (singleVideoMode) {
				currentIndex =0;
				((VideoPlayerPresenter) presenter).loadVideoByPath(videoPath);
			} else {
				((VideoPlayerPresenter) presenter).loadVideos();
			}
		}
	}



	private e.b.b.a.u0.c_2 trackSelector;
	private e.b.b.a.u0.a.a_2 bandwidthMeter = new e.b.b.a.u0.a.a_2();
	e.b.b.a.m0.h_2 loadControl;
	public boolean playbackEnded;
	private String videoPath;
	private boolean resumeAfterScrub;

	/**
	 * overrideSlideAnimation first stores any previous player's position in playbackPosition, so
	 * the new player seeks back to it below.
	 */
	private void initializePlayer() {
		o.b("VideoPlayerActivity", "initializePlayer");
		overrideSlideAnimation();
		trackSelector = new e.b.b.a.u0.c_2(bandwidthMeter);
		dataSourceFactory = new q(activityContext, g0.a(activityContext, "TOHVideoPlayer"));
		e.b.b.a.m0.h_2.b builder = new e.b.b.a.m0.h_2.b();

		builder.b(1);
		builder.a(3);
		loadControl = builder.a();

		player = l_2.a(activityContext, trackSelector);


		player.e(playWhenReady);
		// Listen to player state changes and errors.
		player.a(new a0.b() {
			@Override
			public void a(boolean shouldPlay, int playbackState) {
				// Mirrors the player's flag so the play icon and keep-screen-on stay in step.
				playWhenReady = shouldPlay;
				// Code  update  icon  play
				updatePlayIcon();
				mPlayerView.setKeepScreenOn(shouldPlay);
				switch (playbackState) {
					case 3: // ready
						updateTitle();
						break;
					case 4: // ended
						// At the end the player is rewound to 0 and paused, and playbackEnded
						// sends the next play tap through restartPlayback.
						playbackEnded = true;
						playWhenReady = false;
						updatePlayIcon();
						player.a(0L);
						initMessageDialog();
						break;
				}
			}

			@Override
			public void a(k0 timeline, Object manifest, int reason) {
				b0.a(this, timeline, manifest, reason);
			}

			@Override
			public void a(y parameters) {
				b0.a(this, parameters);
			}

			@Override
			public void a(e.b.b.a.s0.g0 trackGroups, e.b.b.a.u0.g_2 trackSelections) {
				b0.a(this, trackGroups, trackSelections);
			}

			@Override
			public void d() {
				// Resumes only while playWhenReady is still set.
				resumePlayer();
			}

			@Override
			public void a(boolean isLoading) {
				b0.a(this, isLoading);
			}

			@Override
			public void b(int repeatMode) {
				b0.b(this, repeatMode);
			}

			@Override
			public void b(boolean shuffleModeEnabled) {
				b0.b(this, shuffleModeEnabled);
			}

			@Override
			public void a(int reason) {
				b0.a(this, reason);
			}

			@Override
			public void a(j_2 error) {
				error.printStackTrace();
				String mess="";
				// A nonzero error.a gives the generic error message; zero gives the
				// unsupported-format message.
				if(error.a != 0) {
					 mess=activityContext.getString(R.string.error_this_video_has_an_error);

				} else
				{
					mess=activityContext.getString(R.string.error_does_not_support_this_video_format);
				}

				showError(mess);

			}
		});

		player.a(loadControl, true);

		mPlayerView.setShutterBackgroundColor(Color.TRANSPARENT);
		mPlayerView.setPlayer(player);
		mPlayerView.requestFocus();

		// Sets the media source, which is skipped when currentVideo is null, and then seeks to the
		// saved position.
		initPresenter();
		player.a(playbackPosition);
		player.e(playWhenReady);
		updateNavButtons();
	}

	private void updatePlayIcon() {
		if (playWhenReady) {
			imgPlay.setImageDrawable(activityContext.getResources().getDrawable(R.drawable.ic_control_pause));
		} else {
			imgPlay.setImageDrawable(activityContext.getResources().getDrawable(R.drawable.ic_control_play));
		}
	}




	@Override
	public void goToSplash() {
		overrideSlideAnimation();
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
	 * List mode locates the current video by path. The first time it matches the intent path;
	 * later it matches the previous current video, so a reloaded list keeps the same file. Without
	 * a match, currentIndex keeps its old value. In single mode the list has one element.
	 */
	@Override
	public void showVideos(List<CropEffect> videoList) {
		e.e.a.a("VIDEO SIZE : " + videoList.size());
		if(!singleVideoMode) {
			this.videoList = videoList;
			for (int i = 0; i < this.videoList.size(); i++) {
				CropEffect currentVideo = this.videoList.get(i);
				if (this.currentVideo == null) {
					if (currentVideo.getPath().equals(videoPath)) {
						currentIndex = i;
						this.currentVideo = currentVideo;
						break;
					}
				} else {
					if (this.currentVideo.getPath().equals(currentVideo.getPath())) {
						currentIndex = i;
						this.currentVideo = currentVideo;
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
	public void showError(String mess) {
		showMessage(mess);
	}

	@Override
	public boolean shouldBindService() {
		return true;
	}

	/**
	 * Survives player rebuilds. A currentIndex of -1 means no video has been chosen yet.
	 */
	private long playbackPosition = 0;
	private int currentIndex = -1;

	CropEffect currentVideo;
	List<CropEffect> videoList;
	private boolean singleVideoMode;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_video_player);
		ButterKnife.bind(this);
		// Scrubbing: the b callback records whether playback was running and pauses. The callback
		// with canceled restores that state.
		mDefaultTimeBar.a(new m.a() {
			@Override
			public void a(m timeBar, long position) {

			}

			@Override
			public void a(m timeBar, long position, boolean canceled) {
				mPlayerView.getPlayer().e(resumeAfterScrub);
			}

			@Override
			public void b(m timeBar, long position) {
				resumeAfterScrub = mPlayerView.getPlayer().J();
				mPlayerView.getPlayer().e(false);
			}
		});

		handleIntent(getIntent());

	}

	/**
	 * A new intent drops the old player and resets the index, position and autoplay before
	 * reloading.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (player != null) {
			player.c();
			playbackPosition = 0;
			player = null;
		}
		currentIndex = -1;
		playbackPosition = 0;
		playWhenReady = true;
		handleIntent(intent);
		checkStoragePermission();
	}

	@Override
	protected void onPause() {
		overrideSlideAnimation();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkStoragePermission();
	}

	@OnClick(R.id.img_player_play)
	public void onPlayClick() {
		if (!isClickAllowed()) return;
		if (mPlayerView == null || player == null) {
			return;
		}

		// After the end, play restarts from 0 rather than continuing.
		if (playWhenReady) {
			imgPlay.setImageDrawable(activityContext.getResources().getDrawable(R.drawable.ic_control_play));
			player.e(false);
		} else {
			imgPlay.setImageDrawable(activityContext.getResources().getDrawable(R.drawable.ic_control_pause));
			if (playbackEnded) {
				restartPlayback();
			} else {
				player.e(true);
				resumePlayer();
			}
		}
	}

	/**
	 * Called when playback ends; keeps the field and the player both paused.
	 */
	public void initMessageDialog() {
		if (player != null) {
            playWhenReady = false;
            player.e(playWhenReady);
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
		// The index moves first; the media switches only while it stays within videoList.
		currentIndex++;
		if(mPlayerView!=null && player!=null) {
			if (currentIndex < videoList.size()) {
				currentVideo = videoList.get(currentIndex);
				initPresenter();
				player.e(true);
				updateTitle();
			}
			updateNavButtons();
		}
	}

	@OnClick(R.id.img_player_previous)
	public void previuosVideo() {
		currentIndex--;

		if(mPlayerView!=null && player!=null) {
			if (currentIndex >= 0) {
				currentVideo = videoList.get(currentIndex);
				initPresenter();
				player.e(true);
				resumePlayer();
				updateTitle();
			}
			updateNavButtons();
		}
	}

	@OnClick(R.id.iv_share)
	public void actionShare() {
		setKeepServiceAlive(true);
		ShareUtils.shareSingleFile(this.getActivityContext(), videoPath);
	}

	@OnClick(R.id.iv_edit)
	public void actionEdit() {
		if (!isClickAllowed()) return;
		overrideSlideAnimation();
		// The editor gets the video with its effects cleared, and the player closes.
		if (currentVideo != null) {
			currentVideo.setEffects(null);
			ActivityLauncher.launchEditVideo(this, currentVideo);
			finish();
		}
	}

	/**
	 * An empty path only shows a message; loading still goes ahead through checkStoragePermission.
	 */
	private void handleIntent(Intent intent) {
		videoPath = intent.getStringExtra(IntentKeys.VIDEO_PATH_INTENT);
		singleVideoMode = intent.getBooleanExtra(IntentKeys.VIDEO_SINGLE_INTENT,false);

		if (TextUtils.isEmpty(videoPath)) {
			showMessage(getString(R.string.no_video));
		}

	}


	/**
	 * Requires player and dataSourceFactory, which initializePlayer sets. This is a no-op without
	 * a current video.
	 */
	public  void  initPresenter(){

		if(currentVideo==null) return;
		e.b.b.a.s0.u mediaSource = new e.b.b.a.s0.u.b(dataSourceFactory).
			a(Uri.fromFile(new File(currentVideo.getPath())));

		player.a(mediaSource);

	}

	/**
	 * Saves the player's position, then calls b() and c() on it, ignoring any exception. It runs
	 * before pausing, going to splash and rebuilding the player.
	 */
	public void overrideSlideAnimation(){
		try{
			if(player!=null)
			{
				playbackPosition = player.Z();
				player.b();
				player.c();
			}

		}catch(Exception e){}
	}

	public void restartPlayback(){
		if (player != null) {
			player.a(0L);
			playbackEnded = false;
			playWhenReady = true;
			resumePlayer();
		}
	}

	/**
	 * Only ever starts playback, and only while playWhenReady is set; it never pauses.
	 */
	public void resumePlayer(){
		if (player != null && playWhenReady) {
			player.e(playWhenReady);
		}
	}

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

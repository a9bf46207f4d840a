/*
 * A playback control bar for a TimedPlayer that plays a sequence of merged items, with play/pause
 * and fullscreen buttons, a section seek bar, and current and total time. The player pushes
 * positions through onPosition, which moves the seek bar; the bar's change callback then updates
 * the time text, and drags seek the player with this controller as dispatcher so onSeek skips its
 * own seeks. On a play click and on each state change the Effect is read again from EditVideoView:
 * type 7 switches playback speed per section, and type 4 plays a BackgroundMusicPlayer that
 * follows the player's positions. setPlayer and releasePlayer attach and detach the player,
 * keeping the position between them.
 */
package com.obralix.recorder.ui.player.controler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.blankj.utilcode.util.ToastUtils;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.obralix.recorder.common.Identifiable;
import com.obralix.recorder.edit.model.Effect;
import com.obralix.recorder.edit.model.SpeedEffect;
import com.obralix.recorder.ui.edit_video.BackgroundMusicPlayer;
import com.obralix.recorder.ui.edit_video.EditVideoView;
import com.obralix.recorder.ui.player.playvideo.TimedPlayer;
import com.obralix.recorder.ui.player.playvideo.TimedPlayer.PositionListener;
import com.obralix.recorder.util.TimeUtils;
import com.obralix.screen.recorder.R;

import lib.util.ListUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MergeVideoImageController extends BaseControlLayout
		implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, Player.EventListener,
		PositionListener {
	
	@BindView(R.id.media_controller_play_btn)
	ImageView ivPlayPause;
	@BindView(R.id.media_controller_cur_time)
	TextView tvCurTime;
	@BindView(R.id.media_controller_progress)
	SectionMarkSeekBar sectionMarkSeekBar;
	@BindView(R.id.media_controller_total_time)
	TextView tvTotalTime;
	@BindView(R.id.media_controller_full_screen)
	ImageView ivFull;
	
	/**
	 * Last speed sent to the player; a new PlaybackParameters is set only when the requested speed
	 * differs from it, not on every position tick.
	 */
	private volatile float       playbackSpeed = 1.0f;
	private          TimedPlayer player;
	/**
	 * Play state saved when a drag starts and restored when it ends.
	 */
	private          boolean     wasPlayingBeforeSeek;
	/**
	 * Position stored by releasePlayer and used by the next setPlayer.
	 */
	private          long        savedPosition;
	private          List<SeekBar.OnSeekBarChangeListener> seekListeners;
	private          List<View.OnClickListener>            clickListeners;
	private          EditVideoView                         editVideoView;
	/**
	 * Items whose getId() values are summed into the seek bar maximum; repeated items are added
	 * again, not merged.
	 */
	private          List<Identifiable>                    mediaItems;
	private          Effect                                currentEffect;
	private          BackgroundMusicPlayer                 previewController;
	
	public MergeVideoImageController(Context context) {
		super(context);
	}
	
	public MergeVideoImageController(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MergeVideoImageController(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public MergeVideoImageController(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	private void applyPlaybackSpeed(long pos, float speed) {
		if (player != null && !(playbackSpeed == speed)) {
			playbackSpeed = speed;
			player.setPlaybackParameters(new PlaybackParameters(speed));
		}
	}
	
	/**
	 * Picks the first speed section whose half-open range holds the position, positionLeft <=
	 * position < positionRight. With a section [2000, 5000) at speed 2.0, position 4999 plays at
	 * 2.0, and 5000, if no other section covers it, drops back to 1.0. An empty or null section
	 * list leaves the current speed unchanged.
	 */
	private void applySectionSpeed(int position) {
		if (currentEffect == null || currentEffect.getEffectType() != 7)
			return;
		
		if (!ListUtils.isEmpty(currentEffect.getSpeedEffects())) {
			boolean sectionFound = false;
			for (SpeedEffect speed : currentEffect.getSpeedEffects()) {
				if (speed.positionLeft <= position &&
						speed.positionRight > position) {
					
					applyPlaybackSpeed(speed.positionLeft, speed.speed);
					sectionFound = true;
					break;
				}
			}
			
			if (!sectionFound) {
				//the position is not in a speed section, back to normal speed
				applyPlaybackSpeed(position, 1.0f);
			}
		}
	}
	
	/**
	 * Creates the music preview on first use and registers it with the player if one is attached;
	 * later calls only swap in the effect's current audio tracks.
	 */
	private void preparePreview() {
		if (currentEffect == null) return;
		if (currentEffect.getEffectType() != 4) return;
		
		if (previewController == null) {
			previewController =
					new BackgroundMusicPlayer(getContext(), currentEffect.getAudioEffects());
			if (player != null)
				player.addPositionListener(previewController);
		} else {
			previewController.setTracks(currentEffect.getAudioEffects());
		}
	}
	
	public void addMediaItems(Identifiable... identifiables) {
		if (mediaItems == null)
			mediaItems = new ArrayList<>();
		mediaItems.addAll(Arrays.asList(identifiables));
		
		updateDuration();
	}
	
	private void updateDuration() {
		sectionMarkSeekBar.setMax(totalDuration(mediaItems));
		tvTotalTime.setText(TimeUtils.formatDuration(sectionMarkSeekBar.getMax() / 1000));
	}
	
	/**
	 * Adds getId() of every item; items with ids 3000 and 2000 give 5000, which updateDuration
	 * shows as formatDuration(5) after dividing by 1000.
	 */
	private int totalDuration(List<Identifiable> mediaItems) {
		int total = 0;
		for (Identifiable identifiable : mediaItems)
			total += identifiable.getId();
		return total;
	}
	
	private void updateCurrentTime(long position) {
		if (player == null)
			return;
		tvCurTime.setText(TimeUtils.formatDuration(position / 1000));
	}
	
	/**
	 * Passing this as dispatcher makes onSeek skip the bar update already done on the line before.
	 */
	public void updateProgress(long position) {
		if (player == null)
			return;
		sectionMarkSeekBar.setProgress((int) position);
		player.seekNotifying(position, this);
	}
	
	/**
	 * The player must be non-null. A saved position of 0 seeks to 100 instead, and any other saved
	 * value is restored as is. An existing preview is registered too, so music keeps following
	 * positions.
	 */
	public void setPlayer(TimedPlayer player) {
		this.player = player;
		this.player.addListener(this);
		this.player.addPositionListener(this);
		if (previewController != null)
			this.player.addPositionListener(previewController);
		this.player.seekTo(savedPosition == 0 ? 100 : savedPosition);
	}
	
	/**
	 * Pauses and stores the current position before removing each listener added in setPlayer, so
	 * a later setPlayer resumes from there.
	 */
	public void releasePlayer() {
		if (player != null) {
			player.setPlayWhenReady(false);
			ivPlayPause.setImageResource(R.drawable.ic_play_arrow);
			savedPosition = player.getCurrentPosition();
			player.removePositionListener(this);
			if (previewController != null)
				player.removePositionListener(previewController);
			player.removeListener(this);
			player = null;
		}
	}
	
	public TimedPlayer getPlayer() {
		return player;
	}
	
	/**
	 * Clears the current effect's speed and music lists and releases the music preview,
	 * does NOT reset the player.
	 */
	public void clearMedia() {
		// Nothing is cleared when no effect is set; the preview is unregistered from the player
		// before its release so no position reaches a released preview.
		if (currentEffect != null) {
			currentEffect.setSpeedEffects(null);
			currentEffect.setAudioEffects(null);
			
			if (previewController != null) {
				if (player != null)
					player.removePositionListener(previewController);
				previewController.release();
				previewController = null;
			}
		}
	}
	
	/**
	 * Pauses the player and seeks back to the start point.
	 */
	public void resetPlayback() {
		if (player != null) {
			player.setPlayWhenReady(false);
			player.seekNotifying(0, this);
		}
	}
	
	@Override
	void onLayoutReady() {
		// Inflating must come before ButterKnife.bind, since the binding looks the views up by ID
		// and fails if any is missing.
		View.inflate(getContext(), R.layout.layout_merge_media_controller, this);
		ButterKnife.bind(this, this);
		ivPlayPause.setOnClickListener(this);
		ivFull.setOnClickListener(this);
		sectionMarkSeekBar.setOnSeekBarChangeListener(this);
	}
	
	@Override
	public void onClick(View view) {
		if (player == null) {
			ToastUtils.showShort(getContext().getString(R.string.error_no_player_to_attached));
			return;
		}
		switch (view.getId()) {
			// Reloads the effect and resets speed to 1.0 before toggling, so a section speed left
			// from an earlier run does not carry over; onPosition applies the section speed again
			// as positions arrive.
			case R.id.media_controller_play_btn:
				if (editVideoView != null)
					currentEffect = editVideoView.getExportEffect();
				playbackSpeed = 1.0f;
				player.setPlaybackParameters(new PlaybackParameters(playbackSpeed));
				player.setPlayWhenReady(!player.getPlayWhenReady());
				break;
			case R.id.media_controller_full_screen:
				// Fullscreen is not handled here; each listener added through setOnClickListeners
				// gets the click, in the order added.
				if (clickListeners != null)
					for (View.OnClickListener cl : clickListeners)
						cl.onClick(view);
				break;
		}
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (player == null) return;
		
		// A drag seeks the player and writes the time directly; a change made in code, such as
		// from onPosition, only refreshes the time text.
		if (fromUser) {
			player.seekNotifying(progress, this);
			tvCurTime.setText(TimeUtils.formatDuration(progress / 1000));
		} else {
			updateCurrentTime(progress);
		}
	
		if (seekListeners != null)
			for (SeekBar.OnSeekBarChangeListener sl : seekListeners)
				sl.onProgressChanged(seekBar, progress, fromUser);
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (seekListeners != null)
			for (SeekBar.OnSeekBarChangeListener sl : seekListeners)
				sl.onStartTrackingTouch(seekBar);
		
		// Dragging pauses polling, and onStopTrackingTouch restores the earlier state. Without a
		// player there is nothing to pause.
		if (player == null) return;
		wasPlayingBeforeSeek = player.getPlayWhenReady();
		player.setPlayWhenReady(false);
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekListeners != null)
			for (SeekBar.OnSeekBarChangeListener sl : seekListeners)
				sl.onStopTrackingTouch(seekBar);
		
		if (player != null) player.setPlayWhenReady(wasPlayingBeforeSeek);
	}
	
	public void setOnClickListeners(View.OnClickListener listener) {
		if (clickListeners == null)
			clickListeners = new ArrayList<>();
		clickListeners.add(listener);
	}
	
	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		if (player == null)
			return;
		
		if (editVideoView != null)
			currentEffect = editVideoView.getExportEffect();
		
		// With an effect of type 4, starting playback creates or refreshes the music preview
		// before the button icon changes.
		if (playWhenReady) {
			if (currentEffect != null && currentEffect.getEffectType() == 4) {
				preparePreview();
			}
		}
		
		if (playWhenReady) {
			ivPlayPause.setImageResource(R.drawable.ic_pause);
			if (previewController != null)
				previewController.stop();
		} else {
			ivPlayPause.setImageResource(R.drawable.ic_play_arrow);
			if (previewController != null)
				previewController.pause();
		}
		
		switch (playbackState) {
			case Player.STATE_BUFFERING:
			case Player.STATE_READY:
				break;
			// When playback ends while still set to play, it is paused first; a later callback in
			// the ended state with playWhenReady false seeks to 0 with no dispatcher, so onSeek
			// moves the bar back to the start.
			case Player.STATE_ENDED:
				if (playWhenReady) {
					player.setPlayWhenReady(false);
				} else {
					player.seekNotifying(0, null);
				}
				playbackSpeed = 1.0f;
		}
	}
	
	@Override
	public void onPosition(long position) {
		// Negative positions are ignored. setProgress here fires onProgressChanged with fromUser
		// false, which updates the time text.
		if (position < 0) return;
		
		if (currentEffect != null && currentEffect.getEffectType() == 7)
			applySectionSpeed((int) position);
		
		sectionMarkSeekBar.setProgress((int) position);
	}
	
	@Override
	public void onSeek(long position, PositionListener dispatcher) {
		if (position < 0) return;
		
		// The test is by class, so seeks started by any MergeVideoImageController, such as a drag
		// or updateProgress, leave the bar as is.
		if (!(dispatcher instanceof MergeVideoImageController))
			sectionMarkSeekBar.setProgress((int) position);
	}
	
	/**
	 * The effect is read from this view on each play click and state change; without it the effect
	 * stays whatever was last read.
	 */
	public void setEditVideoView(EditVideoView editVideoView) {
		this.editVideoView = editVideoView;
	}
}

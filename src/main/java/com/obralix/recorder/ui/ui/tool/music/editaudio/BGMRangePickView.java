/*
 * Lets the user pick a start and end window within a background music track on a RangeSeekBar, and
 * plays that window as a preview with a MediaPlayer. setMusicSnippetInfo sets the bar maximum,
 * startPos/endPos and the cursors. When a cursor is released, the bar values are copied back into
 * startPos/endPos and reported through OnRangeChangeListener. The play button builds and
 * synchronously prepares a player through preparePlayer and loadSource, seeks to startPos, and a
 * 500 ms handler loop updates the position label until endPos is reached. The shared ready flag
 * decides whether the next play reuses the current player or rebuilds it.
 */
package com.obralix.recorder.ui.ui.tool.music.editaudio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obralix.recorder.edit.model.MusicSnippet;
import com.obralix.screen.recorder.R;

import lib.util.AppLogger;

public class BGMRangePickView extends LinearLayout implements RangeSeekBar.OnCursorChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    @BindView(R.id.play_btn)
    ImageView btnPlay;
    @BindView(R.id.cur_position)
    TextView curPos;
    @BindView(R.id.duration)
    TextView dur;
    @BindView(R.id.range_seek)
    RangeSeekBar rangeSeekBar;

    /**
     * Track length, which is also the bar maximum; it is set only through setDurationAudio.
     */
    private long durationAudio;
    private AudioTimeFormat timeFormat;
    /**
     * The preview window, in the same units as the bar cursor values; startPos equal to endPos
     * means there is nothing to play.
     */
    private long startPos = 0;
    private long endPos = 0;

    /**
     * Applied to both channels when playback starts and again in setVolume; MediaPlayer expects
     * 0.0 to 1.0.
     */
    private float volume = 0.5f;
    /**
     * The no-argument Handler uses the looper of the thread that constructs the view, so
     * progressRunnable runs on that thread.
     */
    private Handler handler = new Handler();
    private MediaPlayer mediaPlayer = null;
    /**
     * True only after loadSource succeeded for the current player; stopPlayback and onError clear
     * it, so the next play loads the source again.
     */
    private boolean ready = false;
    private Context context;

    private MusicSnippet musicSnippet;

    public BGMRangePickView(Context context) {
        this(context, null);
    }

    public BGMRangePickView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BGMRangePickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public BGMRangePickView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        context = getContext();
        LinearLayout.inflate(getContext(), R.layout.layout_video_edit_bgm_range_pick_view, this);
        ButterKnife.bind(this, this);
        timeFormat = new AudioTimeFormat(AudioTimeFormat.TimeUnit2.MS);
        rangeSeekBar.setLabelFormat(timeFormat);
        rangeSeekBar.setEnabled(true);
        rangeSeekBar.addListener(this);
    }

    private AudioManager audioManager;
    /**
     * Fetched once and cached for the later focus requests.
     */
    private AudioManager getAudioManager() {
        if(audioManager == null ) {
            audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        }

        return audioManager;
    }

    // Pause playback when another app takes the audio focus permanently
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                pausePlayback();
                break;
        }
    };

    /**
     * Requested on every play attempt, even when startPos equals endPos and nothing starts; the
     * listener reacts only to a permanent loss.
     */
    private void requestAudioFocus() {
        getAudioManager().requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Polls every 500 ms and reschedules itself before updating the label, so the window can
     * overrun endPos by up to one interval: with endPos 10000, a poll at 9800 continues and the
     * next one near 10300 stops playback.
     */
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && context != null) {
                final int current = mediaPlayer.getCurrentPosition();
                if (current >= endPos) {
                    stopPlayback();
                    return;
                }
                scheduleProgressUpdate();
                curPos.setText(timeFormat.format(current));
            }
        }
    };

    private void removeProgressCallbacks() {
        if (handler != null) {
            handler.removeCallbacks(progressRunnable);
        }
    }

    private void scheduleProgressUpdate() {
        handler.postDelayed(progressRunnable, 500);
    }

    /**
     * Returns true only when the player actually started; preparation happens synchronously on the
     * calling thread.
     */
    private boolean startPlayback() {
        requestAudioFocus();

        if (startPos == endPos)
            return false;

        // After a stop, ready is false, so this builds a fresh player and seeks to startPos; after
        // a pause, ready is still true, so the existing player resumes from where it paused.
        preparePlayer();
        if (mediaPlayer != null && ready) {
            try {
                mediaPlayer.setVolume(volume, volume);
                mediaPlayer.start();
                scheduleProgressUpdate();
                updatePlayButton();
                return true;
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
        } else {
            return false;
        }

        return false;
    }

    private void stopPlayback() {
        // Cleared before anything else, so even a paused player, which is not reset here, is
        // released and rebuilt on the next play.
        ready = false;
        removeProgressCallbacks();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
        updatePlayButton();
    }

    private void preparePlayer() {
        if (musicSnippet == null) {
            return;
        }

        // A new player is created whenever ready is false, including after a failed load; the old
        // one is released first.
        if (mediaPlayer == null || !ready) {
            try {
                if (mediaPlayer != null) mediaPlayer.release();
                mediaPlayer = new MediaPlayer();
                // A failed load keeps the new player with ready false; the next preparePlayer call
                // releases it and tries again.
                ready = loadSource(mediaPlayer, musicSnippet.musicPath);
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setWakeMode(getContext(), PowerManager.PARTIAL_WAKE_LOCK);
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
        }
    }

    private boolean loadSource(MediaPlayer player, String audioFile) {
        if (context == null) {
            return false;
        }
        try {
            player.reset();
            player.setOnPreparedListener(null);
            if (audioFile.startsWith("content://")) {
                player.setDataSource(context, Uri.parse(audioFile));
            } else {
                player.setDataSource(audioFile);
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepare();
            player.seekTo((int) startPos);

            curPos.setText(timeFormat.format(startPos));
        } catch (Exception ex) {
            return false;
        }
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        return true;
    }

    /**
     * The icon follows isPlaying at the moment the posted runnable runs, not at the moment of the
     * call.
     */
    private void updatePlayButton() {
        runOnUiThread(() -> {
            if (btnPlay != null) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    btnPlay.setImageResource(R.drawable.bgm_pause_selector);
                } else {
                    btnPlay.setImageResource(R.drawable.bgm_play_selector);
                }
            }
        });
    }

    @OnClick(R.id.play_btn)
    void onPlaySound() {
        if (musicSnippet == null) {
            return;
        }

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            pausePlayback();
        } else {
            startPlayback();
        }
    }

    /**
     * If pause throws IllegalStateException, the progress loop is not removed and the icon is not
     * refreshed, and the method returns false.
     */
    public boolean pausePlayback() {
        try {
            if (mediaPlayer != null) mediaPlayer.pause();
            removeProgressCallbacks();
            updatePlayButton();
        } catch (IllegalStateException ex) {
            return false;
        }

        return true;
    }

    /**
     * Always shows maxValue as the duration and moves the needle to value, but changes the
     * position label only when value equals the left cursor.
     */
    private void updateProgressLabels(int value, long maxValue) {
        runOnUiThread(() -> {
            if (dur != null && curPos != null) {

                if (rangeSeekBar != null && rangeSeekBar.getLeftCursorValue() == value)
                    curPos.setText(timeFormat.format(value));
                dur.setText(timeFormat.format(maxValue));
                rangeSeekBar.setNeedleCursor(value, true);
                rangeSeekBar.invalidate();
            }
        });
    }

    public OnRangeChangeListener getChangeRanger() {
        return changeRanger;
    }

    public long getDurationAudio() {
        return durationAudio;
    }

    public int getEnd() {
        return rangeSeekBar.getRightCursorValue();
    }

    public int getStart() {
        return rangeSeekBar.getLeftCursorValue();
    }

    @Override
    public void onCursorValueChanged(RangeSeekBar bar, RangeSeekBar.CursorType cursor, int newValue, boolean fromUser) {
        if (fromUser)
            updateProgressLabels(newValue, durationAudio);
    }

    @Override
    public void onCursorPressed(RangeSeekBar bar, RangeSeekBar.CursorType cursor) {
        // Pressing either cursor ends the preview, so the next play rebuilds the player and starts
        // from the new window start.
        stopPlayback();
        if (cursor.equals(RangeSeekBar.CursorType.LEFT)) {
            updatePlayButton();
        }
    }

    @Override
    public void onCursorReleased(RangeSeekBar bar, RangeSeekBar.CursorType cursor) {
        // The values are committed only on release. A released right cursor leaves the needle and
        // label at the current needle position.
        int globalStart = bar.getLeftCursorValue();
        int globalEnd = bar.getRightCursorValue();

        if (RangeSeekBar.CursorType.LEFT.equals(cursor))
            updateProgressLabels(globalStart, durationAudio);
        else if (RangeSeekBar.CursorType.RIGHT.equals(cursor))
            updateProgressLabels(bar.getNeedleCursorValue(), durationAudio);

        startPos = globalStart;
        endPos = globalEnd;
        if (changeRanger != null) {
            changeRanger.onRangeChanged(globalStart, globalEnd);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        updatePlayButton();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        ready = false;
        updatePlayButton();
        return false;
    }

    /**
     * Stops and releases the player but does not null the field.
     */
    public void release() {
        stopPlayback();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    public interface OnRangeChangeListener {
        void onRangeChanged(int start, int end);
    }

    private OnRangeChangeListener changeRanger;

    public void setChangeRanger(OnRangeChangeListener changeRanger) {
        this.changeRanger = changeRanger;
    }

    public void setDurationAudio(long durationAudio) {
        this.durationAudio = durationAudio;
        rangeSeekBar.setMax(this.durationAudio);
    }

    /**
     * A musicEndTime of zero or less means "to the end": with duration 180000 and end 0, both
     * endPos and the snippet's musicEndTime become 180000, and the range set is (start, 180000).
     * The longs are cast to int for the bar.
     */
    public void setMusicSnippetInfo(MusicSnippet musicSnippet) {
        this.musicSnippet = musicSnippet;
        this.startPos = this.musicSnippet.musicStartTime;
        this.endPos = this.musicSnippet.musicEndTime;

        setDurationAudio(musicSnippet.duration);
        if (this.musicSnippet.musicEndTime <= 0) {
            this.musicSnippet.musicEndTime = musicSnippet.duration;
            this.endPos = this.musicSnippet.musicEndTime;
        }

        setRange(new Pair<>((int) this.startPos, (int) this.endPos));
    }

    /**
     * Returns quietly on a null pair; otherwise it sets both cursors and shows the left value as
     * the current position.
     */
    public void setRange(Pair<Integer, Integer> value) {
        runOnUiThread(() -> {
            if (value == null || rangeSeekBar == null)
                return;

            rangeSeekBar.setLeftCursorValue(value.first);
            rangeSeekBar.setRightCursorValue(value.second);
            rangeSeekBar.postInvalidate();

            //Update view
            updateProgressLabels(value.first, durationAudio);
        });
    }

    /**
     * Takes effect right away on an existing player; otherwise it is applied at the next start.
     */
    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(this.volume, this.volume);
        }
    }

    /**
     * Runs directly on the main thread; from any other thread it is posted to this view's queue,
     * so it runs later.
     */
    private void runOnUiThread(Runnable runnable) {
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            runnable.run();
        } else {
            this.post(runnable);
        }
    }
}

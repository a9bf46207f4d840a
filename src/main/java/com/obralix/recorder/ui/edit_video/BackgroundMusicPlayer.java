/*
 * Plays background music snippets in step with a video whose position arrives through onPosition.
 * Each tick first starts the snippet whose video-timeline window holds the position, if nothing is
 * playing, then loops or stops it once the music passes its end or the video leaves the window.
 * One MediaPlayer lives at a time and is replaced on every start; currentTrack and isPlaying are
 * the state the two steps share.
 */
package com.obralix.recorder.ui.edit_video;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;

import com.obralix.recorder.edit.model.MusicSnippet;
import com.obralix.recorder.ui.player.playvideo.TimedPlayer;

import java.util.List;

import lib.util.AppLogger;
import lib.util.ListUtils;

public class BackgroundMusicPlayer implements TimedPlayer.PositionListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  private Context context;
  private MusicSnippet currentTrack;
  private List<MusicSnippet> tracks;
  private MediaPlayer mediaPlayer;
  /**
   * Set from prepareTrack's result and cleared by stopPlayback; while false, the end check does
   * nothing and a matching snippet may be started.
   */
  private boolean isPlaying = false;

  public BackgroundMusicPlayer(Context context, List<MusicSnippet> tracks) {
    this.context = context;
    this.tracks = tracks;
  }

  @Override
  public void onCompletion(MediaPlayer mp) {

  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    return false;
  }

  /**
   * The player's own position is in music time and is checked against the snippet's end; the
   * argument is video time and is checked against positionRight.
   */
  private void checkPlaybackEnd(long position) {
    if (currentTrack == null || mediaPlayer == null || !isPlaying) return;


    long msEndTime = currentTrack.clampEndTime();
    if (mediaPlayer.getCurrentPosition() > msEndTime) {
      if (currentTrack.looper) {
        AppLogger.debug("\nLoop music: " + currentTrack.musicName);
        mediaPlayer.seekTo((int) currentTrack.musicStartTime);
      } else {
        stopPlayback();
      }
    } else if (position > currentTrack.positionRight) {
      stopPlayback();
    }
  }

  /**
   * Bounds are strict, and only the first matching snippet counts: with windows 1000–5000 and
   * 4000–8000 at position 4500 the first wins, even while it is already playing.
   */
  private void startMatchingTrack(long position) {
    if (ListUtils.isEmpty(tracks)) return;

    for (int i = 0; i < tracks.size(); i++) {
      MusicSnippet snippet = tracks.get(i);
      if (snippet.positionLeft < position && snippet.positionRight > position) {
        // Track found. Starting playback.
        if (currentTrack == null || !isPlaying) {
          currentTrack = snippet;
          startTrack(snippet, (int) position);
        }
        return;
      }
    }
  }

  private void stopPlayback() {
    isPlaying = false;
    try {
      if (mediaPlayer != null) {
        if (mediaPlayer.isPlaying()) {
          mediaPlayer.stop();
        }
        mediaPlayer.reset();
      }
    } catch (IllegalStateException e) {
      AppLogger.error(e);
    }
  }

  /**
   * The old player is not stopped here; with currentTrack null the next tick picks from the new
   * list, and startTrack releases the old player.
   */
  public void setTracks(List<MusicSnippet> tracks) {
    this.tracks = tracks;
    this.currentTrack = null;
  }

  public boolean pausePlayback() {
    try {
      if (mediaPlayer != null) {
        mediaPlayer.pause();
      }
      return true;
    } catch (IllegalStateException e) {
      return false;
    }
  }

  public void releasePlayer() {
    stopPlayback();
    try {
      if (mediaPlayer != null) {
        mediaPlayer.release();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void release() {
    tracks = null;
    currentTrack = null;
    releasePlayer();
  }

  private void startTrack(MusicSnippet snippet, int position) {
    try {
      if (position > snippet.positionRight) return;
      if (!isWithinWindow(snippet, position)) return;

      releasePlayer();

      AppLogger.debug("\nStart music: " + snippet.musicName);

      mediaPlayer = new MediaPlayer();
      int start = (int) snippet.musicStartTime;
      // Offsets above 50 ms skip the music ahead: musicStartTime 2000, positionLeft 10000 and
      // position 13000 start the music at 5000.
      int offset = position - (int) snippet.positionLeft;
      if ((offset > 50)) {
        start += offset;
      }
      boolean success = prepareTrack(mediaPlayer, snippet.musicPath, start, snippet.musicVolume);
      isPlaying = success;

      mediaPlayer.setVolume(snippet.musicVolume, snippet.musicVolume);
      mediaPlayer.setOnPreparedListener(null);
      mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
      mediaPlayer.start();
    } catch (Exception e) {
      AppLogger.error(e);
    }
  }

  public void pause() {
    pausePlayback();
  }

  public void stop() {
    currentTrack = null;
    stopPlayback();
  }

  /**
   * Example: clampEndTime 8000, musicStartTime 2000 and positionLeft 10000 allow a start only
   * before position 16000 unless looping. Finished music is therefore not restarted while the
   * video is still in the window.
   */
  private boolean isWithinWindow(MusicSnippet snippet, long position) {
    long timeRange = snippet.clampEndTime() - snippet.musicStartTime;
    return position < snippet.positionLeft + timeRange || snippet.looper;
  }

  private boolean prepareTrack(MediaPlayer player, String file, int position, float volume) {
    if (context == null)
      return false;

    try {
      AppLogger.debug(file);
      player.reset();
      player.setOnPreparedListener(null);
      if (file.startsWith("content://")) {
        player.setDataSource(context, Uri.parse(file));
      } else {
        player.setDataSource(file);
      }
      player.setAudioStreamType(AudioManager.STREAM_MUSIC);
      player.prepare();
      player.seekTo(position);
      player.setVolume(volume, volume);
    } catch (Exception e) {
      AppLogger.error(e);
      return false;
    }

    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);

    return true;
  }

  @Override
  public void onPosition(long position) {
    if (position < 0) return;

    startMatchingTrack(position);
    // Runs after the start step so a track started on this tick is checked at once.
    checkPlaybackEnd(position);
  }

  @Override
  public void onSeek(long position, TimedPlayer.PositionListener listener) {
  }
}

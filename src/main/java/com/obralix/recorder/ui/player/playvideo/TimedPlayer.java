/*
 * Extends ExoPlayer's SimpleExoPlayer with position polling. While play-when-ready is on, a
 * Runnable posted to a main-thread Handler reads the current position every 100 ms and passes it
 * to every registered PositionListener. seekNotifying pauses polling, seeks, tells each listener
 * about the seek and which listener requested it, and then restores the earlier play state.
 * Instances come from the create overloads, which fill in defaults and a bandwidth meter shared by
 * all of them. Of the Player.EventListener methods, only onPlayerError has a body, which logs the
 * error.
 */
package com.obralix.recorder.ui.player.playvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.PlaybackParameters;

import java.util.ArrayList;
import java.util.List;

public class TimedPlayer extends SimpleExoPlayer implements Player.EventListener {
    /**
     * Built lazily once by getSharedMeter and shared by every instance created through the
     * overloads that do not take a meter.
     */
    private static DefaultBandwidthMeter sharedMeter;
    private Handler handler;
    /**
     * A plain ArrayList. add allows duplicates, which then receive each callback once per
     * registration.
     */
    private List<PositionListener> listeners;
    /**
     * Starts at -1 and is reset on each poll tick and each time play is enabled, so it is the
     * baseline for detecting whether the position moved.
     */
    private long lastPosition;
    private Runnable positionPoller;
    private boolean wasPlaying;

    public interface PositionListener {
        void onPosition(long position);

        void onSeek(long position, PositionListener source);
    }

    /**
     * Reports the position to the listeners every 100 ms; -1 when the player is not in
     * STATE_READY and the position has not advanced.
     */
    class PositionPoller implements Runnable {
        PositionPoller() {
        }

        @Override
        public void run() {
            long pos;
            // Example: while buffering (not STATE_READY), a move from 5000 to 5100 still reports
            // 5100, but a position stuck at 5000 reports -1. Listeners must treat -1 as "no fresh
            // position".
            if (TimedPlayer.this.getPlaybackState() == Player.STATE_READY || TimedPlayer.this.getCurrentPosition() > TimedPlayer.this.lastPosition) {
                pos = TimedPlayer.this.getCurrentPosition();
            } else {
                pos = -1;
            }
            // getCurrentPosition() is read again here for the baseline, which is why it may differ
            // from the reported pos.
            TimedPlayer.this.lastPosition = TimedPlayer.this.getCurrentPosition();
            // The list is iterated directly, so adding or removing a listener inside onPosition
            // throws ConcurrentModificationException.
            for (PositionListener listener : TimedPlayer.this.listeners) {
                listener.onPosition(pos);
            }
            // Reschedules itself until setPlayWhenReady(false) or release() removes it from the handler.
            TimedPlayer.this.handler.postDelayed(this, 100);
        }
    }

    @Override
    public void onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean enabled) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onSeekProcessed() {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters parameters) {
    }

    /**
     * After super.setPlayWhenReady, true records the position as the baseline and starts polling; false stops polling.
     */
    @Override
    public void setPlayWhenReady(boolean enabled) {
        super.setPlayWhenReady(enabled);
        if (enabled) {
            this.lastPosition = getCurrentPosition();
            // Removing before posting keeps at most one poller queued, even when true is set twice
            // in a row.
            this.handler.removeCallbacks(this.positionPoller);
            // post rather than postDelayed, so the first tick runs on the next main-loop pass
            // instead of after 100 ms.
            this.handler.post(this.positionPoller);
            return;
        }
        this.handler.removeCallbacks(this.positionPoller);
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // The error is only logged and not rethrown.
        lib.util.AppLogger.logException(error);
    }

    protected TimedPlayer(Context context, RenderersFactory renderersFactory, TrackSelector trackSelector, LoadControl loadControl, BandwidthMeter bandwidthMeter, AnalyticsCollector analyticsCollector, Looper applicationLooper) {
        // All the parts are passed through SimpleExoPlayer.Builder to the superclass constructor.
        super(new SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).setLoadControl(loadControl).setBandwidthMeter(bandwidthMeter).setAnalyticsCollector(analyticsCollector).setLooper(applicationLooper));
        this.listeners = new ArrayList();
        // The handler always uses the main looper, whatever applicationLooper is, so poll ticks
        // and onPosition calls run on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.lastPosition = -1;
        this.positionPoller = new PositionPoller();
    }

    /**
     * synchronized ensures that concurrent first calls build only one meter.
     */
    private static synchronized BandwidthMeter getSharedMeter(Context context) {
        if (sharedMeter == null) {
            sharedMeter = new DefaultBandwidthMeter.Builder(context).build();
        }
        return sharedMeter;
    }

    public void addPositionListener(PositionListener listener) {
        this.listeners.add(listener);
    }

    public boolean removePositionListener(PositionListener listener) {
        // Returns false if the listener was not registered. Only the first equal entry is removed.
        return this.listeners.remove(listener);
    }

    /**
     * Polling is paused around seekTo(position), so no poll tick runs between the seek and the onSeek
     * calls. Afterwards the getPlayWhenReady() value saved beforehand is passed back to setPlayWhenReady().
     */
    public void seekNotifying(long position, PositionListener source) {
        this.wasPlaying = getPlayWhenReady();
        setPlayWhenReady(false);
        seekTo(position);
        // source is passed unchanged to every listener, including to source itself if it is
        // registered. These calls run on the caller's thread, not through the handler.
        for (PositionListener listener : this.listeners) {
            listener.onSeek(position, source);
        }
        // Restoring true restarts polling, with lastPosition reset to the position just sought.
        setPlayWhenReady(this.wasPlaying);
    }

    /**
     * Stops polling after super.release(), so no further position callbacks run.
     */
    @Override
    public void release() {
        super.release();
        this.handler.removeCallbacks(this.positionPoller);
    }

    /**
     * Each overload fills in one default and forwards to the next: DefaultRenderersFactory,
     * DefaultLoadControl, the current or main looper, an AnalyticsCollector on Clock.DEFAULT, and
     * then the shared bandwidth meter, ending in the constructor.
     */
    public static TimedPlayer create(Context context, TrackSelector trackSelector) {
        return create(context, new DefaultRenderersFactory(context), trackSelector);
    }

    public static TimedPlayer create(Context context, RenderersFactory renderersFactory, TrackSelector trackSelector) {
        return create(context, renderersFactory, trackSelector, new DefaultLoadControl());
    }

    public static TimedPlayer create(Context context, RenderersFactory renderersFactory, TrackSelector trackSelector, LoadControl loadControl) {
        // This overload runs the player on the current thread's looper, or else the main one.
        return create(context, renderersFactory, trackSelector, loadControl, Util.getCurrentOrMainLooper());
    }

    public static TimedPlayer create(Context context, RenderersFactory renderersFactory, TrackSelector trackSelector, LoadControl loadControl, Looper applicationLooper) {
        return create(context, renderersFactory, trackSelector, loadControl, new AnalyticsCollector(Clock.DEFAULT), applicationLooper);
    }

    public static TimedPlayer create(Context context, RenderersFactory renderersFactory, TrackSelector trackSelector, LoadControl loadControl, AnalyticsCollector analyticsCollector, Looper applicationLooper) {
        // Every player built through this overload, or any shorter one, shares the single meter
        // from getSharedMeter.
        return create(context, renderersFactory, trackSelector, loadControl, getSharedMeter(context), analyticsCollector, applicationLooper);
    }

    public static TimedPlayer create(Context context, RenderersFactory renderersFactory, TrackSelector trackSelector, LoadControl loadControl, BandwidthMeter bandwidthMeter, AnalyticsCollector analyticsCollector, Looper applicationLooper) {
        // Only this overload lets a caller supply its own BandwidthMeter.
        return new TimedPlayer(context, renderersFactory, trackSelector, loadControl, bandwidthMeter, analyticsCollector, applicationLooper);
    }
}

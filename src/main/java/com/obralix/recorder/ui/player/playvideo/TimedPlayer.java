package com.obralix.recorder.ui.player.playvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import e.b.b.a.a0;
import e.b.b.a.g_2;
import e.b.b.a.h0;
import e.b.b.a.i_2;
import e.b.b.a.j0;
import e.b.b.a.j_2;
import e.b.b.a.k0;
import e.b.b.a.o0.l_2;
import e.b.b.a.o0.p;
import e.b.b.a.s;
import e.b.b.a.u0.h_2;
import e.b.b.a.v0.f_2;
import e.b.b.a.v0.o;
import e.b.b.a.w0.g0;
import e.b.b.a.y;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds position polling and seek notification to the listeners it holds.
 */
public class TimedPlayer extends j0 implements a0.b {
    private static o sharedMeter;
    private Handler handler;
    private List<PositionListener> listeners;
    private long lastPosition;
    private Runnable positionPoller;
    private boolean wasPlaying;

    public interface PositionListener {
        void onPosition(long position);

        /**
         * source is the listener that requested the seek, so it can ignore its own notification.
         * It may be null.
         */
        void onSeek(long position, PositionListener source);
    }

    /**
     * Reports the position to the listeners every 100 ms; -1 when the player is not in
     * state 3 and the position has not advanced.
     */
    class PositionPoller implements Runnable {
        PositionPoller() {
        }

        @Override
        public void run() {
            long pos;
            if (TimedPlayer.this.F() == 3 || TimedPlayer.this.Z() > TimedPlayer.this.lastPosition) {
                pos = TimedPlayer.this.Z();
            } else {
                pos = -1;
            }
            // Updated on every tick, so the "advanced" test compares against the previous tick
            // only.
            TimedPlayer.this.lastPosition = TimedPlayer.this.Z();
            // Listeners must not be added or removed from inside a callback; the for-each loop
            // would throw ConcurrentModificationException.
            for (PositionListener listener : TimedPlayer.this.listeners) {
                listener.onPosition(pos);
            }
            // Reschedules itself until e(false) or c() removes it from the handler.
            TimedPlayer.this.handler.postDelayed(this, 100);
        }
    }

    @Override
    public void a(e.b.b.a.s0.g0 trackGroups, e.b.b.a.u0.g_2 trackSelections) {
    }

    @Override
    public void a(boolean isLoading) {
    }

    @Override
    public void b(boolean enabled) {
    }

    @Override
    public void a(boolean playWhenReady, int playbackState) {
    }

    @Override
    public void a(int reason) {
    }

    @Override
    public void b(int repeatMode) {
    }

    @Override
    public void d() {
    }

    @Override
    public void a(k0 timeline, Object manifest, int reason) {
    }

    @Override
    public void a(y parameters) {
    }

    /**
     * After super.e, true records Z() as the baseline and starts polling; false stops polling.
     */
    @Override
    public void e(boolean enabled) {
        super.e(enabled);
        if (enabled) {
            this.lastPosition = Z();
            this.handler.post(this.positionPoller);
            return;
        }
        this.handler.removeCallbacks(this.positionPoller);
    }

    @Override
    public void a(j_2 error) {
        e.e.a.a(error);
    }

    protected TimedPlayer(Context context, h0 renderersFactory, h_2 trackSelector, s loadControl, l_2<p> drmSessionManager, f_2 bandwidthMeter, e.b.b.a.l0.a.a_2 analyticsCollector, Looper applicationLooper) {
        super(context, renderersFactory, trackSelector, loadControl, drmSessionManager, bandwidthMeter, analyticsCollector, applicationLooper);
        this.listeners = new ArrayList();
        // Polling and the listener callbacks always run on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.lastPosition = -1;
        this.positionPoller = new PositionPoller();
    }

    /**
     * One instance is lazily created and shared by every player built through the overloads that
     * take no meter.
     */
    private static synchronized f_2 getSharedMeter() {
        if (sharedMeter == null) {
            sharedMeter = new o.b().a();
        }
        return sharedMeter;
    }

    public void addListener(PositionListener listener) {
        this.listeners.add(listener);
    }

    public boolean removeListener(PositionListener listener) {
        return this.listeners.remove(listener);
    }

    /**
     * Polling is paused around a(position), so no poll tick runs between the seek and the onSeek
     * calls. Afterwards the J() value saved beforehand is passed back to e().
     */
    public void seekNotifying(long position, PositionListener skipTrigger) {
        this.wasPlaying = J();
        e(false);
        a(position);
        for (PositionListener listener : this.listeners) {
            listener.onSeek(position, skipTrigger);
        }
        e(this.wasPlaying);
    }

    /**
     * Stops polling after super.c(), so no further position callbacks run.
     */
    @Override
    public void c() {
        super.c();
        this.handler.removeCallbacks(this.positionPoller);
    }

    public static TimedPlayer create(Context context, h_2 trackSelector) {
        return create(context, new i_2(context), trackSelector);
    }

    public static TimedPlayer create(Context context, h0 renderersFactory, h_2 trackSelector) {
        return create(context, renderersFactory, trackSelector, new g_2());
    }

    public static TimedPlayer create(Context context, h0 renderersFactory, h_2 trackSelector, s loadControl) {
        // This overload passes a null DRM session manager.
        return create(context, renderersFactory, trackSelector, loadControl, null, g0.a());
    }

    public static TimedPlayer create(Context context, h0 renderersFactory, h_2 trackSelector, s loadControl, l_2<p> drmSessionManager, Looper applicationLooper) {
        return create(context, renderersFactory, trackSelector, loadControl, drmSessionManager, new e.b.b.a.l0.a.a_2(), applicationLooper);
    }

    public static TimedPlayer create(Context context, h0 renderersFactory, h_2 trackSelector, s loadControl, l_2<p> drmSessionManager, e.b.b.a.l0.a.a_2 analyticsCollector, Looper applicationLooper) {
        return create(context, renderersFactory, trackSelector, loadControl, drmSessionManager, getSharedMeter(), analyticsCollector, applicationLooper);
    }

    public static TimedPlayer create(Context context, h0 renderersFactory, h_2 trackSelector, s loadControl, l_2<p> drmSessionManager, f_2 bandwidthMeter, e.b.b.a.l0.a.a_2 analyticsCollector, Looper applicationLooper) {
        return new TimedPlayer(context, renderersFactory, trackSelector, loadControl, drmSessionManager, bandwidthMeter, analyticsCollector, applicationLooper);
    }
}

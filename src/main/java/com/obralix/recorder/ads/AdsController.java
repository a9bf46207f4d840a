/*
 * Runs a progress bar in a container while one interstitial loads at splash time, then keeps that
 * ad for the exit. start must come first: it builds the bar, resets the state, posts the first
 * tick and creates the ad. A loaded ad, a failed load and the progress reaching its end race to
 * close the splash; whichever calls finish first clears showing, and the others then do nothing
 * because each checks it. The exiting flag sends onAdClosed to the exit dialog rather than hiding
 * the splash.
 */
package com.obralix.recorder.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The splash-time interstitial: a progress bar runs in the container while the ad loads. An ad
 * that arrives is shown and its close hides the splash; no ad (or the progress running out) ends
 * in onAdFailed. On exit, show() plays a loaded ad before the exit dialog.
 */
public class AdsController {

    public interface AdsCallback {
        void hideSplash();

        void onAdFailed();

        void showExitDialog();
    }

    /**
     * Each tick adds 1, so an unpaused splash waits about 100 × 50 ms = 5 s before giving up;
     * pause and refresh stretch that.
     */
    private static final int MAX_PROGRESS = 100;
    private static final long TICK_MS = 50;

    private final Context context;
    private final FrameLayout container;
    private final AdsCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProgressBar progressBar;
    private InterstitialAd interstitialAd;
    private boolean showing;
    private boolean paused;
    /**
     * Set only by show, so onAdClosed can tell the exit ad from the splash ad.
     */
    private boolean exiting;
    private int progress;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!showing || paused) {
                return;
            }
            progress++;
            progressBar.setProgress(progress);
            if (progress >= MAX_PROGRESS) {
                // finish runs before the callback, so an ad that loads later is not shown over the
                // app, though show may still play it at exit.
                finish();
                callback.onAdFailed();
            } else {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    public AdsController(Context context, FrameLayout container, AdsCallback callback) {
        this.context = context;
        this.container = container;
        this.callback = callback;
    }

    public void start() {
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(MAX_PROGRESS);
        container.removeAllViews();
        container.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        container.setVisibility(View.VISIBLE);
        showing = true;
        paused = false;
        progress = 0;
        handler.postDelayed(tick, TICK_MS);
        interstitialAd = AdFactory.createInterstitial(context, AdUnitIds.tertiaryUnitIds[0], new AdListener() {
            @Override
            public void onAdLoaded() {
                if (showing) {
                    // finish first stops the tick, so the progress cannot also report failure
                    // while the ad is up.
                    finish();
                    interstitialAd.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (showing) {
                    finish();
                    callback.onAdFailed();
                }
            }

            @Override
            public void onAdClosed() {
                if (exiting) {
                    exiting = false;
                    callback.showExitDialog();
                } else {
                    callback.hideSplash();
                }
            }
        });
    }

    /**
     * On exit: a loaded ad plays first and its close opens the exit dialog.
     */
    public void show() {
        // Without start there is no ad, and the exit dialog opens at once.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            exiting = true;
            interstitialAd.show();
        } else {
            callback.showExitDialog();
        }
    }

    public boolean isShowing() {
        return showing;
    }

    public void pause() {
        paused = true;
        // Removing the queued tick freezes the progress; a tick that resume posts after finish
        // returns at once, since showing is false.
        handler.removeCallbacks(tick);
    }

    public void resume() {
        if (paused) {
            paused = false;
            handler.postDelayed(tick, TICK_MS);
        }
    }

    /**
     * The progress starts over while the ad is still loading.
     */
    public void refresh() {
        if (showing) {
            // Example: at progress 60, refresh sets 0, so another 100 ticks must pass before
            // onAdFailed.
            progress = 0;
            progressBar.setProgress(progress);
        }
    }

    private void finish() {
        showing = false;
        handler.removeCallbacks(tick);
        container.setVisibility(View.GONE);
    }
}

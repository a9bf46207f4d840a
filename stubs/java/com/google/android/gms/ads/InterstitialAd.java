// Stands for the Google Mobile Ads SDK (com.google.android.gms.ads.InterstitialAd), which no
// registry serves. Only the members the app calls; every load ends in the failure callback.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * No ad service here: the listener hears "no fill" on the main thread.
     */
    public void loadAd(AdRequest request) {
        AdListener.postNoFill(() -> adListener);
    }

    /**
     * Never true: no load succeeds.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}

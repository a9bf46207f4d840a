// Stands for the Google Mobile Ads SDK (com.google.android.gms.ads.AdListener), which no registry
// serves. Only the members the app calls; the stand-in never delivers an ad.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}

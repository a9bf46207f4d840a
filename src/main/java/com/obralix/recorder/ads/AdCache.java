package com.obralix.recorder.ads;

import android.annotation.SuppressLint;

/**
 * Each ad is destroyed once and its field nulled, so calling release again does nothing.
 */
@SuppressLint("StaticFieldLeak")
public class AdCache {
    public static BannerAd rewardedAd;
    public static NativeAd nativeAd;
    public static BannerAd interstitialAd;

    public static void release() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        if (rewardedAd != null) {
            rewardedAd.destroy();
            rewardedAd = null;
        }
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }
}

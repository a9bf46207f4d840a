/*
 * Keeps one fragment banner, one activity banner and one native ad in static fields, so they
 * outlive any single screen.
 */
package com.obralix.recorder.ads;

import android.annotation.SuppressLint;

@SuppressLint("StaticFieldLeak")
public class AdCache {
    public static BannerAd fragmentBanner;
    public static NativeAd nativeAd;
    public static BannerAd activityBanner;

    /**
     * Destroys each ad that is set and nulls its field, so calling again is harmless.
     */
    public static void release() {
        if (activityBanner != null) {
            activityBanner.destroy();
            activityBanner = null;
        }
        if (fragmentBanner != null) {
            fragmentBanner.destroy();
            fragmentBanner = null;
        }
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }
}

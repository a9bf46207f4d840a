// Stands for the Google Mobile Ads SDK (com.google.android.gms.ads.MobileAds), which no registry
// serves. Only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static String applicationId;

    /**
     * Keeps the app id; there is no ad service to start.
     */
    public static void initialize(Context context, String appId) {
        applicationId = appId;
    }
}

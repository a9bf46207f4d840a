// Stands for the Google Mobile Ads SDK (com.google.android.gms.ads.AdView), which no registry
// serves. Only the members the app calls; every load ends in the failure callback (no ad).
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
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

    public void destroy() {
        adListener = null;
        removeAllViews();
    }
}

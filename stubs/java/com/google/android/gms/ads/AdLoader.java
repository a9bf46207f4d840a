// Stands for the Google Mobile Ads SDK (com.google.android.gms.ads.AdLoader), which no registry
// serves. Only the members the app calls; every load ends in the failure callback (no ad).
package com.google.android.gms.ads;

import android.content.Context;

public class AdLoader {
    private final AdListener adListener;

    private AdLoader(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        AdListener.postNoFill(() -> adListener);
    }

    public static class Builder {
        private final Context context;
        private final String adUnitId;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder withAdListener(AdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adListener);
        }
    }
}

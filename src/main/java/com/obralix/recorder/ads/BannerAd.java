package com.obralix.recorder.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

/**
 * One adaptive banner, tried with each primary unit id in turn until one fills. The container it
 * is shown in stays hidden until an ad arrives.
 */
public class BannerAd {
    private AdView adView;
    private ViewGroup container;
    private int unitIndex;

    public BannerAd() {
    }

    /**
     * Starts loading; a non-null container gets the banner attached.
     */
    public void load(Context context, ViewGroup container) {
        this.container = container;
        if (adView == null) {
            unitIndex = 0;
            adView = createBanner(context);
        }
        if (container != null) {
            AdFactory.attachBanner(container, adView);
        }
    }

    public void show(Context context, ViewGroup container) {
        load(context, container);
    }

    public void showBanner(Context context, ViewGroup container) {
        load(context, container);
    }

    public AdView getAdView() {
        return adView;
    }

    public void destroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        container = null;
    }

    private AdView createBanner(Context context) {
        return AdFactory.createAdaptiveBanner(context, AdUnitIds.primaryUnitIds[unitIndex], new AdListener() {
            @Override
            public void onAdLoaded() {
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE);
                }
                if (container != null) {
                    container.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (adView == null) {
                    return;
                }
                // The next unit id of the group gets a try; after the last one the banner stays
                // hidden.
                if (unitIndex + 1 < AdUnitIds.primaryUnitIds.length) {
                    unitIndex++;
                    adView.destroy();
                    adView = createBanner(context);
                    if (container != null) {
                        AdFactory.attachBanner(container, adView);
                    }
                } else if (container != null) {
                    container.setVisibility(View.GONE);
                }
            }
        });
    }
}

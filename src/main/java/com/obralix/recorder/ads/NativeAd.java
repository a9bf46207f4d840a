package com.obralix.recorder.ads;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;

/**
 * The promotion ad behind a screen's promo view: the view is dimmed while it loads, enabled when
 * an ad arrives and hidden when none does.
 */
public class NativeAd {
    private View promoView;

    public NativeAd() {
    }

    public void load(Context context, View promoView) {
        this.promoView = promoView;
        AdLoader adLoader = new AdLoader.Builder(context, AdUnitIds.secondaryUnitIds[0])
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        if (NativeAd.this.promoView != null) {
                            NativeAd.this.promoView.setEnabled(true);
                            NativeAd.this.promoView.setAlpha(1f);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        if (NativeAd.this.promoView != null) {
                            NativeAd.this.promoView.setVisibility(View.GONE);
                        }
                    }
                })
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    public void destroy() {
        promoView = null;
    }
}

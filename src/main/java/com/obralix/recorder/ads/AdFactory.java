/*
 * Builds banner and interstitial ads that begin loading as soon as they are created, each with its
 * own request from buildAdRequest, and places a banner into a container. When
 * BuildFlags.ENABLE_ANALYTICS is set, every factory swaps the caller's unit id for a fixed one and
 * the request carries the MD5 hash of the Android id. Banners start hidden, and attachBanner
 * copies that visibility onto the container.
 */
package com.obralix.recorder.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.obralix.recorder.BuildFlags;
import lib.util.AppLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AdFactory {
    /**
     * Each factory method calls this once per load, so every ad gets a new request.
     */
    private static AdRequest buildAdRequest(Context appContext) {
        AdRequest.Builder builder = new AdRequest.Builder();
        // Pass the hashed device id to the builder when the flag is set
        if (BuildFlags.ENABLE_ANALYTICS) {
            builder.addTestDevice(AdFactory.getDeviceHash(appContext));
        }
        return builder.build();
    }

    public static AdView createBanner(Context context, String unitId, AdListener listener) {
        // Returns null rather than throwing, so callers must null-check before attaching.
        if (context == null) return null;
        // Try Debug Ads Id
        if (BuildFlags.ENABLE_ANALYTICS) {
            unitId = "ca-app-pub-3940256099942544/6300978111";
        }
        AdView bannerAdView = new AdView(context);
        bannerAdView.setAdSize(AdSize.SMART_BANNER);
        bannerAdView.setAdUnitId(unitId);
        // The listener is set before loadAd so that load callbacks reach it.
        if (listener != null) {
            bannerAdView.setAdListener(listener);
        }
        // Starts hidden; attachBanner copies this to the container, which stays hidden until the
        // banner itself is made visible.
        bannerAdView.setVisibility(View.GONE);
        bannerAdView.loadAd(buildAdRequest(context));
        return bannerAdView;
    }

    public static AdView createAdaptiveBanner(Context context, String unitId, AdListener listener) {
        if (context == null) return null;
        // Try Debug Ads Id
        if (BuildFlags.ENABLE_ANALYTICS) {
            unitId = "ca-app-pub-3940256099942544/6300978111";
        }
        // The view uses the application context, while the size below still reads the display
        // through the passed context.
        AdView bannerAdView = new AdView(context.getApplicationContext());
        bannerAdView.setAdSize(getScreenAdSize(context));
        bannerAdView.setAdUnitId(unitId);
        if (listener != null) {
            bannerAdView.setAdListener(listener);
        }
        bannerAdView.setVisibility(View.GONE);
        bannerAdView.loadAd(buildAdRequest(context));
        return bannerAdView;
    }

    public static void attachBanner(ViewGroup parent, AdView bannerView) {
        try {
            // A banner is attached only when BuildFlags.IS_DEBUG is true and one is given;
            // otherwise the container is emptied and hidden.
            if (BuildFlags.IS_DEBUG && bannerView != null) {
                // An Android view can have only one parent, so it is detached from any other
                // container before addView.
                if (bannerView.getParent() != null) {
                    // If it is already in this container, return early so it is not removed and
                    // added again.
                    if (bannerView.getParent() == parent) {
                        return;
                    } else {
                        ((ViewGroup) bannerView.getParent()).removeView(bannerView);
                    }
                }
                parent.setVisibility(bannerView.getVisibility());
                parent.removeAllViews();
                parent.addView(bannerView);
                // The params are read after addView because the container generates them for its
                // own layout type; the 2 px top margin applies only to these three types.
                ViewGroup.LayoutParams lp = bannerView.getLayoutParams();
                if (lp instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) lp).topMargin = 2;
                } else if (lp instanceof FrameLayout.LayoutParams) {
                    ((FrameLayout.LayoutParams) lp).topMargin = 2;
                } else if (lp instanceof RelativeLayout.LayoutParams) {
                    ((RelativeLayout.LayoutParams) lp).topMargin = 2;
                }
                bannerView.setLayoutParams(lp);
            } else {
                parent.removeAllViews();
                parent.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any failure, such as a null parent, goes to the logger instead of propagating.
            AppLogger.logException(e);
        }
    }

    private static AdSize getScreenAdSize(Context context) {
        if (context == null) return AdSize.BANNER;
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        // Converts pixels to dp: 1080 px at density 2.625 gives 411.43, truncated to a width of
        // 411 dp.
        float widthPixels = displayMetrics.widthPixels;
        float density = displayMetrics.density;
        float adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, (int) adWidth);
    }

    @SuppressLint("HardwareIds")
    private static String getDeviceHash(Context context) {
        // Stays empty if MD5 is unavailable.
        String deviceHash = "";
        try {
            String id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            MessageDigest md;
            md = MessageDigest.getInstance("MD5");
            md.update(id.getBytes());
            byte[] bytes = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte aByte : bytes) {
                // Masking with 0xFF stops sign extension and the loop pads to two digits: byte
                // 0x0A gives a, then 0a, and 0A after upper-casing.
                StringBuilder s = new StringBuilder(Integer.toHexString(aByte & 0xFF));
                while (s.length() < 2) s.insert(0, "0");
                sb.append(s);
            }
            deviceHash = sb.toString().toUpperCase();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return deviceHash;
    }

    public static InterstitialAd createInterstitial(Context context, String unitId, AdListener listener) {
        if (context == null) return null;
        // Try Debug Ads Id
        if (BuildFlags.ENABLE_ANALYTICS) {
            unitId = "ca-app-pub-3940256099942544/1033173712";
        }
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(unitId);
        if (listener != null) {
            interstitialAd.setAdListener(listener);
        }
        // Loading starts at once on the returned object.
        interstitialAd.loadAd(buildAdRequest(context));
        return interstitialAd;
    }
}

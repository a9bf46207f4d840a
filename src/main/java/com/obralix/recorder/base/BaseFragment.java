/*
 * Base fragment that creates and attaches its presenter in onCreate and passes loading and message
 * requests to the host activity when that host is a BaseActivity. The host is captured in
 * onAttach; with any other host those calls do nothing. onDestroy closes the host's dialogs and
 * detaches the presenter before the superclass runs.
 */
package com.obralix.recorder.base;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.obralix.recorder.BuildFlags;
import com.obralix.recorder.ui.main.MainActivity;
import com.obralix.recorder.ads.AdCache;
import com.obralix.recorder.ads.BannerAd;
import com.obralix.lib.LocaleHelper;

import lib.util.AppLogger;

public abstract class BaseFragment<P extends Presenter> extends Fragment
        implements BaseView {
    protected P presenter;

    protected abstract BasePresenter createPresenter();

    private long lastClickTime = 0;

    public Context context;
    /**
     * Set in onAttach only for a BaseActivity host and never cleared afterwards.
     */
    private BaseActivity activity;

    public void onReady() {
    }

    @Override
    public void onAttach(Context context) {
        LocaleHelper.applyLocale(context);
        super.onAttach(context);
        if (context instanceof BaseActivity) {
            activity = (BaseActivity) context;
        }
    }

    /**
     * Returns the host's current tab, or -1 when the host is not MainActivity or was never
     * captured.
     */
    protected int getTabIndex() {
        if (activity instanceof MainActivity) {
            return ((MainActivity)activity).getCurrentTab();
        }
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        this.setHasOptionsMenu(false);
        initPresenter();
    }

    public void hideActivityMessage() {
        if (activity != null) {
            activity.dismissMessage();
        }
    }

    @Override
    public void showLoading(String message) {
        if (activity != null) {
            activity.showLoading(message);
        }
    }

    @Override
    public void hideLoading() {
        if (activity != null) {
            activity.hideLoading();
        }
    }

    @Override
    public void hideMessage() {
        hideActivityMessage();
    }

    @Override
    public void onDestroy() {
        // Host dialogs opened for this fragment are closed so they do not outlive it.
        if (activity != null) {
            activity.dismissMessage();
        }

        if (activity != null) {
            activity.hideLoading();
        }
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroy();
    }

    /**
     * Same 300 ms rule as the activity's isClickAllowed, but with a timestamp of its own, so
     * fragment and host debounce separately.
     */
    public boolean isClickAllowed() {
        final long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < 300) return false;
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * As in the activity, a failure is logged and presenter stays null.
     */
    private void initPresenter(){
        try {
            BasePresenter p = createPresenter();
            if (p != null) {
                p.attachView(this);
                presenter = (P) p;
            }
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }

    /**
     * Uses AdCache.fragmentBanner, separate from the activity banner, and hands it the application
     * context.
     */
    protected void loadBanner(ViewGroup bannerContainer) {
        if (BuildFlags.IS_DEBUG) {
            if (AdCache.fragmentBanner == null) {
                AdCache.fragmentBanner = new BannerAd();
            }
            AdCache.fragmentBanner.showBanner(requireContext().getApplicationContext(), bannerContainer);
        }
    }

    protected void clearPromotionView() {
        if (AdCache.nativeAd != null) {
            AdCache.nativeAd.destroy();
        }
    }
}

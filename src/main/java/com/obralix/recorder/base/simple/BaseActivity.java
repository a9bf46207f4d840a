package com.obralix.recorder.base.simple;

import android.view.ViewGroup;

import com.obralix.recorder.base.BasePresenter;

/**
 * base.BaseActivity for screens with no presenter and no banner.
 */
public class BaseActivity extends com.obralix.recorder.base.BaseActivity {

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    @Override
    protected ViewGroup getBannerContainer() {
        return null;
    }
}

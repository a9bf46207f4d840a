/*
 * Fills MainActivity's view fields from a source view and wires viewTabAds clicks to openAds;
 * unbind reverses both. Each lookup goes through the required-view helpers, which throw when an id
 * is missing or has the wrong type and name the field in the message. unbind nulls target before
 * clearing the fields, so a second call throws IllegalStateException.
 */
package com.obralix.recorder.ui.main;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.obralix.screen.recorder.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * Held separately from target.viewTabAds so unbind can still remove the listener after the
   * target's fields are cleared.
   */
  private View viewTabAdsView;

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    target.frBottomBanner = Utils.findRequiredViewAsType(source, R.id.fr_bottom_banner, "field 'frBottomBanner'", FrameLayout.class);
    target.frSplash = Utils.findRequiredViewAsType(source, R.id.fr_splash, "field 'frSplash'", FrameLayout.class);
    target.frFakeProgress = Utils.findRequiredViewAsType(source, R.id.fr_fake_progress, "field 'frFakeProgress'", FrameLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'mViewPager'", ViewPager.class);
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tabLayout, "field 'mTabLayout'", TabLayout.class);
    target.mTabBar = Utils.findRequiredViewAsType(source, R.id.llTabBar, "field 'mTabBar'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.viewTabAds, "field 'viewTabAds' and method 'openAds'");
    target.viewTabAds = view;
    viewTabAdsView = view;
    // The debouncing listener drops repeated clicks in a quick burst before calling openAds.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openAds();
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.frBottomBanner = null;
    target.frSplash = null;
    target.frFakeProgress = null;
    target.mViewPager = null;
    target.mTabLayout = null;
    target.mTabBar = null;
    target.viewTabAds = null;

    viewTabAdsView.setOnClickListener(null);
    viewTabAdsView = null;
  }
}

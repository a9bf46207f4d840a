/*
 * Supplies a pager with three fixed pages, all built in the constructor and kept in two parallel
 * lists: fragments and their titles at the same index. refreshFragment calls onReady on the page
 * at a position when that page is a BaseFragment.
 */
package com.obralix.recorder.ui.main.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.obralix.recorder.base.BaseFragment;
import com.obralix.recorder.ui.tab_images.ImagesFragment;
import com.obralix.recorder.ui.tab_settings.SettingsFragment;
import com.obralix.recorder.ui.tab_videos.VideosFragment;

import java.util.ArrayList;
import java.util.List;

public class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * Kept index-aligned with titles; addFragment is the only writer of both, so getItem and
     * getPageTitle read matching entries.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
        addFragment(new VideosFragment(), "");
        addFragment(new ImagesFragment(), "");
        addFragment(new SettingsFragment(), "");
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    public void refreshFragment(int position) {
        // Only the upper bound is checked: a position equal to or above the size does nothing.
        if (position < fragments.size()) {
            Fragment fragment = fragments.get(position);
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).onReady();
            }
        }
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

}

/*
 * Opens the main screen with overlay drawing allowed and both storage permissions granted, then
 * checks its three tabs and the pages behind them. The pager's adapter is read back to confirm the
 * page order of videos, images and settings. Each of the first two pages is then polled until its
 * empty view exists, since that view may only appear after setup has returned.
 */
package com.obralix.recorder.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obralix.recorder.ui.tab_images.ImagesFragment;
import com.obralix.recorder.ui.tab_settings.SettingsFragment;
import com.obralix.recorder.ui.tab_videos.VideosFragment;
import com.obralix.screen.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void opensWithVideosImagesAndSettingsTabsAndEmptyListsShowTheirEmptyViews() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        TabLayout tabs = main.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        FragmentPagerAdapter pages = (FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter();
        assertTrue(pages.getItem(0) instanceof VideosFragment);
        assertTrue(pages.getItem(1) instanceof ImagesFragment);
        assertTrue(pages.getItem(2) instanceof SettingsFragment);
        assertTrue(pages.getItem(2).getView().isShown());
        // Only pages 0 and 1 hold lists; page 2 is settings and has no empty view to check.
        for (int page = 0; page < 2; page++) {
            View root = pages.getItem(page).getView();
            // Up to 100 rounds, each sleeping 20 ms of real time and advancing the main looper 20
            // ms, so about two seconds of each. If the view never appears, findViewById returns
            // null and the assertion below fails.
            for (int wait = 0; wait < 100 && root.findViewById(R.id.tv_data_empty) == null; wait++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            assertTrue("page " + page + " shows its empty view", root.findViewById(R.id.tv_data_empty).isShown());
        }
    }
}

/*
 * Robolectric test of the show-touch help opened from the Settings entry on the main screen. It
 * checks that the dialog's title is action_show_touch, that all three gif views end up holding GIF
 * drawables, and that the back button closes the dialog.
 */
package com.obralix.recorder.ui.ui.dailog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.obralix.recorder.ui.main.MainActivity;
import com.obralix.recorder.ui.main.MainScreenSetup;
import com.obralix.screen.recorder.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogShowTouchGuiTest extends MainScreenSetup {

    @Test
    public void settingsShowTouchHelpShowsThreeGifsAndBackCloses() throws Exception {
        // Audio and storage permissions are granted before the activity is built, so the main
        // screen starts with them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Moves looper time past the click debounce so the Settings entry accepts the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        main.findViewById(R.id.holder_show_touch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.action_show_touch), ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        int[] gifs = {R.id.gif_one, R.id.gif_two, R.id.gif_three};
        // One 15-second real-time deadline is shared by all three GIFs.
        long end = System.currentTimeMillis() + 15_000;
        for (int id : gifs) {
            ImageView gif = dialog.findViewById(id);
            // Glide loads the GIFs off the main thread, so the loop sleeps in real time and idles
            // the looper to deliver the results. It fails, naming the view's resource entry, once
            // the deadline passes.
            while (!(gif.getDrawable() instanceof GifDrawable)) {
                assertTrue("GIF " + main.getResources().getResourceEntryName(id), System.currentTimeMillis() < end);
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        dialog.findViewById(R.id.iv_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}

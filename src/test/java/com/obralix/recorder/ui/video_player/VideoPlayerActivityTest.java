/*
 * Robolectric tests of VideoPlayerActivity playing through ExoPlayer, with the recorder service
 * started before each test. In list mode, opened from the videos tab, the player steps through the
 * clips newest first, and share and edit act on the clip now playing. In single mode, started by
 * ActivityLauncher, it plays one file, then rewinds and pauses at the end. A missing path or an
 * unreadable file shows a message dialog. Leaving before the load, or denying storage, must
 * neither crash nor ask again.
 */
package com.obralix.recorder.ui.video_player;

import static com.obralix.recorder.ui.main.MainActivityTest.clip;
import static com.obralix.recorder.ui.main.MainActivityTest.openMainGranted;
import static com.obralix.recorder.ui.main.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.obralix.recorder.data.local.db.MyDatabase;
import com.obralix.recorder.ui.edit_video.EditVideoActivity;
import com.obralix.recorder.ui.main.MainActivity;
import com.obralix.recorder.ui.main.MainActivityTest;
import com.obralix.recorder.ui.main.MainScreenSetup;
import com.obralix.recorder.ui.tab_videos.VideosFragment;
import com.obralix.recorder.util.ActivityLauncher;
import com.obralix.screen.recorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest extends MainScreenSetup {

    @Before
    public void startService() {
        MainActivityTest.runService();
    }

    /** The videos tab synced the folder (rows newest first); returns the main screen. */
    private MainActivity openVideos(int rows) {
        MainActivity main = openMainGranted().get();
        waitFor(() -> MyDatabase.getInstance(main).videoDao().getAllVideos().blockingGet().size() == rows);
        return main;
    }

    /**
     * Replays a captured intent into a new player and idles 100 ms so it can begin preparing.
     */
    private VideoPlayerActivity start(Intent intent) {
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return player;
    }

    private static String title(VideoPlayerActivity player) {
        return ((TextView) player.findViewById(R.id.tv_title)).getText().toString();
    }

    /**
     * Returns null until the PlayerView has a player attached, which is why the waits check for
     * null first.
     */
    private static Player exo(VideoPlayerActivity player) {
        return ((PlayerView) player.findViewById(R.id.viewVideoPlayer)).getPlayer();
    }

    private static void click(VideoPlayerActivity player, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350)); // past the click debounce
        player.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The latest dialog must be showing. Its text is read from the MaterialDialogs content view.
     */
    private static String messageShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(com.afollestad.materialdialogs.R.id.md_content)).getText().toString();
    }

    @Test
    public void listModePlaysPausesScrubsStepsSharesTheCurrentAndEdits() throws Exception {
        File older = clip("older.mp4");
        older.setLastModified(System.currentTimeMillis() - 60000);
        File newer = clip("newer.mp4");
        MainActivity main = openVideos(2);
        VideosFragment videos = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof VideosFragment) videos = (VideosFragment) f;
        }
        RecyclerView list = videos.getView().findViewById(R.id.rvMedia);
        // Waits until both rows exist and the first is laid out, so the click reaches a real
        // holder.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(0) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        VideoPlayerActivity player = start(shadowOf(main).getNextStartedActivity());

        waitFor(() -> exo(player) != null && exo(player).getPlaybackState() == Player.STATE_READY);
        assertEquals("newer.mp4", title(player));
        assertTrue(exo(player).getPlayWhenReady());
        // The first clip in the list has no previous clip, so that button is invisible.
        assertEquals(View.INVISIBLE, player.findViewById(R.id.img_player_previous).getVisibility());
        click(player, R.id.img_player_play);
        assertFalse(exo(player).getPlayWhenReady());
        click(player, R.id.img_player_play);
        assertTrue(exo(player).getPlayWhenReady());

        // scrubbing pauses and gives the play state back when done
        View timeBar = player.findViewById(R.id.exo_progress);
        long now = SystemClock.uptimeMillis();
        float x = timeBar.getWidth() / 2f, y = timeBar.getHeight() / 2f;
        // Pressing on the time bar pauses playback; lifting restores the play state from before
        // the press.
        timeBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        assertFalse(exo(player).getPlayWhenReady());
        timeBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(exo(player).getPlayWhenReady());

        // next after the end: the older clip plays and share sends it, not the one opened first
        waitFor(() -> player.playbackEnded);
        click(player, R.id.img_player_next);
        waitFor(() -> exo(player).getPlaybackState() == Player.STATE_READY);
        assertEquals("older.mp4", title(player));
        // pause, then play goes on from where it paused
        click(player, R.id.img_player_play);
        // The position after resuming must not be earlier than the pause point, so play goes on
        // from where it stopped rather than restarting.
        long paused = exo(player).getCurrentPosition();
        click(player, R.id.img_player_play);
        assertTrue(paused + " " + exo(player).getCurrentPosition(), paused > 0 && exo(player).getCurrentPosition() >= paused);
        // older.mp4 is the last clip, so next is hidden. Share must send that clip and not the one
        // opened first.
        assertEquals(View.INVISIBLE, player.findViewById(R.id.img_player_next).getVisibility());
        click(player, R.id.iv_share);
        Intent send = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/older.mp4"));
        click(player, R.id.img_player_previous);
        assertEquals("newer.mp4", title(player));

        // the list opened again on the older clip plays that one
        player.onNewIntent(new Intent(player, VideoPlayerActivity.class).putExtra("video_path_intent", older.getAbsolutePath()));
        waitFor(() -> exo(player).getPlaybackState() == Player.STATE_READY);
        assertEquals("older.mp4", title(player));

        // Edit starts EditVideoActivity with the current clip and finishes the player.
        click(player, R.id.iv_edit);
        Intent edit = shadowOf(player).getNextStartedActivity();
        assertEquals(EditVideoActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getStringExtra("video_intent").contains(older.getAbsolutePath()));
        assertTrue(player.isFinishing());
    }

    @Test
    public void singleModePlaysToTheEndAndReportsEmptyAndBrokenFiles() throws Exception {
        File good = clip("good.mp4");
        // broken.mp4 starts as a valid clip so the sync lists it; it is overwritten later.
        File broken = clip("broken.mp4");
        openVideos(2);

        ActivityLauncher.launchVideoPlayer(RuntimeEnvironment.getApplication(), good.getAbsolutePath());
        VideoPlayerActivity player = start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        waitFor(() -> exo(player) != null && exo(player).getPlaybackState() == Player.STATE_READY);
        assertEquals("good.mp4", title(player));
        assertEquals(View.INVISIBLE, player.findViewById(R.id.img_player_next).getVisibility());
        // at the end it rewinds and pauses
        waitFor(() -> player.playbackEnded);
        // At the end the player pauses and seeks to position 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(exo(player).getPlaybackState() + " " + exo(player).getCurrentPosition(), exo(player).getPlayWhenReady());
        assertEquals(0, exo(player).getCurrentPosition());

        // An intent without a video path shows the no_video message.
        Intent empty = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
        VideoPlayerActivity none = start(empty);
        assertEquals(none.getString(R.string.no_video), messageShown());
        ShadowDialog.getLatestDialog().dismiss();

        // Overwriting the file with plain text makes ExoPlayer fail, which shows the unsupported
        // format message.
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a video".getBytes());
        }
        ActivityLauncher.launchVideoPlayer(RuntimeEnvironment.getApplication(), broken.getAbsolutePath());
        VideoPlayerActivity failing = start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals(failing.getString(R.string.error_does_not_support_this_video_format), messageShown());
    }

    @Test
    public void leavingBeforeTheVideoLoadsAndDenyingStorageAreQuiet() throws Exception {
        File good = clip("good.mp4");
        openVideos(1);
        Application app = RuntimeEnvironment.getApplication();
        Throwable[] crash = new Throwable[1];
        // Records any exception that reaches no other handler, such as a load completing after the
        // activity is gone.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crash[0] = error);
        ActivityLauncher.launchVideoPlayer(app, good.getAbsolutePath());
        // Runs the whole lifecycle up to destroy without idling, so the load is still pending when
        // the activity is torn down.
        Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(app).getNextStartedActivity()).create().start().resume()
                .pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(crash[0]);

        // storage denied: the message shows once, and the screen resumed by the closing request asks no more
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityLauncher.launchVideoPlayer(app, good.getAbsolutePath());
        ActivityController<VideoPlayerActivity> denied =
                Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Answers the activity's own storage request with a denial.
        ShadowActivity.PermissionsRequest request = shadowOf(denied.get()).getLastRequestedPermission();
        denied.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(denied.get().getString(R.string.read_storage_permission_are_denied), messageShown());
        // After pause and resume the last request is still the same object, so no second request
        // was made.
        denied.pause().resume();
        assertSame(request, shadowOf(denied.get()).getLastRequestedPermission());
    }
}

/*
 * Covers the share screen that takes over the video editor once an export finishes. Each test
 * opens the main screen with a recorded clip in the database and opens the editor on that row. It
 * then rotates and confirms, runs the export service by hand from the intent the editor started,
 * and waits until a ShareFragment with a view is attached. The first test checks what the screen
 * shows, its share targets, playing the result and closing; the second checks only the back
 * button.
 */
package com.obralix.recorder.ui.share;

import static com.obralix.recorder.ui.main.MainActivityTest.clip;
import static com.obralix.recorder.ui.main.MainActivityTest.openMainGranted;
import static com.obralix.recorder.ui.main.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obralix.recorder.data.local.db.MyDatabase;
import com.obralix.recorder.model2.CropEffect;
import com.obralix.recorder.service.EditVideoService;
import com.obralix.recorder.ui.edit_video.EditVideoActivity;
import com.obralix.recorder.ui.main.MainActivity;
import com.obralix.recorder.ui.main.MainActivityTest;
import com.obralix.recorder.ui.main.MainScreenSetup;
import com.obralix.recorder.ui.video_player.VideoPlayerActivity;
import com.obralix.recorder.util.ActivityLauncher;
import com.obralix.screen.recorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareFragmentTest extends MainScreenSetup {

    @Before
    public void startService() {
        // JUnit runs MainScreenSetup's @Before first, so the overlay grant and static resets are
        // in place before this helper from MainActivityTest runs.
        MainActivityTest.runService();
    }

    /** An app that takes ACTION_SEND video/*. */
    private static void shareTarget(MainActivity main, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Share";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("video/*"), info);
    }

    /** The editor opened from the videos tab exports the video rotated: rotate, confirm, "got it", the export service. */
    private EditVideoActivity editorAfterExport(MainActivity main, CropEffect recorded) {
        Application app = RuntimeEnvironment.getApplication();
        // Gives StatFs on external storage 100000 total blocks with 50000 free and 50000
        // available, so space read during the export is non-zero.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        ActivityLauncher.launchEditVideo(main, recorded);
        // Under Robolectric, launchEditVideo only records the start; the editor is built from that
        // recorded intent so it receives the same extras.
        EditVideoActivity editor = Robolectric.buildActivity(EditVideoActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        RecyclerView tools = editor.findViewById(R.id.rv_list_control);
        // The rotate tool must sit at adapter position 1. findViewHolderForAdapterPosition returns
        // null until the list is laid out, hence the 500 ms idle before it.
        tools.findViewHolderForAdapterPosition(1).itemView.performClick(); // rotate
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        editor.findViewById(R.id.merge_trim_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent export = shadowOf(app).getNextStartedService();
        assertEquals(EditVideoService.class.getName(), export.getComponent().getClassName());
        // Started services are not run automatically, so the recorded intent is handed to a real
        // EditVideoService with flags 0 and start id 1.
        Robolectric.buildService(EditVideoService.class, export).create().startCommand(0, 1);
        waitFor(() -> {
            for (androidx.fragment.app.Fragment f : editor.getSupportFragmentManager().getFragments()) {
                if (f instanceof ShareFragment && f.getView() != null) return true;
            }
            return false;
        });
        return editor;
    }

    /**
     * Returns the first ShareFragment's view, which can be null if it has none; no ShareFragment
     * at all fails the test.
     */
    private static View shareScreen(EditVideoActivity editor) {
        for (androidx.fragment.app.Fragment f : editor.getSupportFragmentManager().getFragments()) {
            if (f instanceof ShareFragment) return f.getView();
        }
        throw new AssertionError("no share screen");
    }

    @Test
    public void showsTheNewVideoSharesPlaysAndCloses() throws Exception {
        File recorded = clip("recorded.mp4");
        MainActivity main = openMainGranted().get();
        waitFor(() -> MyDatabase.getInstance(main).videoDao().getAllVideos().blockingGet().size() == 1);
        CropEffect row = MyDatabase.getInstance(main).videoDao().getAllVideos().blockingGet().get(0);
        for (String pkg : new String[]{"app.one", "app.two", "app.three", "app.four", "app.five"}) {
            shareTarget(main, pkg);
        }
        EditVideoActivity editor = editorAfterExport(main, row);
        CropEffect exported = null;
        // After the export, the table holds the recording and the exported copy. The exported row
        // is the one whose path differs from the recording, or the last such row if there are
        // more.
        for (CropEffect r : MyDatabase.getInstance(main).videoDao().getAllVideos().blockingGet()) {
            if (!r.getPath().equals(recorded.getAbsolutePath())) exported = r;
        }
        assertTrue(new File(exported.getPath()).exists());

        View screen = shareScreen(editor);
        assertEquals(exported.getName(), ((TextView) screen.findViewById(R.id.tv_video_name)).getText().toString());
        assertEquals("0:01", ((TextView) screen.findViewById(R.id.tv_video_duration)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.tv_video_meta)).getText().toString().contains(" KB"));

        ViewGroup targets = screen.findViewById(R.id.holder_share);
        // There are four children for five registered apps. Child 1 sends straight to app.two with
        // the exported file as its stream, while child 3 opens the system chooser.
        assertEquals(4, targets.getChildCount());
        targets.getChildAt(1).performClick();
        Intent direct = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, direct.getAction());
        assertEquals("app.two", direct.getPackage());
        String exportedName = new File(exported.getPath()).getName();
        // The stream URI is compared only by its tail, which must be the exported file's name.
        assertTrue(direct.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/" + exportedName));
        targets.getChildAt(3).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(editor).getNextStartedActivity().getAction());

        // Runs main-thread work left by the share taps before the video is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.holder_video).performClick();
        Intent play = shadowOf(editor).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(exported.getPath(), play.getStringExtra("video_path_intent"));
        assertTrue(play.getBooleanExtra("video_single_intent", false));
        // Opening the player also finishes the editor.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void backClosesTheEditor() throws Exception {
        clip("export.mp4");
        MainActivity main = openMainGranted().get();
        waitFor(() -> MyDatabase.getInstance(main).videoDao().getAllVideos().blockingGet().size() == 1);
        List<CropEffect> rows = MyDatabase.getInstance(main).videoDao().getAllVideos().blockingGet();
        EditVideoActivity editor = editorAfterExport(main, rows.get(0));
        // The back arrow on the share screen finishes the whole editor activity, not only the
        // fragment.
        shareScreen(editor).findViewById(R.id.iv_back).performClick();
        assertTrue(editor.isFinishing());
    }
}

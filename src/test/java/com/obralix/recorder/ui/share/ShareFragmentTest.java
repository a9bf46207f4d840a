package com.obralix.recorder.ui.share;

import static com.obralix.recorder.ui.main.MainActivityTest.clip;
import static com.obralix.recorder.ui.main.MainActivityTest.openMainGranted;
import static com.obralix.recorder.ui.main.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obralix.recorder.data.local.db.MyDatabase;
import com.obralix.recorder.model.NamedBundle;
import com.obralix.recorder.model2.CropEffect;
import com.obralix.recorder.ui.edit_video.EditVideoActivity;
import com.obralix.recorder.ui.main.MainActivity;
import com.obralix.recorder.ui.main.MainActivityTest;
import com.obralix.recorder.ui.video_player.VideoPlayerActivity;
import com.obralix.recorder.util.ActivityLauncher;
import com.obralix.screen.recorder.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareFragmentTest {

    @After
    public void closeDatabase() throws ReflectiveOperationException {
        new MainActivityTest().closeDatabase();
    }

    @Before
    public void allowOverlay() {
        new MainActivityTest().allowOverlay();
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

    /** The editor opened from the videos tab, and the export's finish event as EditVideoService posts it. */
    private EditVideoActivity editorAfterExport(MainActivity main, CropEffect exported) {
        ActivityLauncher.launchEditVideo(main, exported);
        EditVideoActivity editor = Robolectric.buildActivity(EditVideoActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Bundle bundle = new Bundle();
        bundle.putString("video_path", exported.getPath());
        bundle.putString("video_data", new Gson().toJson(exported));
        EventBus.getDefault().post(new NamedBundle("com.obralix.screen.recorder.finish_edit", bundle));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return editor;
    }

    private static View shareScreen(EditVideoActivity editor) {
        for (androidx.fragment.app.Fragment f : editor.getSupportFragmentManager().getFragments()) {
            if (f instanceof ShareFragment) return f.getView();
        }
        throw new AssertionError("no share screen");
    }

    @Test
    public void showsTheNewVideoSharesPlaysAndCloses() throws Exception {
        File file = clip("export.mp4");
        MainActivity main = openMainGranted().get();
        waitFor(() -> MyDatabase.getInstance(main).videoDao().getAllVideos().blockingGet().size() == 1);
        CropEffect exported = MyDatabase.getInstance(main).videoDao().getAllVideos().blockingGet().get(0);
        for (String pkg : new String[]{"app.one", "app.two", "app.three", "app.four", "app.five"}) {
            shareTarget(main, pkg);
        }
        EditVideoActivity editor = editorAfterExport(main, exported);

        View screen = shareScreen(editor);
        View share = screen.findViewById(R.id.holder_share);
        assertEquals("export.mp4", ((TextView) screen.findViewById(R.id.tv_video_name)).getText().toString());
        assertEquals("0:01", ((TextView) screen.findViewById(R.id.tv_video_duration)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.tv_video_meta)).getText().toString().contains(" KB"));

        ViewGroup targets = (ViewGroup) share;
        assertEquals(4, targets.getChildCount());
        targets.getChildAt(1).performClick();
        Intent direct = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, direct.getAction());
        assertEquals("app.two", direct.getPackage());
        assertTrue(direct.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/export.mp4"));
        targets.getChildAt(3).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(editor).getNextStartedActivity().getAction());

        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.holder_video).performClick();
        Intent play = shadowOf(editor).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), play.getStringExtra("video_path_intent"));
        assertTrue(play.getBooleanExtra("video_single_intent", false));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void backClosesTheEditor() throws Exception {
        clip("export.mp4");
        MainActivity main = openMainGranted().get();
        waitFor(() -> MyDatabase.getInstance(main).videoDao().getAllVideos().blockingGet().size() == 1);
        List<CropEffect> rows = MyDatabase.getInstance(main).videoDao().getAllVideos().blockingGet();
        EditVideoActivity editor = editorAfterExport(main, rows.get(0));
        shareScreen(editor).findViewById(R.id.iv_back).performClick();
        assertTrue(editor.isFinishing());
    }
}

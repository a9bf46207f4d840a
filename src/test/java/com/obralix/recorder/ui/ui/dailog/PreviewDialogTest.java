/*
 * Robolectric tests of DialogActivity, the preview opened with a RECORD or CAPTURE action and the
 * file's path in EXTRA_SHOW_CAPTURE. For a recording, share opens a chooser and finishes the
 * activity, and detail opens the player. Delete asks for confirmation and then removes both the
 * file and its table row. For a screenshot, detail opens ImageShowActivity and close dismisses the
 * preview. A recording path with no file only shows a toast and finishes.
 */
package com.obralix.recorder.ui.ui.dailog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.obralix.recorder.data.local.db.MyDatabase;
import com.obralix.recorder.model2.CropEffect;
import com.obralix.recorder.ui.dialogactivity.DialogActivity;
import com.obralix.recorder.ui.edit_video.EditVideoActivityTest;
import com.obralix.recorder.ui.image_show.ImageShowActivity;
import com.obralix.recorder.ui.main.MainScreenSetup;
import com.obralix.recorder.ui.video_player.VideoPlayerActivity;
import com.obralix.screen.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PreviewDialogTest extends MainScreenSetup {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The preview as the service opens it after a recording or a screenshot. */
    private DialogActivity preview(String action, File file) {
        Intent intent = new Intent(app, DialogActivity.class).setAction(action)
                .putExtra("EXTRA_SHOW_CAPTURE", file.getAbsolutePath());
        DialogActivity a = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordingPreviewSharesShowsDetailsAndDeletes() throws Exception {
        // Uses a real clip and a matching table row, so the delete can be checked against the
        // database.
        File video = EditVideoActivityTest.makeClip("VD_20.mp4", 1, 160, 120, false);
        CropEffect row = new CropEffect();
        row.setName("VD_20");
        row.setPath(video.getAbsolutePath());
        MyDatabase.getInstance(app).videoDao().insert(row);

        DialogActivity a = preview("com.obralix.screen.recorder.RECORD", video);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.title_record_completed), ((TextView) d.findViewById(R.id.tv_title)).getText().toString());
        click(d, R.id.btn_share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(d.isShowing());
        assertTrue(a.isFinishing());

        a = preview("com.obralix.screen.recorder.RECORD", video);
        d = ShadowDialog.getLatestDialog();
        click(d, R.id.btn_detail);
        Dialog fd = d;
        // The dialog closes after the click's idle, so the test polls before checking that the
        // player was started.
        assertTrue(EditVideoActivityTest.waitFor(() -> !fd.isShowing()));
        assertEquals(VideoPlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        preview("com.obralix.screen.recorder.RECORD", video);
        d = ShadowDialog.getLatestDialog();
        click(d, R.id.btn_delete);
        // Delete opens a second dialog; its own btn_delete confirms the deletion.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.do_you_want_delete_this_video), ((TextView) ask.findViewById(R.id.message)).getText().toString());
        click(ask, R.id.btn_delete);
        assertFalse(video.exists());
        // A null result from getByPath proves the table row went with the file.
        assertNull(MyDatabase.getInstance(app).videoDao().getByPath(video.getAbsolutePath()));
        assertFalse(d.isShowing());
    }

    @Test
    public void screenshotPreviewOpensTheViewerAndAMissingFileOnlyToasts() throws Exception {
        // An 8x8 PNG in external storage serves as the captured screenshot.
        File png = new File(Environment.getExternalStorageDirectory(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        preview("com.obralix.screen.recorder.CAPTURE", png);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.title_capture_completed), ((TextView) d.findViewById(R.id.tv_title)).getText().toString());
        click(d, R.id.btn_detail_one);
        assertEquals(ImageShowActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(d.isShowing());

        preview("com.obralix.screen.recorder.CAPTURE", png);
        d = ShadowDialog.getLatestDialog();
        click(d, R.id.close);
        assertFalse(d.isShowing());

        // A RECORD preview for a path with no file behind it.
        DialogActivity a = preview("com.obralix.screen.recorder.RECORD", new File(png.getParentFile(), "gone.mp4"));
        assertEquals(app.getString(R.string.action_media_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}

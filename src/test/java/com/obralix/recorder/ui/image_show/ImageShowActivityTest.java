/*
 * Robolectric tests for the image viewer. Each test writes pictures and lets the images tab sync
 * them into the database. It then launches the viewer through the same launcher the tab's tap uses
 * and drives it with pager moves, taps and action buttons. The waits, dialog reader and toast
 * reader are the static helpers of MainActivityTest. After each delete or edit, the database rows
 * read back by rows() are checked against the files on disk.
 */
package com.obralix.recorder.ui.image_show;

import static com.obralix.recorder.ui.main.MainActivityTest.latestAlert;
import static com.obralix.recorder.ui.main.MainActivityTest.openMainGranted;
import static com.obralix.recorder.ui.main.MainActivityTest.toastText;
import static com.obralix.recorder.ui.main.MainActivityTest.waitFor;
import static com.obralix.recorder.ui.tab_images.ImagesFragmentTest.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.obralix.recorder.data.local.db.MyDatabase;
import com.obralix.recorder.model2.MediaItem;
import com.obralix.recorder.ui.edit_image.EditImageActivity;
import com.obralix.recorder.util.ActivityLauncher;
import com.obralix.recorder.ui.main.MainActivityTest;
import com.obralix.recorder.ui.main.MainScreenSetup;
import com.obralix.screen.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageShowActivityTest extends MainScreenSetup {

    /** The images tab synced the folder; the viewer opens on the given file as the tab's tap does. */
    private ImageShowActivity openViewer(File file, boolean single, int images) {
        // The tab must finish syncing first, because the edit test looks up the launched image's
        // id among these database rows.
        openImagesTab(images);
        ActivityLauncher.launchImageShowOrPending(RuntimeEnvironment.getApplication(), file.getAbsolutePath(), single);
        // The launcher only records the start on the shadow application, so the test takes the
        // recorded intent from there and builds the activity from it by hand.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ImageShowActivity viewer = Robolectric.buildActivity(ImageShowActivity.class, intent).setup().get();
        // Waits for a title because the assertions that follow read the title and the page count
        // straight away.
        waitFor(() -> viewer.getSupportActionBar().getTitle() != null);
        return viewer;
    }

    private void openImagesTab(int images) {
        MainActivityTest.runService();
        ((ViewPager) openMainGranted().get().findViewById(R.id.viewPager)).setCurrentItem(1);
        // Polls until the table holds exactly the expected count, for example 2 after two
        // pictures; any other count keeps waiting until waitFor's 15 s limit fails the test.
        waitFor(() -> rows().size() == images);
    }

    private List<MediaItem> rows() {
        return MyDatabase.getInstance(RuntimeEnvironment.getApplication()).imageDao().getAllImages().blockingGet();
    }

    private void tap(View view) {
        // Both events share one down time, and the up comes 50 ms later at the same point, so the
        // view gets a short tap rather than a drag or a long press.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Advances the looper 600 ms so that callbacks the tap posts with a delay run before the
        // caller checks the toolbar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void pagerTitleBarsShareDeleteToTheLast() throws Exception {
        File a = picture("a.png", Color.RED);
        File b = picture("b.png", Color.BLUE);
        ImageShowActivity viewer = openViewer(b, false, 2);
        ViewPager pager = viewer.findViewById(R.id.pager_imageshow);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("b.png", viewer.getSupportActionBar().getTitle().toString());
        // With two pages this picks the page not shown: current 1 gives 0 and current 0 gives 1,
        // so the test does not depend on the order the adapter lists the files.
        int other = 1 - pager.getCurrentItem();
        pager.setCurrentItem(other, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a.png", viewer.getSupportActionBar().getTitle().toString());

        View toolbar = viewer.findViewById(R.id.tb_imageshow);
        float shown = toolbar.getTranslationY();
        tap(pager.getChildAt(0).findViewById(R.id.ivImage));
        // Either a slide or a visibility change counts as the tap having toggled the toolbar.
        assertTrue(toolbar.getTranslationY() != shown || toolbar.getVisibility() != View.VISIBLE);

        shadowOf(Looper.getMainLooper()).idle(); // ButterKnife lets one click through per loop turn
        viewer.findViewById(R.id.btnActionShare).performClick();
        // The send intent is read from the started intent's EXTRA_INTENT, not from the started
        // intent itself.
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());

        shadowOf(Looper.getMainLooper()).idle();
        viewer.findViewById(R.id.btnActionDelete).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until the adapter shrinks from 2 to 1 before reading the toast, the disk and the
        // table.
        waitFor(() -> pager.getAdapter().getCount() == 1);
        assertEquals(viewer.getString(R.string.delete_image_success), toastText());
        // The deleted file is a, the page shown after the move, not b, the file the viewer opened
        // on.
        assertFalse(a.exists());
        assertEquals(1, rows().size());
        assertFalse(viewer.isFinishing());

        // a delete with no current image fails and leaves the list as it was
        ((ImageShowPresenterImpl) ReflectionHelpers.getField(viewer, "presenter")).deleteImage(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(viewer.getString(R.string.delete_image_fail), toastText());
        assertEquals(1, pager.getAdapter().getCount());

        shadowOf(Looper.getMainLooper()).idle();
        viewer.findViewById(R.id.btnActionDelete).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the last image makes the viewer finish; b is then gone from disk and the table
        // is empty.
        waitFor(viewer::isFinishing);
        assertFalse(b.exists());
        assertEquals(0, rows().size());
    }

    @Test
    public void singleModeShowsOneImageAndEditOpensTheEditor() throws Exception {
        picture("a.png", Color.RED);
        File b = picture("b.png", Color.BLUE);
        // Opens on b in single mode while two rows exist, so a page count of 1 shows that the
        // other picture is left out.
        ImageShowActivity viewer = openViewer(b, true, 2);
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.pager_imageshow)).getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        viewer.findViewById(R.id.btnActionEdit).performClick();
        // Edit finishes the viewer before the editor's intent is inspected.
        assertTrue(viewer.isFinishing());
        Intent edit = shadowOf(viewer).getNextStartedActivity();
        assertEquals(EditImageActivity.class.getName(), edit.getComponent().getClassName());
        // The editor gets the row's sequence under image_id_intent; the check below ties that id
        // back to b's row by its path.
        long id = edit.getLongExtra("image_id_intent", -1);
        assertTrue(rows().stream().anyMatch(r -> r.getSequence() == id && r.getPath().equals(b.getAbsolutePath())));
    }
}

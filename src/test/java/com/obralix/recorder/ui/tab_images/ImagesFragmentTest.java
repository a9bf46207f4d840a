/*
 * Exercises the images tab of the main screen against real PNG files in the screenshot folder and
 * the database's image table. Helpers open the main screen on page 1 and find its ImagesFragment
 * and grid. Other helpers read a grid cell or the table's row count. The longer test walks through
 * opening the viewer, multi-select share and delete, pull-to-refresh picking up a new file, and a
 * file removed from disk while the grid still lists it.
 */
package com.obralix.recorder.ui.tab_images;

import static com.obralix.recorder.ui.main.MainActivityTest.latestAlert;
import static com.obralix.recorder.ui.main.MainActivityTest.openMainGranted;
import static com.obralix.recorder.ui.main.MainActivityTest.toastText;
import static com.obralix.recorder.ui.main.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.obralix.recorder.capture.MediaFiles;
import com.obralix.recorder.data.local.db.MyDatabase;
import com.obralix.recorder.ui.image_show.ImageShowActivity;
import com.obralix.recorder.ui.main.MainActivity;
import com.obralix.recorder.ui.main.MainActivityTest;
import com.obralix.recorder.ui.main.MainScreenSetup;
import com.obralix.screen.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ImagesFragmentTest extends MainScreenSetup {
    private MainActivity activity;
    private ImagesFragment fragment;
    private RecyclerView grid;

    /** A small PNG in the screenshot folder, made with Bitmap.compress. */
    public static File picture(String name, int color) throws Exception {
        // Writes a 40 x 30 image filled with one color as a lossless PNG and returns the file. A
        // file with the same name is overwritten.
        File file = new File(MediaFiles.getScreenshotDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void open() {
        activity = openMainGranted().get();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // If several ImagesFragments are attached, the last one in the manager's list is kept.
            if (f instanceof ImagesFragment) fragment = (ImagesFragment) f;
        }
        grid = fragment.getView().findViewById(R.id.rvMedia);
    }

    private View cell(int position) {
        // Advancing 350 ms lets pending layout and the debounce of an earlier click pass. If the
        // position is not laid out, the holder lookup returns null and this helper throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private int rows() {
        // blockingGet reads the table directly, so this count is independent of what the grid
        // shows.
        return MyDatabase.getInstance(activity).imageDao().getAllImages().blockingGet().size();
    }

    @Test
    public void emptyFolderShowsTheEmptyView() {
        open();
        waitFor(() -> fragment.getView().findViewById(R.id.tv_data_empty) != null
                && fragment.getView().findViewById(R.id.tv_data_empty).isShown()
                && activity.getString(R.string.you_dont_have_any_image).equals(
                ((TextView) fragment.getView().findViewById(R.id.tv_data_empty)).getText().toString()));
    }

    @Test
    public void gridOpensTheViewerAndSelectionSharesAndDeletes() throws Exception {
        File red = picture("red.png", Color.RED);
        File blue = picture("blue.png", Color.BLUE);
        File green = picture("green.png", Color.GREEN);
        open();
        // Waits until both the grid and the table list all three files.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3 && rows() == 3);

        cell(0).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageShowActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(new File(viewer.getStringExtra("image_path_intent")).exists());

        // A long click on cell 0 starts selection with that cell, and a tap on cell 1 adds it; the
        // counter then reads 2.
        cell(0).performLongClick();
        cell(1).performClick();
        TextView count = activity.findViewById(R.id.tv_total_item);
        assertEquals(activity.getString(R.string.selected_count) + " 2", count.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        fragment.getView().findViewById(R.id.btnActionShare).performClick();
        // The started activity is a chooser. The actual share is its EXTRA_INTENT, with one stream
        // per selected image.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the share lock
        fragment.getView().findViewById(R.id.btnActionDelete).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(activity.getString(R.string.delete_image_success), toastText());
        waitFor(() -> rows() == 1);
        // Exactly two of the three files must be gone from disk, matching the two selected cells.
        // Which two is not checked, since the grid order is never asserted.
        int left = (red.exists() ? 1 : 0) + (blue.exists() ? 1 : 0) + (green.exists() ? 1 : 0);
        assertEquals(1, left);
        waitFor(() -> grid.getAdapter().getItemCount() == 1);

        // a new file and a pull to refresh
        picture("yellow.png", Color.YELLOW);
        SwipeRefreshLayout refresh = fragment.getView().findViewById(R.id.swRefresh);
        // SwipeRefreshLayout keeps its listener in the private mListener field. Calling onRefresh
        // on it does what a pull gesture would, without simulating touch.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitFor(() -> grid.getAdapter().getItemCount() == 2 && rows() == 2);

        // a file gone from the folder: a recycled cell bound to it opens that one, then the cell goes
        fragment.getView().findViewById(R.id.btnActionCancel).performClick();
        // With selection cancelled, the holder now at position 0 is taken and later rebound to
        // position 1, the way a recycled cell is reused.
        RecyclerView.ViewHolder recycled = grid.getChildViewHolder(cell(0));
        ImagesAdapter adapter = (ImagesAdapter) grid.getAdapter();
        File gone = new File(adapter.getItems().get(1).getPath());
        // Only the file is deleted; its database row and adapter item still exist at this point.
        assertTrue(gone.delete());
        adapter.onBindViewHolder(recycled, 1);
        recycled.itemView.performClick();
        // The tap still opens the viewer with the deleted path. Afterwards the missing file's cell
        // and row must disappear, leaving one of each.
        assertEquals(gone.getAbsolutePath(), shadowOf(activity).getNextStartedActivity().getStringExtra("image_path_intent"));
        waitFor(() -> grid.getAdapter().getItemCount() == 1 && rows() == 1);
    }
}

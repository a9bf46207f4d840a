/*
 * Robolectric tests of the videos tab, run on the main screen that the MainScreenSetup and
 * MainActivityTest helpers prepare. Each test writes clips into the recording folder with clip(),
 * opens the main screen with permissions granted, finds the VideosFragment and its rvMedia list,
 * and waits for the expected number of rows. Clicks go through row(), press() and menu(), which
 * first move the main looper past the click debounce. Results are checked against views, started
 * intents, toasts and dialogs, the files on disk, and the video table read back from MyDatabase.
 * The helpers share the activity, fragment and list fields, so open() must run before any of them.
 */
package com.obralix.recorder.ui.tab_videos;

import static com.obralix.recorder.ui.main.MainActivityTest.clip;
import static com.obralix.recorder.ui.main.MainActivityTest.latestAlert;
import static com.obralix.recorder.ui.main.MainActivityTest.openMainGranted;
import static com.obralix.recorder.ui.main.MainActivityTest.toastText;
import static com.obralix.recorder.ui.main.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obralix.recorder.data.local.db.MyDatabase;
import com.obralix.recorder.model2.CropEffect;
import com.obralix.recorder.ui.edit_video.EditVideoActivity;
import com.obralix.recorder.ui.main.MainActivity;
import com.obralix.recorder.ui.tab_settings.SettingsFragment;
import com.obralix.recorder.util.VideoUtils;
import com.obralix.recorder.ui.video_player.VideoPlayerActivity;
import com.obralix.recorder.ui.main.MainActivityTest;
import com.obralix.recorder.ui.main.MainScreenSetup;
import com.obralix.screen.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideosFragmentTest extends MainScreenSetup {
    /**
     * Set by open() and read by every helper; they stay null until open() runs.
     */
    private MainActivity activity;
    private VideosFragment fragment;
    private RecyclerView list;

    /**
     * Keeps the last VideosFragment found among the activity's fragments and blocks until
     * rowCount() equals rows, so open(0) returns once the list shows no video rows.
     */
    private void open(int rows) {
        activity = openMainGranted().get();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof VideosFragment) fragment = (VideosFragment) f;
        }
        list = fragment.getView().findViewById(R.id.rvMedia);
        waitFor(() -> rowCount() == rows);
    }

    /**
     * Returns 0 when there is no adapter yet or when the first item has view type 0, and otherwise
     * returns the adapter's item count. This way a list whose only item has type 0 is not counted
     * as one video.
     */
    private int rowCount() {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        return adapter == null || adapter.getItemViewType(0) == 0 ? 0 : adapter.getItemCount();
    }

    /**
     * Moves looper time past the debounce so a click on the returned view is not dropped. The
     * holder must already be laid out, or findViewHolderForAdapterPosition returns null and this
     * throws.
     */
    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350)); // past the click debounce
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Finds the view anywhere in the activity, so it reaches the action bar buttons and the
     * select-all box as well as the list.
     */
    private void press(int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350)); // past the click debounce
        activity.findViewById(id).performClick();
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /**
     * Reads the whole video table synchronously with blockingGet, so these checks see the database
     * and not what the adapter shows.
     */
    private List<CropEffect> rows() {
        return MyDatabase.getInstance(activity).videoDao().getAllVideos().blockingGet();
    }

    /**
     * Opens the row's overflow popup, asserts it has six entries and clicks the one at index item.
     * The tests use 0 for view, 1 share, 2 rename, 3 edit, 4 delete and 5 properties. The final
     * idle lets the chosen action run before the caller checks it.
     */
    private void menu(int position, int item) {
        row(position).findViewById(R.id.imgOption).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        assertEquals(6, items.getAdapter().getCount());
        items.performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets up two listed clips, older.mp4 moved back one minute, together with buffer_recorder.mp4
     * and a table row for gone.mp4 whose file does not exist. open(2) and the table size of 2 show
     * that the buffer file is not listed and the orphan row is removed during the sync.
     */
    @Test
    public void listIsSyncedWithTheFolderNewestFirst() throws Exception {
        File older = clip("older.mp4");
        older.setLastModified(System.currentTimeMillis() - 60000);
        clip("newer.mp4");
        clip("buffer_recorder.mp4");
        CropEffect gone = new CropEffect();
        gone.setName("gone.mp4");
        gone.setPath(new File(older.getParent(), "gone.mp4").getAbsolutePath());
        MyDatabase.getInstance(RuntimeEnvironment.getApplication()).videoDao().insert(gone);

        open(2);
        assertEquals("newer.mp4", rowText(0, R.id.tv_video_name));
        assertEquals("older.mp4", rowText(1, R.id.tv_video_name));
        // Duration and size come from the file itself; the clips made by clip() read as 0:01.
        assertEquals("0:01", rowText(1, R.id.tv_video_duration));
        assertTrue(rowText(1, R.id.tv_video_meta).contains(" KB"));
        assertEquals(2, rows().size());
        String storage = ((TextView) fragment.getView().findViewById(R.id.tv_storage_memory)).getText().toString();
        assertTrue(storage.startsWith(activity.getString(R.string.fm_memory_available)));

        // a new file and a pull to refresh
        clip("third.mp4");
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, which is what a pull gesture ends up calling. This reflection breaks if
        // the library renames that field.
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = fragment.getView().findViewById(R.id.swRefresh);
        java.lang.reflect.Field listener = refresh.getClass().getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // third.mp4 is the newest file, so it lands at position 0 and the order becomes third,
        // newer, older.
        waitFor(() -> rowCount() == 3);
        assertEquals("third.mp4", rowText(0, R.id.tv_video_name));
        waitFor(() -> !refresh.isRefreshing());

        // a file gone from the folder: a recycled row bound to it shows and opens that one, then the row goes
        assertTrue(older.delete());
        // Binding the holder at position 0 to position 2 simulates a recycled view bound to the
        // file that was just deleted. It must show and open older.mp4 by its own path, and that
        // click then makes the stale row drop from both list and table.
        RecyclerView.ViewHolder recycled = list.findViewHolderForAdapterPosition(0);
        ((VideosAdapter) list.getAdapter()).onBindViewHolder(recycled, 2);
        assertEquals("older.mp4", ((TextView) recycled.itemView.findViewById(R.id.tv_video_name)).getText().toString());
        recycled.itemView.performClick();
        assertEquals(older.getAbsolutePath(), shadowOf(activity).getNextStartedActivity().getStringExtra("video_path_intent"));
        waitFor(() -> rowCount() == 2 && rows().size() == 2);
    }

    @Test
    public void emptyFolderShowsTheEmptyRow() {
        open(0);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertNotNull(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_data_empty));
    }

    @Test
    public void selectionSurvivesReloadSharesAndDeletes() throws Exception {
        File a = clip("a.mp4");
        File b = clip("b.mp4");
        clip("c.mp4");
        open(3);
        // A long press starts selection mode with that row selected, and the label reads
        // selected_count followed by 1.
        row(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView count = activity.findViewById(R.id.tv_total_item);
        assertEquals(activity.getString(R.string.selected_count) + " 1", count.getText().toString());
        // tapping the same row again empties the selection: share and delete refuse
        row(0).performClick();
        press(R.id.btnActionShare);
        assertEquals(activity.getString(R.string.you_have_not_selected_any_videos), toastText());

        // select all, then tap one off
        press(R.id.cb_select_all);
        assertEquals(activity.getString(R.string.selected_count) + " 3", count.getText().toString());
        row(0).performClick();
        assertEquals(activity.getString(R.string.selected_count) + " 2", count.getText().toString());
        // a reload (pause, resume) keeps the selection and the row boxes show it
        fragment.onPause();
        fragment.onResume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> rowCount() == 3);
        assertEquals(activity.getString(R.string.selected_count) + " 2", count.getText().toString());
        assertFalse(((CheckBox) row(0).findViewById(R.id.cbCheck)).isChecked());
        assertTrue(((CheckBox) row(1).findViewById(R.id.cbCheck)).isChecked());
        assertTrue(((CheckBox) row(2).findViewById(R.id.cbCheck)).isChecked());

        // share: one chooser with both files through the FileProvider
        press(R.id.btnActionShare);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals("content", uris.get(0).getScheme());

        // delete after the confirm dialog: files, rows, toast, the Settings tab's memory label
        TextView memory = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) memory = f.getView().findViewById(R.id.tv_storage_memory);
        }
        // Reports 500 available blocks for external storage. With ShadowStatFs's 4096-byte block
        // size the label must show 500 * 4096 bytes, about 2 MB, through formatFileSize.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 500);
        press(R.id.btnActionDelete);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete and the toast complete within 300 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(activity.getString(R.string.delete_video_success), toastText());
        assertEquals(activity.getString(R.string.memory_available) + " " + VideoUtils.formatFileSize(500 * 4096L),
                memory.getText().toString());
        assertFalse(a.exists());
        assertFalse(b.exists());
        // Only c.mp4 remains, in the table and in the list.
        waitFor(() -> rows().size() == 1);
        waitFor(() -> rowCount() == 1);

        // Back: first closes the popup state the dialog left, then cancels the selection
        activity.onBackPressed();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, fragment.getSelectionMode());
        assertEquals(View.GONE, activity.findViewById(R.id.cbCheck).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void itemMenuViewShareEditPropertiesDelete() throws Exception {
        File file = clip("clip.mp4");
        file.setLastModified(System.currentTimeMillis() - 60000);
        open(1);
        // The view entry starts VideoPlayerActivity with the clip's path in the video_path_intent
        // extra.
        menu(0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), view.getStringExtra("video_path_intent"));

        // The share entry sends a single ACTION_SEND whose stream URI ends with the clip's file
        // name.
        menu(0, 1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/clip.mp4"));

        // The edit entry starts EditVideoActivity. The video_intent extra holds more than the bare
        // path, so the check uses contains.
        menu(0, 3);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditVideoActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getStringExtra("video_intent").contains(file.getAbsolutePath()));

        // The properties dialog shows the name, the 0:01 duration, the extension as type, and the
        // absolute path.
        menu(0, 5);
        AlertDialog properties = latestAlert();
        assertEquals("clip.mp4", ((TextView) properties.findViewById(R.id.btn_video_name)).getText().toString());
        assertEquals("0:01", ((TextView) properties.findViewById(R.id.tvTimeDuration)).getText().toString());
        assertEquals("mp4", ((TextView) properties.findViewById(R.id.tvFileType)).getText().toString());
        assertEquals(file.getAbsolutePath(), ((TextView) properties.findViewById(R.id.tvFileLocation)).getText().toString());
        properties.dismiss();

        // delete: a newer recording listed before the confirm leaves the chosen one the one deleted
        menu(0, 4);
        AlertDialog confirm = latestAlert();
        File newer = clip("newer.mp4");
        fragment.onPause();
        fragment.onResume();
        waitFor(() -> rowCount() == 2);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(file.exists());
        assertTrue(newer.exists());
        assertEquals(activity.getString(R.string.delete_video_success), toastText());
        waitFor(() -> rows().size() == 1);
    }

    @Test
    public void renameRefusesBlankInvalidAndExistingNamesThenRenames() throws Exception {
        File file = clip("clip.mp4");
        clip("taken.mp4");
        open(2);
        // Both clips are created together, so their order is not fixed; the row holding clip.mp4
        // is looked up.
        int position = rowText(0, R.id.tv_video_name).equals("clip.mp4") ? 0 : 1;
        menu(position, 2);
        AlertDialog dialog = latestAlert();
        EditText name = dialog.findViewById(R.id.edtRename);
        TextView counter = dialog.findViewById(R.id.tv_maxlength);
        // The counter shows the field length out of 50 and starts at 8. Typing 60 characters is
        // cut to 50 by the field, and the counter reads (50/50).
        assertEquals("(8/50)", counter.getText().toString());
        name.setText("x".repeat(60));
        assertEquals(50, name.getText().length());
        assertEquals("(50/50)", counter.getText().toString());

        // Each refusal sets the field error and keeps the dialog open without touching the file.
        // The cases are a blank name, a name containing a slash, and "taken", which clashes with
        // taken.mp4 once the extension is added.
        String[][] refusals = {
                {"   ", activity.getString(R.string.data_empty)},
                {"a/b", activity.getString(R.string.input_text_contain_invalid_character)},
                {"taken", activity.getString(R.string.file_name_already_exist)}};
        for (String[] refusal : refusals) {
            name.setText(refusal[0]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(refusal[1], String.valueOf(name.getError()));
            assertTrue(dialog.isShowing());
            assertTrue(file.exists());
        }

        // A valid name closes the dialog and renames the file to renamed.mp4, keeping the
        // extension. The table must end with the new path and without the old one, still holding
        // two rows.
        name.setText("renamed");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.message_rename_success), toastText());
        File renamed = new File(file.getParent(), "renamed.mp4");
        assertTrue(renamed.exists());
        assertFalse(file.exists());
        waitFor(() -> {
            List<CropEffect> rows = rows();
            return rows.size() == 2 && rows.stream().anyMatch(r -> r.getPath().equals(renamed.getAbsolutePath()))
                    && rows.stream().noneMatch(r -> r.getPath().equals(file.getAbsolutePath()));
        });
    }
}

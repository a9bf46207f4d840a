package com.obralix.recorder.ui.edit_image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obralix.photoeditor.PhotoEditor;
import com.obralix.photoeditor.PhotoEditorView;
import com.obralix.photoeditor.TextLayer;
import com.obralix.recorder.capture.MediaFiles;
import com.obralix.recorder.common.IntentKeys;
import com.obralix.recorder.data.local.db.MyDatabase;
import com.obralix.recorder.model2.MediaItem;
import com.obralix.recorder.service.MyService;
import com.obralix.recorder.ui.image_show.ImageShowActivity;
import com.obralix.recorder.util.ActivityLauncher;
import com.obralix.screen.recorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * The image editor's jobs, each run as a user runs it: a screenshot (a JPEG in
 * Screen_Recorder/ScreenShot with its image_table row) opened in the viewer, Edit, the tools
 * driven by clicks and touches, Done; the saved file's pixels are checked.
 */
@RunWith(RobolectricTestRunner.class)
public class EditImageActivityTest {
    private static final int GREEN = Color.rgb(0, 160, 0);
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        setFreeStorage(512L << 20);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Static: an editor left open by an earlier test (never destroyed here) must not count.
        PhotoEditor.toolStates.clear();
        // The viewer binds the recorder service, as on a device.
        MyService service = Robolectric.setupService(MyService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class),
                service.onBind(new Intent(app, MyService.class)));
    }

    private static void setFreeStorage(long bytes) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (int) (1L << 20), (int) (bytes / 4096), (int) (bytes / 4096));
    }

    /** A 240x160 screenshot, drawn by the caller, compressed into the screenshot folder with its row. */
    private MediaItem makeShot(Bitmap bitmap) throws Exception {
        String name = "IMG_" + (1700000000000L + new Random().nextInt(1 << 30));
        File file = new File(MediaFiles.getScreenshotDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        MyDatabase.getInstance(app).imageDao().insert(new MediaItem(name, file.lastModified(), file.getAbsolutePath(), file.length()));
        return MyDatabase.getInstance(app).imageDao().getImageByPath(file.getAbsolutePath()).blockingGet();
    }

    private MediaItem makeShot(int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return makeShot(bitmap);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper while io work runs, until the condition holds (10 s at most). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle(10);
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private Intent nextStarted(Class<?> activity) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && !activity.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Images tab -> viewer (the intent the tab sends) -> Edit; returns the editor with the picture shown. */
    private EditImageActivity openEditor(MediaItem shot) throws Exception {
        ActivityLauncher.launchImageShowOrPending(app, shot.getPath(), false);
        ImageShowActivity viewer = Robolectric.buildActivity(ImageShowActivity.class, nextStarted(ImageShowActivity.class)).setup().get();
        waitFor(() -> viewer.getImageAdapter().getCount() > 0);
        click(viewer, R.id.btnActionEdit);
        assertTrue(viewer.isFinishing());
        EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class, nextStarted(EditImageActivity.class)).setup().get();
        waitFor(() -> editorView(editor).getBitmap() != null);
        idle(100);
        return editor;
    }

    private static PhotoEditorView editorView(Activity editor) {
        return editor.findViewById(R.id.photoEditorView);
    }

    /** Clicks after the 300 ms the app's click guard asks for. */
    private static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    private static void click(View view) {
        idle(350);
        assertTrue(view.performClick());
        idle(100);
    }

    /** A one-finger stroke through the given points (view pixels of the view), sent to the window. */
    private static void stroke(Activity activity, View view, float... xy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * 10L, action, at[0] + xy[i], at[1] + xy[i + 1], 0);
            activity.dispatchTouchEvent(event);
            event.recycle();
        }
        idle(50);
    }

    /** Two fingers on the view: from (a0, b0) apart to (a1, b1) apart around the view's centre. */
    private static void pinch(View view, float fromDx, float fromDy, float toDx, float toDy) {
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(twoFinger(down, MotionEvent.ACTION_DOWN, 1, cx, cy, 0, 0));
        view.dispatchTouchEvent(twoFinger(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, fromDx, fromDy));
        view.dispatchTouchEvent(twoFinger(down, MotionEvent.ACTION_MOVE, 2, cx, cy, toDx, toDy));
        view.dispatchTouchEvent(twoFinger(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, toDx, toDy));
        view.dispatchTouchEvent(twoFinger(down, MotionEvent.ACTION_UP, 1, cx, cy, 0, 0));
        idle(50);
    }

    private static MotionEvent twoFinger(long down, int action, int count, float cx, float cy, float dx, float dy) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? cx - dx / 2 : cx + dx / 2;
            coords[i].y = i == 0 ? cy - dy / 2 : cy + dy / 2;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, down + 10, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Done, and the picture it writes (a new file in the screenshot folder). */
    private static File save(EditImageActivity editor) throws InterruptedException {
        click(editor, R.id.imgDone);
        waitFor(editor::isFinishing);
        idle(100);
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ImageShowActivity.class.getName(), viewer.getComponent().getClassName());
        return new File(viewer.getStringExtra(IntentKeys.IMAGE_PATH_INTENT));
    }

    private static boolean near(int pixel, int color, int tolerance) {
        return Math.abs(Color.red(pixel) - Color.red(color)) <= tolerance
                && Math.abs(Color.green(pixel) - Color.green(color)) <= tolerance
                && Math.abs(Color.blue(pixel) - Color.blue(color)) <= tolerance;
    }

    private static int count(Bitmap bitmap, int color, int left, int top, int right, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (near(bitmap.getPixel(x, y), color, 40)) n++;
            }
        }
        return n;
    }

    /** A shown text (snackbar, dialog, title) anywhere in the activity's windows. */
    private static boolean shows(Activity activity, String text) {
        if (findText(activity.getWindow().getDecorView(), text)) return true;
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && findText(dialog.getWindow().getDecorView(), text);
    }

    /** The app's toasts (utilcode) are windows of their own. */
    private boolean toastShows(String text) {
        org.robolectric.shadows.ShadowWindowManagerImpl windows = org.robolectric.shadow.api.Shadow.extract(app.getSystemService(android.content.Context.WINDOW_SERVICE));
        return text.equals(ShadowToast.getTextOfLatestToast()) || windows.getViews().stream().anyMatch(v -> findText(v, text));
    }

    private static boolean findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static <T extends Fragment> T fragment(EditImageActivity editor, Class<T> type) {
        for (Fragment f : editor.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        }
        return null;
    }

    /** Clicks item {@code position} of the recycler (laid out in its dialog). */
    private static void clickItem(RecyclerView recycler, int position) {
        recycler.scrollToPosition(position);
        idle(50);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        assertNotNull("item " + position, holder);
        holder.itemView.performClick();
        idle(50);
    }

    @Test
    public void opensTheScreenshotByIdAndAnUnknownIdShowsAnEmptyEditor() throws Exception {
        MediaItem shot = makeShot(GREEN);
        EditImageActivity editor = openEditor(shot);

        assertEquals(shot.getName(), ((TextView) editor.findViewById(R.id.tvTitle)).getText().toString());
        PhotoEditorView photo = editorView(editor);
        assertEquals(240, photo.getBitmap().getWidth());
        assertTrue(near(photo.getBitmap().getPixel(120, 80), GREEN, 8));
        // The landscape picture fills the width of the editor area.
        assertEquals(editor.findViewById(R.id.frParentPhotoView).getWidth(), photo.getFilterImageView().getWidth());

        Intent unknown = new Intent(app, EditImageActivity.class).putExtra(IntentKeys.IMAGE_ID_INTENT, shot.getSequence() + 1000);
        EditImageActivity empty = Robolectric.buildActivity(EditImageActivity.class, unknown).setup().get();
        Thread.sleep(300);
        idle(300);
        assertNull(editorView(empty).getBitmap());
        assertEquals("", ((TextView) empty.findViewById(R.id.tvTitle)).getText().toString());

    }

    @Test
    public void textIsAddedMovedScaledRotatedEditedDeletedAndSaved() throws Exception {
        EditImageActivity editor = openEditor(makeShot(GREEN));
        PhotoEditorView photo = editorView(editor);

        // Empty text adds nothing.
        click(editor, R.id.llText);
        AddTextDialog dialog = fragment(editor, AddTextDialog.class);
        click(dialog.getView().findViewById(R.id.add_text_done_tv));
        assertEquals(0, photo.getTextLayouts().size());
        assertNull(fragment(editor, AddTextDialog.class));

        // A text in a font and a colour picked in the dialog.
        click(editor, R.id.llText);
        dialog = fragment(editor, AddTextDialog.class);
        View dialogView = dialog.getView();
        ((EditText) dialogView.findViewById(R.id.add_text_edit_text)).setText("HELLO");
        RecyclerView fonts = dialogView.findViewById(R.id.add_text_font_picker_recycler_view);
        assertTrue(fonts.getAdapter().getItemCount() >= 2);
        clickItem(fonts, 1);
        int red = editor.getColor(R.color.red);
        clickItem(dialogView.findViewById(R.id.add_text_color_picker_recycler_view), 4);
        click(dialogView.findViewById(R.id.add_text_done_tv));
        assertEquals(1, photo.getTextLayouts().size());
        TextLayer layer = photo.getTextLayouts().get(0);
        assertEquals("HELLO", layer.getText());
        assertEquals(red, layer.getColor());
        String font = layer.getFontFamily();
        assertTrue(font, font.endsWith(".ttf"));
        TextView shown = layer.getView().findViewById(R.id.tvPhotoEditorText);
        assertEquals(red, shown.getCurrentTextColor());
        idle(100);

        // A tap selects it: border with the close and edit icons.
        View textView = layer.getView();
        View edit = textView.findViewById(R.id.imgPhotoEditorEdit);
        assertEquals(View.GONE, edit.getVisibility());
        stroke(editor, textView, textView.getWidth() / 2f, textView.getHeight() / 2f, textView.getWidth() / 2f, textView.getHeight() / 2f);
        idle(400);
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals(View.VISIBLE, textView.findViewById(R.id.imgPhotoEditorClose).getVisibility());

        // One finger moves it, two fingers scale and rotate it.
        float x = textView.getX(), cx = textView.getWidth() / 2f, cy = textView.getHeight() / 2f;
        stroke(editor, textView, cx, cy, cx + 30, cy, cx + 60, cy, cx + 60, cy);
        idle(100);
        assertEquals(x + 60, textView.getX(), 2);
        pinch(textView, 40, 0, 0, 80);
        assertEquals(2f, textView.getScaleX(), 0.01);
        assertEquals(90f, textView.getRotation(), 0.5);

        // The edit icon opens the dialog prefilled; a new text replaces the old one.
        click(edit);
        dialog = fragment(editor, AddTextDialog.class);
        EditText input = dialog.getView().findViewById(R.id.add_text_edit_text);
        assertEquals("HELLO", input.getText().toString());
        assertEquals(red, input.getCurrentTextColor());
        input.setText("HI");
        click(dialog.getView().findViewById(R.id.add_text_done_tv));
        assertEquals("HI", shown.getText().toString());
        assertEquals(font, photo.getTextLayouts().get(0).getFontFamily());

        // Emptied through the edit icon, the text goes.
        click(edit);
        dialog = fragment(editor, AddTextDialog.class);
        ((EditText) dialog.getView().findViewById(R.id.add_text_edit_text)).setText("");
        click(dialog.getView().findViewById(R.id.add_text_done_tv));
        assertEquals(0, photo.getTextLayouts().size());
        assertNull(textView.getParent());

        // Another text, deleted through its close icon.
        click(editor, R.id.llText);
        dialog = fragment(editor, AddTextDialog.class);
        ((EditText) dialog.getView().findViewById(R.id.add_text_edit_text)).setText("BYE");
        click(dialog.getView().findViewById(R.id.add_text_done_tv));
        View bye = photo.getTextLayouts().get(0).getView();
        stroke(editor, bye, bye.getWidth() / 2f, bye.getHeight() / 2f, bye.getWidth() / 2f, bye.getHeight() / 2f);
        idle(400);
        click(bye.findViewById(R.id.imgPhotoEditorClose));
        assertEquals(0, photo.getTextLayouts().size());

        // A red text, saved: red pixels in the middle of the picture.
        click(editor, R.id.llText);
        dialog = fragment(editor, AddTextDialog.class);
        ((EditText) dialog.getView().findViewById(R.id.add_text_edit_text)).setText("MMMM");
        clickItem(dialog.getView().findViewById(R.id.add_text_color_picker_recycler_view), 4);
        click(dialog.getView().findViewById(R.id.add_text_done_tv));
        Bitmap saved = BitmapFactory.decodeFile(save(editor).getAbsolutePath());
        int w = saved.getWidth(), h = saved.getHeight();
        assertTrue(count(saved, red, w / 3, h / 3, 2 * w / 3, 2 * h / 3) > 30);
        assertEquals(0, count(saved, red, 0, 0, w, h / 5));
    }

    @Test
    public void brushStrokesInTheChosenSizeAndColourAreSaved() throws Exception {
        EditImageActivity editor = openEditor(makeShot(GREEN));
        click(editor, R.id.llBrush);
        PropertiesDialog sheet = fragment(editor, PropertiesDialog.class);
        idle(200);
        ((SeekBar) sheet.getView().findViewById(R.id.sbSize)).setProgress(30);
        int blue = editor.getColor(R.color.blue);
        clickItem(sheet.getView().findViewById(R.id.rvColors), 0);
        idle(300);
        assertNull(fragment(editor, PropertiesDialog.class));

        View image = editorView(editor).getFilterImageView();
        int w = image.getWidth(), h = image.getHeight();
        stroke(editor, image, 10, h / 2f, w / 2f, h / 2f, w - 10, h / 2f, w - 10, h / 2f);

        Bitmap saved = BitmapFactory.decodeFile(save(editor).getAbsolutePath());
        assertEquals(w, saved.getWidth());
        int sw = saved.getWidth(), sh = saved.getHeight();
        // A 30 px blue band across the middle, green above and below it.
        assertTrue(count(saved, blue, 20, sh / 2 - 12, sw - 20, sh / 2 + 12) > 0.95 * (sw - 40) * 24);
        assertEquals(0, count(saved, blue, 0, 0, sw, sh / 2 - 20));
        assertTrue(count(saved, GREEN, 0, sh / 2 + 20, sw, sh) > 0.95 * sw * (sh / 2 - 20));
    }

    /** Mean difference of horizontally adjacent pixels (green channel) in the rows given. */
    private static double roughness(Bitmap bitmap, int top, int bottom) {
        long sum = 0, n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 20; x < bitmap.getWidth() - 21; x++) {
                sum += Math.abs(Color.green(bitmap.getPixel(x, y)) - Color.green(bitmap.getPixel(x + 1, y)));
                n++;
            }
        }
        return (double) sum / n;
    }

    @Test
    public void mosaicStrokesPixelateThePictureUnderThem() throws Exception {
        // Grey noise: every pixel differs from its neighbour.
        Bitmap noise = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        for (int y = 0; y < 160; y++) {
            for (int x = 0; x < 240; x++) {
                int v = random.nextInt(256);
                noise.setPixel(x, y, Color.rgb(v, v, v));
            }
        }
        EditImageActivity editor = openEditor(makeShot(noise));
        click(editor, R.id.llMosaics);
        waitFor(() -> editor.findViewById(3) != null && editor.findViewById(3).getVisibility() == View.VISIBLE);
        idle(100);
        View mosaic = editor.findViewById(3);
        int w = mosaic.getWidth(), h = mosaic.getHeight();
        stroke(editor, mosaic, 0, h / 4f, w / 2f, h / 4f, w, h / 4f, w, h / 4f);

        Bitmap saved = BitmapFactory.decodeFile(save(editor).getAbsolutePath());
        int sh = saved.getHeight();
        // Under the 15 px stroke the picture is in blocks; the lower half keeps its noise.
        double under = roughness(saved, sh / 4 - 4, sh / 4 + 4);
        double elsewhere = roughness(saved, sh / 2 + 10, sh - 10);
        assertTrue(under + " vs " + elsewhere, under < 0.6 * elsewhere);
    }

    @Test
    public void cropSavesTheWindowsPartOnly() throws Exception {
        // Red left half, blue right half.
        Bitmap halves = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
        new Canvas(halves).drawColor(Color.RED);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        new Canvas(halves).drawRect(120, 0, 240, 160, paint);
        EditImageActivity editor = openEditor(makeShot(halves));
        click(editor, R.id.llCrop);
        View crop = editor.findViewById(3);
        assertEquals(View.VISIBLE, crop.getVisibility());
        int w = crop.getWidth(), h = crop.getHeight();
        // The window's left edge dragged to the middle.
        stroke(editor, crop, 2, h / 2f, w / 4f, h / 2f, w / 2f, h / 2f, w / 2f, h / 2f);

        Bitmap saved = BitmapFactory.decodeFile(save(editor).getAbsolutePath());
        assertEquals(w / 2f, saved.getWidth(), 3);
        assertEquals(h, saved.getHeight());
        int sw = saved.getWidth();
        assertTrue(count(saved, Color.BLUE, 4, 0, sw, h) > 0.98 * (sw - 4) * h);
        assertEquals(0, count(saved, Color.RED, 0, 0, sw, h));
    }

    private void brushStroke(EditImageActivity editor) {
        click(editor, R.id.llBrush);
        View image = editorView(editor).getFilterImageView();
        stroke(editor, image, 10, 10, image.getWidth() - 10f, 10, image.getWidth() - 10f, 10);
    }

    private static int screenshots() {
        return new File(MediaFiles.getScreenshotDir()).list().length;
    }

    @Test
    public void resetUndoesEveryEditAndNothingToResetOrSaveSaysNothingChanges() throws Exception {
        EditImageActivity editor = openEditor(makeShot(GREEN));
        String nothing = editor.getString(R.string.nothing_changes);
        int files = screenshots();
        click(editor, R.id.imgReset);
        assertTrue(shows(editor, nothing));
        idle(4000);
        click(editor, R.id.imgDone);
        assertTrue(shows(editor, nothing));
        idle(4000);

        // A brush stroke, a crop and a text, then Reset: the original picture, nothing else.
        PhotoEditorView photo = editorView(editor);
        Bitmap original = photo.getBitmap();
        brushStroke(editor);
        click(editor, R.id.llCrop);
        View crop = editor.findViewById(3);
        stroke(editor, crop, 2, crop.getHeight() / 2f, 60, crop.getHeight() / 2f, 60, crop.getHeight() / 2f);
        click(editor, R.id.llText);
        AddTextDialog dialog = fragment(editor, AddTextDialog.class);
        ((EditText) dialog.getView().findViewById(R.id.add_text_edit_text)).setText("HELLO");
        click(dialog.getView().findViewById(R.id.add_text_done_tv));
        assertEquals(1, photo.getTextLayouts().size());
        assertFalse(near(photo.getBitmap().getPixel(photo.getBitmap().getWidth() / 2, 5), GREEN, 40));

        click(editor, R.id.imgReset);
        assertFalse(shows(editor, nothing));
        assertTrue(PhotoEditor.toolStates.isEmpty());
        assertEquals(0, photo.getTextLayouts().size());
        assertEquals(1, photo.getChildCount());
        assertTrue(photo.getBitmap().sameAs(original));
        click(editor, R.id.imgDone);
        assertTrue(shows(editor, nothing));
        assertFalse(editor.isFinishing());
        assertEquals(files, screenshots());
    }

    @Test
    public void saveAsksForStorageReportsLowStorageThenWritesTheRowAndOpensTheViewer() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setFreeStorage(50L << 20);
        EditImageActivity editor = openEditor(makeShot(GREEN));
        brushStroke(editor);
        int files = screenshots();

        // Done asks for the permission; the user grants it; storage is low.
        click(editor, R.id.imgDone);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(editor).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        editor.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        idle(100);
        assertTrue(shows(editor, editor.getString(R.string.error_not_enough_memory)));
        assertFalse(editor.isFinishing());
        assertEquals(files, screenshots());

        // With room, Done again saves the edits.
        setFreeStorage(512L << 20);
        idle(4000);
        File saved = save(editor);
        assertEquals(new File(MediaFiles.getScreenshotDir()), saved.getParentFile());
        assertTrue(saved.getName().matches("IMG_\\d{13}\\.jpg"));
        Bitmap picture = BitmapFactory.decodeFile(saved.getAbsolutePath());
        assertFalse(near(picture.getPixel(picture.getWidth() / 2, 10), GREEN, 40));
        assertTrue(toastShows(editor.getString(R.string.msg_save_file_success)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        MediaItem row = MyDatabase.getInstance(app).imageDao().getImageByPath(saved.getAbsolutePath()).blockingGet();
        assertEquals(saved.getName().replace(".jpg", ""), row.getName());
        assertEquals(saved.length(), row.getSize());
        assertTrue(MyDatabase.getInstance(app).imageDao().getAllImages().blockingGet().stream().anyMatch(i -> i.getPath().equals(saved.getAbsolutePath())));

        // The viewer opens on the new picture.
        Intent viewerIntent = new Intent(app, ImageShowActivity.class)
                .putExtra(IntentKeys.IMAGE_PATH_INTENT, saved.getAbsolutePath()).putExtra(IntentKeys.IMAGE_SINGLE_INTENT, true);
        ImageShowActivity viewer = Robolectric.buildActivity(ImageShowActivity.class, viewerIntent).setup().get();
        waitFor(() -> viewer.getImageAdapter().getCount() == 1);
        assertEquals(saved.getAbsolutePath(), viewer.getImageAdapter().getImages().get(0).getPath());
    }

    @Test
    public void backClosesWithoutEditsAndAsksWithEdits() throws Exception {
        MediaItem shot = makeShot(GREEN);
        EditImageActivity plain = openEditor(shot);
        click(plain, R.id.imgBack);
        assertTrue(plain.isFinishing());

        EditImageActivity editor = openEditor(shot);
        brushStroke(editor);
        click(editor, R.id.imgBack);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shows(editor, editor.getString(R.string.msg_cancel_without_save)));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertFalse(dialog.isShowing());
        assertFalse(editor.isFinishing());

        editor.onBackPressed();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(editor.isFinishing());
        assertTrue(PhotoEditor.toolStates.isEmpty());
    }
}

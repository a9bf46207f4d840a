/*
 * Robolectric tests that drive the image editor the way a user does and judge it by the pixels it
 * saves. Each test writes a JPEG into the screenshot folder with its database row, then opens the
 * editor through the viewer's Edit button. It works the tools with simulated clicks and touch
 * events on the paused main looper, presses Done and decodes the file named in the viewer intent.
 * The fields hold the application, the DAO, the controller of the last activity started and any
 * crash caught on any thread; setUp resets storage, permissions, the static tool list and the
 * service binding before each test. Pixel checks go through near, count and roughness, which allow
 * for JPEG noise.
 */
package com.obralix.recorder.ui.edit_image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import com.obralix.recorder.data.local.db.ImageDao;
import com.obralix.recorder.data.local.db.MyDatabase;
import com.obralix.recorder.model2.MediaItem;
import com.obralix.recorder.service.MyService;
import com.obralix.recorder.ui.image_show.ImageShowActivity;
import com.obralix.recorder.util.ActivityLauncher;
import com.obralix.screen.recorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * The image editor's jobs as a user runs them: a screenshot (a JPEG in Screen_Recorder/ScreenShot
 * with its image_table row) opened from the viewer's Edit, the tools driven by clicks and touches,
 * Done; the saved file's pixels show the edit.
 */
@RunWith(RobolectricTestRunner.class)
public class EditImageActivityTest {
    /**
     * Background of the plain shots; near allows 40 per channel, so the JPEG-compressed green
     * still matches.
     */
    private static final int GREEN = Color.rgb(0, 160, 0);
    private Application app;
    private ImageDao images;
    /**
     * Controller of the activity startNext built most recently, kept so a test can drive that
     * screen's lifecycle by hand.
     */
    private ActivityController<? extends Activity> lastStarted;
    /**
     * Last uncaught error seen by the handler installed in setUp, on any thread; tearDown turns it
     * into a failure.
     */
    private Throwable crash;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The DAO comes from the static database, so rows written here outlive the test unless
        // tearDown removes them.
        images = MyDatabase.getInstance(app).imageDao();
        // Reports overlay drawing as allowed.
        ShadowSettings.setCanDrawOverlays(true);
        // The app's crash handler ends the JVM: a crash is kept and fails the test in tearDown.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crash = error);
        // 512L << 20 is 536,870,912 bytes, which setFreeStorage turns into 131,072 free blocks;
        // the low-storage test lowers it and raises it again.
        setFreeStorage(512L << 20);
        // With storage already granted, Done saves at once; the save test denies it again to see
        // the request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Static: an editor of an earlier test (never destroyed here) must not count.
        PhotoEditor.toolStates.clear();
        // The viewer binds the recorder service, as on a device.
        MyService service = Robolectric.setupService(MyService.class);
        // Any bindService for MyService receives the binder of this service created by
        // Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class),
                service.onBind(new Intent(app, MyService.class)));
    }

    /** MyDatabase is a static singleton that outlives the test's application: leave it empty. */
    @After
    public void tearDown() {
        // Deletes every row read back, so one test's rows never show up in a later test's lookups
        // or counts; it runs before the crash check.
        images.deleteAll(images.getAllImages().blockingGet());
        // A crash kept by the handler fails the test here, with the crash attached as the cause.
        if (crash != null) throw new AssertionError("the app crashed", crash);
    }

    private static void setFreeStorage(long bytes) {
        // ShadowStatFs counts 4096-byte blocks: total 1 << 20 blocks, and free equals available,
        // each bytes / 4096; for example 50L << 20 gives 12,800 blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, (int) (bytes / 4096), (int) (bytes / 4096));
    }

    /** The picture (240x160) compressed into the screenshot folder, with its row. */
    private MediaItem makeShot(Bitmap bitmap) throws Exception {
        // 1700000000000 plus a random value below 2^30 still has 13 digits, so the name follows
        // the IMG_ plus 13 digits form and distinct shots rarely collide.
        String name = "IMG_" + (1700000000000L + new Random().nextInt(1 << 30));
        File file = new File(MediaFiles.getScreenshotDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps compression changes small enough for near's 40-per-channel
            // tolerance.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The row uses the written file's real time, path and length.
        images.insert(new MediaItem(name, file.lastModified(), file.getAbsolutePath(), file.length()));
        // Read back by path so the item carries the values the database fills in, such as the
        // sequence the first test uses as an id.
        return images.getImageByPath(file.getAbsolutePath()).blockingGet();
    }

    private MediaItem makeShot(int color) throws Exception {
        // A 240x160 landscape picture; the first test checks that the editor shows it 240 wide.
        Bitmap bitmap = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return makeShot(bitmap);
    }

    private static void idle(long ms) {
        // The main looper is paused under Robolectric; idleFor moves its clock ms forward and runs
        // every task due by then, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper while io work runs, until the condition holds (10 s at most). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round runs the main-thread tasks posted so far, then sleeps so background threads
        // get real time; 1000 rounds give at most about 10 s of sleep.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle(10);
            Thread.sleep(10);
        }
        // The condition is checked once more, so one that turns true on the last round still
        // passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    private <T extends Activity> T startNext(Class<T> activity) {
        Intent intent;
        do {
            // Skips intents for other activities that were started earlier; if the queue runs out,
            // the null intent throws and the test fails.
            intent = shadowOf(app).getNextStartedActivity();
        } while (!activity.getName().equals(intent.getComponent().getClassName()));
        // setup() takes the activity through create, start, resume and visible, so its views are
        // measured before the test touches them.
        ActivityController<T> started = Robolectric.buildActivity(activity, intent).setup();
        lastStarted = started;
        return started.get();
    }

    /** Images tab -> viewer (the intent the tab sends) -> Edit: the editor with the picture shown. */
    private EditImageActivity openEditor(MediaItem shot) throws Exception {
        // The same launch call the Images tab makes, with the flag false; the check after a save
        // uses true.
        ActivityLauncher.launchImageShowOrPending(app, shot.getPath(), false);
        ImageShowActivity viewer = startNext(ImageShowActivity.class);
        // The viewer loads its images in the background, so the Edit click has to wait until the
        // adapter holds one.
        waitFor(() -> viewer.getImageAdapter().getCount() > 0);
        click(viewer, R.id.btnActionEdit);
        // Edit hands over to the editor and finishes the viewer.
        assertTrue(viewer.isFinishing());
        EditImageActivity editor = startNext(EditImageActivity.class);
        // The picture loads asynchronously; the extra 100 ms lets the loaded bitmap be laid out
        // before any sizes are read.
        waitFor(() -> editorView(editor).getBitmap() != null);
        idle(100);
        return editor;
    }

    private static PhotoEditorView editorView(Activity editor) {
        return editor.findViewById(R.id.photoEditorView);
    }

    private static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    /** Clicks after the 300 ms the app's click guard asks for. */
    private static void click(View view) {
        // 350 ms is past the 300 ms click guard, so two clicks in a row are never treated as one.
        idle(350);
        // performClick returns true only when a click listener ran, so a click on a view with no
        // listener fails here.
        assertTrue(view.performClick());
        idle(100);
    }

    /** A one-finger touch through the points (x, y in the view), sent to the window; the last lifts. */
    private static void stroke(Activity activity, View view, float... xy) {
        int[] at = new int[2];
        // The points are local to the view, but the events go to the activity's window, so the
        // view's window offset is added.
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // Each x, y pair is one event: the first is DOWN, the last is UP and the ones between
            // are MOVE; with two pairs that is DOWN then UP. Callers repeat the last point so a
            // MOVE reaches it before the finger lifts.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times step 10 ms per array index, so pairs 0, 1, 2 land at 0, 20 and 40 ms
            // after the down time.
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10L, action, at[0] + xy[i], at[1] + xy[i + 1], 0));
        }
        idle(50);
    }

    private static void tap(Activity activity, View view) {
        // DOWN and UP at the same centre point, with no movement between them.
        stroke(activity, view, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() / 2f, view.getHeight() / 2f);
        // Waits 400 ms after the finger lifts before the test goes on.
        idle(400);
    }

    /** Two fingers around the view's centre, their span going from (dx0, dy0) to (dx1, dy1). */
    private static void pinch(View view, float dx0, float dy0, float dx1, float dy1) {
        // Pointer index 1 is packed into the action bits, so the POINTER_DOWN and POINTER_UP below
        // refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Unlike stroke, these events go straight to the view, with coordinates local to it.
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, view, 1, 0, 0));
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | second, view, 2, dx0, dy0));
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, view, 2, dx1, dy1));
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | second, view, 2, dx1, dy1));
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, view, 1, 0, 0));
        idle(50);
    }

    private static MotionEvent fingers(int action, View view, int count, float dx, float dy) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits half the span before the centre and finger 1 half after it, so the two
            // are exactly (dx, dy) apart. In pinch(text, 40, 0, 0, 80) the span goes from 40 px
            // horizontal to 80 px vertical: its length doubles and it turns 90 degrees.
            coords[i].x = view.getWidth() / 2f + (i == 0 ? -dx : dx) / 2;
            coords[i].y = view.getHeight() / 2f + (i == 0 ? -dy : dy) / 2;
        }
        long now = SystemClock.uptimeMillis();
        // Meta state, button state, device, edge flags, source and flags are all 0; both
        // precisions are 1.
        return MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Done, and the picture it wrote (the viewer is opened on it). */
    private File save(EditImageActivity editor) throws InterruptedException {
        click(editor, R.id.imgDone);
        // Saving runs off the main thread, so Done only finishes the editor later.
        waitFor(editor::isFinishing);
        idle(100);
        Intent viewer = shadowOf(app).getNextStartedActivity();
        // The next started activity has to be the viewer, and it must carry the single-picture
        // flag.
        assertEquals(ImageShowActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getBooleanExtra(IntentKeys.IMAGE_SINGLE_INTENT, false));
        // The path the viewer is opened on is the file the editor wrote.
        return new File(viewer.getStringExtra(IntentKeys.IMAGE_PATH_INTENT));
    }

    private static Bitmap decode(File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    private static boolean near(int pixel, int color) {
        // All three channels must be within 40 of the colour; alpha is ignored.
        return Math.abs(Color.red(pixel) - Color.red(color)) <= 40 && Math.abs(Color.green(pixel) - Color.green(color)) <= 40
                && Math.abs(Color.blue(pixel) - Color.blue(color)) <= 40;
    }

    /** Pixels of about this colour in the rectangle. */
    private static int count(Bitmap bitmap, int color, int left, int top, int right, int bottom) {
        int n = 0;
        // Rows top to bottom and columns left to right, with right and bottom excluded, so the
        // rectangle has (right - left) * (bottom - top) pixels.
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (near(bitmap.getPixel(x, y), color)) n++;
            }
        }
        return n;
    }

    /** The text is shown in the activity (snackbar) or its latest dialog. */
    private static boolean shows(Activity activity, String text) {
        // Only the most recent dialog is searched, and only while it is showing.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return findText(activity.getWindow().getDecorView(), text)
                || dialog != null && dialog.isShowing() && findText(dialog.getWindow().getDecorView(), text);
    }

    private static boolean findText(View view, String text) {
        // isShown needs the view and all its ancestors to be visible, so text that is hidden but
        // still attached is not counted.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            // Depth-first search; the first match ends it.
            if (findText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static <T extends Fragment> T fragment(EditImageActivity editor, Class<T> type) {
        for (Fragment f : editor.getSupportFragmentManager().getFragments()) {
            // Only a fragment that is still added counts, so null means the dialog or sheet has
            // closed.
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        }
        return null;
    }

    /** Clicks item {@code position} of a picker. */
    private static void clickItem(View recycler, int position) {
        ((RecyclerView) recycler).scrollToPosition(position);
        // The scroll has to be laid out before the holder for that position exists.
        idle(50);
        ((RecyclerView) recycler).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(50);
    }

    /** Text tool (or an edit icon): the text dialog with the text typed in. */
    private static View typeText(EditImageActivity editor, View opener, String text) {
        click(opener);
        // Returns the dialog's root view; the typed text is not yet confirmed, so callers can pick
        // a font or colour first.
        View dialog = fragment(editor, AddTextDialog.class).getView();
        ((EditText) dialog.findViewById(R.id.add_text_edit_text)).setText(text);
        return dialog;
    }

    private static void addText(EditImageActivity editor, String text) {
        // Opens the text tool, types the text and presses the dialog's done button.
        click(typeText(editor, editor.findViewById(R.id.llText), text).findViewById(R.id.add_text_done_tv));
    }

    private static void brushStroke(EditImageActivity editor) {
        click(editor, R.id.llBrush);
        View image = editorView(editor).getFilterImageView();
        // Draws along a row 10 px below the top, from 10 px in on the left to 10 px in on the
        // right; the repeated last point makes the final MOVE reach it before UP.
        stroke(editor, image, 10, 10, image.getWidth() - 10f, 10, image.getWidth() - 10f, 10);
    }

    private static int screenshots() {
        // Counts every entry in the screenshot folder, shots made by the test included, so callers
        // compare before and after.
        return new File(MediaFiles.getScreenshotDir()).list().length;
    }

    @Test
    public void opensTheScreenshotByIdAndAnUnknownIdShowsAnEmptyEditor() throws Exception {
        MediaItem shot = makeShot(GREEN);
        EditImageActivity editor = openEditor(shot);

        assertEquals(shot.getName(), ((TextView) editor.findViewById(R.id.tvTitle)).getText().toString());
        PhotoEditorView photo = editorView(editor);
        assertEquals(240, photo.getBitmap().getWidth());
        // The centre pixel of the loaded bitmap still reads as the background green.
        assertTrue(near(photo.getBitmap().getPixel(120, 80), GREEN));
        // The landscape picture fills the width of the editor area.
        assertEquals(editor.findViewById(R.id.frParentPhotoView).getWidth(), photo.getFilterImageView().getWidth());

        // No row has this id, since tearDown empties the table between tests.
        ActivityLauncher.launchEditImage(editor, shot.getSequence() + 1000);
        EditImageActivity empty = startNext(EditImageActivity.class);
        // The real sleep gives the background lookup time to run, and idle then runs whatever it
        // posted.
        Thread.sleep(300);
        idle(300);
        // With no row found, no bitmap is loaded and the title stays empty.
        assertNull(editorView(empty).getBitmap());
        assertEquals("", ((TextView) empty.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void textIsAddedMovedScaledRotatedEditedDeletedAndSaved() throws Exception {
        EditImageActivity editor = openEditor(makeShot(GREEN));
        PhotoEditorView photo = editorView(editor);

        // Empty text adds nothing.
        addText(editor, "");
        // Confirming empty text adds no layer and still closes the dialog.
        assertEquals(0, photo.getTextLayouts().size());
        assertNull(fragment(editor, AddTextDialog.class));

        // A text in a font and a colour picked in the dialog.
        View dialog = typeText(editor, editor.findViewById(R.id.llText), "HELLO");
        RecyclerView fonts = dialog.findViewById(R.id.add_text_font_picker_recycler_view);
        // At least two fonts, so position 1 is a real choice.
        assertTrue(fonts.getAdapter().getItemCount() >= 2);
        clickItem(fonts, 1);
        int red = editor.getColor(R.color.red);
        // Swatch 4 is expected to be the red colour resource; the assertions below depend on that
        // position.
        clickItem(dialog.findViewById(R.id.add_text_color_picker_recycler_view), 4);
        click(dialog.findViewById(R.id.add_text_done_tv));
        TextLayer layer = photo.getTextLayouts().get(0);
        assertEquals("HELLO", layer.getText());
        assertEquals(red, layer.getColor());
        String font = layer.getFontFamily();
        // The layer records its font as a .ttf file name.
        assertTrue(font, font.endsWith(".ttf"));
        TextView shown = layer.getView().findViewById(R.id.tvPhotoEditorText);
        assertEquals(red, shown.getCurrentTextColor());

        // A tap selects it: border with the close and edit icons.
        View text = layer.getView();
        View edit = text.findViewById(R.id.imgPhotoEditorEdit);
        // The edit icon stays hidden until the text is selected.
        assertEquals(View.GONE, edit.getVisibility());
        tap(editor, text);
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals(View.VISIBLE, text.findViewById(R.id.imgPhotoEditorClose).getVisibility());

        // One finger moves it, two fingers scale and rotate it.
        float x = text.getX(), cx = text.getWidth() / 2f, cy = text.getHeight() / 2f;
        // Drags from the text's centre 60 px to the right in two 30 px moves.
        stroke(editor, text, cx, cy, cx + 30, cy, cx + 60, cy, cx + 60, cy);
        idle(100);
        // The text moved by the drag distance, give or take 2 px.
        assertEquals(x + 60, text.getX(), 2);
        pinch(text, 40, 0, 0, 80);
        // Following the pinch, the 40 px horizontal span became 80 px vertical: scale 80 / 40 = 2
        // and a rotation of 90 degrees.
        assertEquals(2f, text.getScaleX(), 0.01);
        assertEquals(90f, text.getRotation(), 0.5);

        // The edit icon opens the dialog prefilled; a new text replaces the old one.
        dialog = typeText(editor, edit, "HI");
        // The edit dialog opens with the text's current colour.
        assertEquals(red, ((EditText) dialog.findViewById(R.id.add_text_edit_text)).getCurrentTextColor());
        click(dialog.findViewById(R.id.add_text_done_tv));
        assertEquals("HI", shown.getText().toString());
        // Replacing the text keeps the font picked earlier.
        assertEquals(font, photo.getTextLayouts().get(0).getFontFamily());
        click(edit);
        dialog = fragment(editor, AddTextDialog.class).getView();
        assertEquals("HI", ((EditText) dialog.findViewById(R.id.add_text_edit_text)).getText().toString());
        // Emptied, the text goes.
        ((EditText) dialog.findViewById(R.id.add_text_edit_text)).setText("");
        click(dialog.findViewById(R.id.add_text_done_tv));
        assertEquals(0, photo.getTextLayouts().size());
        // An emptied text goes from the layer list and is detached from its parent.
        assertNull(text.getParent());

        // Another text, deleted through its close icon.
        addText(editor, "BYE");
        View bye = photo.getTextLayouts().get(0).getView();
        tap(editor, bye);
        // The close icon can be clicked only while the text is selected, hence the tap first.
        click(bye.findViewById(R.id.imgPhotoEditorClose));
        assertEquals(0, photo.getTextLayouts().size());
        assertNull(bye.getParent());

        // A red text, saved: red in the middle of the picture only.
        dialog = typeText(editor, editor.findViewById(R.id.llText), "MMMM");
        clickItem(dialog.findViewById(R.id.add_text_color_picker_recycler_view), 4);
        click(dialog.findViewById(R.id.add_text_done_tv));
        Bitmap saved = decode(save(editor));
        int w = saved.getWidth(), h = saved.getHeight();
        // More than 30 red pixels in the middle third, where the new text is placed.
        assertTrue(count(saved, red, w / 3, h / 3, 2 * w / 3, 2 * h / 3) > 30);
        // The top fifth has no red at all, so the text drew nowhere else.
        assertEquals(0, count(saved, red, 0, 0, w, h / 5));
    }

    /** Brush tool: the size and swatch picked in its sheet, which closes on the pick. */
    private static void pickBrush(EditImageActivity editor, int size, int swatch) {
        click(editor, R.id.llBrush);
        // The brush tool's first click opens its properties sheet.
        View sheet = fragment(editor, PropertiesDialog.class).getView();
        idle(200);
        ((SeekBar) sheet.findViewById(R.id.sbSize)).setProgress(size);
        clickItem(sheet.findViewById(R.id.rvColors), swatch);
        idle(300);
        // Picking a swatch closes the sheet.
        assertNull(fragment(editor, PropertiesDialog.class));
    }

    @Test
    public void brushStrokesInTheChosenSizeAndColourAreSaved() throws Exception {
        EditImageActivity editor = openEditor(makeShot(GREEN));
        // Size 30 with swatch 0, which the test reads as the blue colour resource.
        pickBrush(editor, 30, 0);
        int blue = editor.getColor(R.color.blue);

        View image = editorView(editor).getFilterImageView();
        int w = image.getWidth(), h = image.getHeight();
        // A horizontal stroke across the middle, 10 px in from each side.
        stroke(editor, image, 10, h / 2f, w / 2f, h / 2f, w - 10, h / 2f, w - 10, h / 2f);

        // Brush again for a second stroke in 12 px aqua, down the right quarter.
        pickBrush(editor, 12, 7);
        int aqua = editor.getColor(R.color.aqua);
        // The second stroke runs down at three quarters of the width.
        int x = 3 * w / 4;
        stroke(editor, image, x, 10, x, h / 2f, x, h - 10, x, h - 10);

        Bitmap saved = decode(save(editor));
        // The saved picture has the size of the image view the strokes were drawn on.
        assertEquals(w, saved.getWidth());
        assertEquals(h, saved.getHeight());
        // A 30 px blue band across the middle, green above and below it; the first stroke is kept.
        assertTrue(count(saved, blue, 20, h / 2 - 12, x - 20, h / 2 + 12) > 0.95 * (x - 40) * 24);
        // Nothing blue more than 20 px above the middle, so the band is no wider than the 30 px
        // brush.
        assertEquals(0, count(saved, blue, 0, 0, w, h / 2 - 20));
        // The area below the band, left of the aqua line, is still mostly green.
        assertTrue(count(saved, GREEN, 0, h / 2 + 20, x - 20, h) > 0.95 * (x - 20) * (h / 2 - 20));
        // A 12 px aqua line over it.
        assertTrue(count(saved, aqua, x - 4, 20, x + 4, h - 20) > 0.95 * 8 * (h - 40));
        // No aqua more than 10 px left of the line; drawing the second stroke left the first one
        // in place.
        assertEquals(0, count(saved, aqua, 0, 0, x - 10, h));
    }

    /** Mean difference of horizontally adjacent pixels (green channel) in the rows given. */
    private static double roughness(Bitmap bitmap, int top, int bottom) {
        long sum = 0, n = 0;
        for (int y = top; y < bottom; y++) {
            // Skips 20 px at each side and pairs column x with x + 1, so every row gives width -
            // 41 differences.
            for (int x = 20; x < bitmap.getWidth() - 21; x++, n++) {
                sum += Math.abs(Color.green(bitmap.getPixel(x, y)) - Color.green(bitmap.getPixel(x + 1, y)));
            }
        }
        // Inside a block of one colour the difference is 0; for independent uniform 0 to 255
        // values it averages about 85, so noise scores high.
        return (double) sum / n;
    }

    @Test
    public void mosaicStrokesPixelateThePictureUnderThem() throws Exception {
        // Grey noise: every pixel differs from its neighbour.
        Bitmap noise = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
        // A fixed seed gives the same noise on every run.
        Random random = new Random(7);
        for (int y = 0; y < 160; y++) {
            for (int x = 0; x < 240; x++) {
                int v = random.nextInt(256);
                noise.setPixel(x, y, Color.rgb(v, v, v));
            }
        }
        EditImageActivity editor = openEditor(makeShot(noise));
        click(editor, R.id.llMosaics);
        // The mosaic view (id 3) shows once its pixelated copy is made.
        waitFor(() -> editor.findViewById(3) != null && editor.findViewById(3).getVisibility() == View.VISIBLE);
        idle(100);
        View mosaic = editor.findViewById(3);
        int w = mosaic.getWidth(), h = mosaic.getHeight();
        // A stroke across the whole width at a quarter of the height; the bottom half stays
        // untouched.
        stroke(editor, mosaic, 0, h / 4f, w / 2f, h / 4f, w, h / 4f, w, h / 4f);

        Bitmap saved = decode(save(editor));
        int sh = saved.getHeight();
        // Under the 15 px stroke the picture is in blocks; the lower half keeps its noise.
        double under = roughness(saved, sh / 4 - 4, sh / 4 + 4);
        // Rows of the bottom half, kept 10 px from the middle and from the bottom edge.
        double elsewhere = roughness(saved, sh / 2 + 10, sh - 10);
        // The stroked rows must be less than 60% as rough as the untouched ones.
        assertTrue(under + " vs " + elsewhere, under < 0.6 * elsewhere);
    }

    @Test
    public void mosaicLeftBeforeItsCopyIsMadeIsDropped() throws Exception {
        EditImageActivity editor = openEditor(makeShot(GREEN));
        // The pixelated copy comes from the io thread after the text tool was picked.
        TestScheduler io = new TestScheduler();
        // io work is held in the TestScheduler until triggerActions, so the text tool is picked
        // before the pixelated copy exists.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        try {
            click(editor, R.id.llMosaics);
            click(editor, R.id.llText);
            io.triggerActions();
        } finally {
            // Put back in finally, so later tests get the real io scheduler even if a click fails.
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
        idle(100);
        // The copy that arrives late is dropped, and no mosaic view is shown.
        assertNull(editor.findViewById(3));
    }

    @Test
    public void cropSavesTheWindowsPartOnly() throws Exception {
        // Red left half, blue right half.
        Bitmap halves = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
        // Red left half, blue from column 120 to the right edge.
        halves.eraseColor(Color.RED);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        new Canvas(halves).drawRect(120, 0, 240, 160, paint);
        EditImageActivity editor = openEditor(makeShot(halves));
        click(editor, R.id.llCrop);
        View crop = editor.findViewById(3);
        // The crop view shows as soon as the tool is picked, with no background work to wait for.
        assertEquals(View.VISIBLE, crop.getVisibility());
        int w = crop.getWidth(), h = crop.getHeight();
        // The window's left edge dragged to the middle.
        stroke(editor, crop, 2, h / 2f, w / 4f, h / 2f, w / 2f, h / 2f, w / 2f, h / 2f);

        Bitmap saved = decode(save(editor));
        // Dragging the left edge to the middle keeps about half the width (within 3 px) and the
        // whole height.
        assertEquals(w / 2f, saved.getWidth(), 3);
        assertEquals(h, saved.getHeight());
        int sw = saved.getWidth();
        // After a 4 px margin for edge blending, at least 98% of the crop is blue.
        assertTrue(count(saved, Color.BLUE, 4, 0, sw, h) > 0.98 * (sw - 4) * h);
        // No red survives, so only the right half was kept.
        assertEquals(0, count(saved, Color.RED, 0, 0, sw, h));
    }

    @Test
    public void resetUndoesEveryEditAndNothingToResetOrSaveSaysNothingChanges() throws Exception {
        EditImageActivity editor = openEditor(makeShot(GREEN));
        String nothing = editor.getString(R.string.nothing_changes);
        // Files before any save; the end of the test checks that nothing new was written.
        int files = screenshots();
        click(editor, R.id.imgReset);
        assertTrue(shows(editor, nothing));
        // Lets the message go away, so each later check sees a fresh one.
        idle(4000);
        click(editor, R.id.imgDone);
        assertTrue(shows(editor, nothing));
        idle(4000);

        // A text tool left empty, a brush stroke, a crop and a text (the stroke stays), then Reset:
        // the original picture, nothing else.
        PhotoEditorView photo = editorView(editor);
        // Kept to compare with the bitmap after Reset.
        Bitmap original = photo.getBitmap();
        addText(editor, "");
        brushStroke(editor);
        click(editor, R.id.llCrop);
        View crop = editor.findViewById(3);
        // Drags the crop window's left edge from 2 px to 60 px at mid height.
        stroke(editor, crop, 2, crop.getHeight() / 2f, 60, crop.getHeight() / 2f, 60, crop.getHeight() / 2f);
        addText(editor, "HELLO");
        assertEquals(1, photo.getTextLayouts().size());
        // The pixel 5 px below the top centre of the current bitmap is no longer green; the brush
        // stroke is part of it.
        assertFalse(near(photo.getBitmap().getPixel(photo.getBitmap().getWidth() / 2, 5), GREEN));

        click(editor, R.id.imgReset);
        assertFalse(shows(editor, nothing));
        // Reset empties the static list of tools in use.
        assertTrue(PhotoEditor.toolStates.isEmpty());
        assertEquals(0, photo.getTextLayouts().size());
        // Only one child is left in the editor view, with no text views beside it.
        assertEquals(1, photo.getChildCount());
        // Pixel for pixel the same as the bitmap loaded at the start.
        assertTrue(photo.getBitmap().sameAs(original));
        click(editor, R.id.imgDone);
        assertTrue(shows(editor, nothing));
        // After a Reset, Done behaves as it does with no edits: a message, the editor stays open,
        // no file is written.
        assertFalse(editor.isFinishing());
        assertEquals(files, screenshots());
    }

    /** The app's toasts (utilcode) are windows of their own. */
    private boolean toastShows(String text) {
        // Toasts are searched among every view the shadow window manager holds, not in the
        // activity.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews().stream().anyMatch(v -> findText(v, text));
    }

    @Test
    public void saveAsksForStorageReportsLowStorageThenWritesTheRowAndOpensTheViewer() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 50L << 20 bytes is 12,800 free blocks, which the editor reports as too little space.
        setFreeStorage(50L << 20);
        EditImageActivity editor = openEditor(makeShot(GREEN));
        brushStroke(editor);
        int files = screenshots();

        // Done asks for the permission; the user grants it; storage is low.
        click(editor, R.id.imgDone);
        // Done asks for the storage permission because it is denied.
        ShadowActivity.PermissionsRequest request = shadowOf(editor).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by calling the activity's result callback directly.
        editor.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(100);
        assertTrue(shows(editor, editor.getString(R.string.error_not_enough_memory)));
        assertFalse(editor.isFinishing());
        // With storage low, the editor stays open and writes no file.
        assertEquals(files, screenshots());

        // With room, Done again saves the edits.
        setFreeStorage(512L << 20);
        // Lets the low-storage message go away before Done is pressed again.
        idle(4000);
        File saved = save(editor);
        assertEquals(new File(MediaFiles.getScreenshotDir()), saved.getParentFile());
        // The new file name has the IMG_ plus 13 digits form.
        assertTrue(saved.getName().matches("IMG_\\d{13}\\.jpg"));
        Bitmap picture = decode(saved);
        // The brush stroke near the top is in the saved picture.
        assertFalse(near(picture.getPixel(picture.getWidth() / 2, 10), GREEN));
        assertTrue(toastShows(editor.getString(R.string.msg_save_file_success)));
        // The latest dialog is closed once the save ends.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        MediaItem row = images.getImageByPath(saved.getAbsolutePath()).blockingGet();
        // The new row's name is the file name without .jpg, and its size is the file's length.
        assertEquals(saved.getName().replace(".jpg", ""), row.getName());
        assertEquals(saved.length(), row.getSize());
        assertTrue(images.getAllImages().blockingGet().stream().anyMatch(i -> i.getPath().equals(saved.getAbsolutePath())));

        // The viewer opens on the new picture.
        ActivityLauncher.launchImageShowOrPending(app, saved.getAbsolutePath(), true);
        ImageShowActivity viewer = startNext(ImageShowActivity.class);
        waitFor(() -> viewer.getImageAdapter().getCount() == 1);
        assertEquals(saved.getAbsolutePath(), viewer.getImageAdapter().getImages().get(0).getPath());
    }

    @Test
    public void leavingWhileTheSaveRunsStillWritesThePicture() throws Exception {
        EditImageActivity editor = openEditor(makeShot(GREEN));
        brushStroke(editor);
        int files = screenshots();
        idle(350);
        // Clicks without click's trailing idle, so the save posted to the main thread has not run
        // yet.
        assertTrue(editor.findViewById(R.id.imgDone).performClick());
        // The screen is destroyed before the save posted to the main thread runs.
        lastStarted.pause().stop().destroy();
        idle(100);
        // Exactly one new file, written even though the screen was destroyed.
        assertEquals(files + 1, screenshots());
    }

    @Test
    public void backClosesWithoutEditsAndAsksWithEdits() throws Exception {
        MediaItem shot = makeShot(GREEN);
        EditImageActivity plain = openEditor(shot);
        // With no edits, Back finishes at once.
        click(plain, R.id.imgBack);
        assertTrue(plain.isFinishing());

        EditImageActivity editor = openEditor(shot);
        brushStroke(editor);
        click(editor, R.id.imgBack);
        // With an edit, Back shows a confirmation dialog instead.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(editor, editor.getString(R.string.msg_cancel_without_save)));
        // The negative button closes the dialog and keeps the editor open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertFalse(dialog.isShowing());
        assertFalse(editor.isFinishing());

        // The system back path shows the same prompt.
        editor.onBackPressed();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(editor.isFinishing());
        // Leaving through the prompt also clears the static tool list.
        assertTrue(PhotoEditor.toolStates.isEmpty());
    }
}

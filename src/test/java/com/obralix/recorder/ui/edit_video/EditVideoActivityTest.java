/*
 * Robolectric tests that drive the video editor screen from end to end. Each test builds a real
 * clip with the host's ffmpeg, then opens EditVideoActivity through the intent the launcher
 * builds. It then works a tool through views, synthetic touch events and reflection, and checks
 * the screen, the database row, or the exported file as read by ffprobe. The shared helpers carry
 * the common path: open, then clickTool, then saveAndExport, which taps save, answers the
 * first-run notice, runs EditVideoService on the intent the screen started, waits for the finish
 * state and returns the new row. Because ffmpeg, Rx threads and the players work off the main
 * thread, waitFor alternates advancing the Robolectric main looper with real sleeps. The static
 * fields exported and SoundIndex.sounds are shared state: a helper or test writes each one before
 * a later step reads it.
 */
package com.obralix.recorder.ui.edit_video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.obralix.recorder.ui.main.MainActivityTest.toastText;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obralix.recorder.model2.CropEffect;
import com.obralix.recorder.ui.media_picker.MediaAdapter;
import com.obralix.recorder.ui.media_picker.MediaObj;
import com.obralix.recorder.util.ActivityLauncher;
import com.obralix.screen.recorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Tests that need the player grant WRITE_EXTERNAL_STORAGE before opening the screen. The two
 * denial tests leave it ungranted so the screen asks for it. The VideoEditor tests never open the
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class EditVideoActivityTest extends com.obralix.recorder.ui.main.MainScreenSetup {
    /**
     * Set in setUp and used to grant permissions, to reach the notification manager and to get the
     * cache directory for a tone file.
     */
    private Application app;

    /**
     * Runs before every test, so each test starts with the same storage figures. The low-storage
     * step in exportServiceAsksFirstFailsCleanlyAndCancels restores these same figures after
     * lowering them.
     */
    @Before
    public void setUp() {
        // The Robolectric application of the current test, used as the permission and
        // system-service context.
        app = RuntimeEnvironment.getApplication();
        // the device has 1 GB free
        org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 18, 1 << 18, 1 << 18);
    }

    /** A sound file made by Debian's ffmpeg: a sine tone of the given length. */
    static File tone(File dir, String name, int seconds) throws Exception {
        File tone = new File(dir, name);
        // With -v error, ffmpeg prints only errors, and the redirected stderr lands in run's
        // output, so an empty string means success. Any text fails the assertion and is shown as
        // the difference. -y overwrites a tone of the same name left by an earlier test.
        assertEquals("", run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=880:duration=" + seconds, "-c:a", "aac", tone.getPath()));
        return tone;
    }

    /** A clip made by Debian's ffmpeg: test pattern video, optionally a sine tone. */
    public static File makeClip(String name, int seconds, int w, int h, boolean audio) throws Exception {
        // Every clip lives in the same clips folder under external storage. mkdirs returns false
        // when the folder already exists, which is harmless here.
        File dir = new File(Environment.getExternalStorageDirectory(), "clips");
        dir.mkdirs();
        File out = new File(dir, name);
        // The lavfi testsrc input draws a moving test pattern at 10 frames a second. For example,
        // a 3 s 160x120 clip has 30 frames, so frames taken at different times differ.
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList("ffmpeg", "-y", "-v", "error",
                "-f", "lavfi", "-i", "testsrc=size=" + w + "x" + h + ":rate=10:duration=" + seconds));
        // A second lavfi input adds a sine tone of the same length only when audio is asked for.
        // Without it the clip has a video stream alone, which the audio-mixing test relies on.
        if (audio) cmd.addAll(java.util.Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds));
        // -g 10 puts a key frame every 10 frames, one each second at this rate. yuv420p is the
        // pixel format that common H.264 decoders accept.
        cmd.addAll(java.util.Arrays.asList("-c:v", "libx264", "-g", "10", "-pix_fmt", "yuv420p"));
        // -shortest ends the file at the shorter stream. Both inputs have the same duration here,
        // so the length stays the requested seconds.
        if (audio) cmd.addAll(java.util.Arrays.asList("-c:a", "aac", "-shortest"));
        cmd.add(out.getAbsolutePath());
        // stderr is merged into stdout, and the whole output is read before waitFor, so the child
        // never blocks on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes());
        // A non-zero exit code fails the test with ffmpeg's log as the message.
        assertEquals(log, 0, p.waitFor());
        return out;
    }

    /** Runs the main looper while waiting (ffmpeg, Rx io threads, ExoPlayer) for at most 30 s. */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // The loop runs at most 600 rounds, each 50 ms of looper time plus 50 ms of real sleep, so
        // a condition that never holds returns false after about 30 s of wall time. Idling the
        // looper runs delayed main-thread tasks. The sleep gives background threads real time to
        // advance.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // The condition is checked once more, so the caller can assert on the result, whether the
        // loop ended early or ran out.
        return done.getAsBoolean();
    }

    /** Opens the editor with the intent the app builds for a listed video. */
    ActivityController<EditVideoActivity> open(File clip, long durationMs) {
        // Builds the same kind of row the video list holds. The caller passes the probed duration
        // in milliseconds to match the clip, for example 3000 for a 3 s clip.
        CropEffect video = new CropEffect();
        video.setName(clip.getName());
        video.setPath(clip.getAbsolutePath());
        video.setSize(clip.length());
        video.setProbedDuration(durationMs);
        video.setTimeCreate(clip.lastModified());
        // A plain activity is set up only as the launching context. launchEditVideo starts the
        // editor from it, and the intent is taken back from the shadow instead of being run.
        android.app.Activity list = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ActivityLauncher.launchEditVideo(list, video);
        // Reading the next started activity returns the exact intent the app built, with its
        // extras, so the editor is opened as the list would open it.
        Intent intent = shadowOf(list).getNextStartedActivity();
        // setup moves the editor through create, start and resume. The controller is returned so
        // tests can recreate it or move it through its lifecycle later.
        ActivityController<EditVideoActivity> c = Robolectric.buildActivity(EditVideoActivity.class, intent).setup();
        // 350 ms of looper time lets delayed work posted during startup run before a test reads
        // views or the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        return c;
    }

    /**
     * Tool indices as the tests use them: 0 trim, 1 rotate, 2 music, 3 caption, 4 crop, 5 speed. A
     * RecyclerView creates no item views until it is measured and laid out, so the list is sized
     * to 1080x200 first. Otherwise findViewHolderForAdapterPosition returns null and the click
     * throws.
     */
    static void clickTool(EditVideoActivity a, int index) {
        RecyclerView rv = a.findViewById(R.id.rv_list_control);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 200);
        rv.findViewHolderForAdapterPosition(index).itemView.performClick();
        // Opening a tool is followed by 350 ms of looper time so its panel and any posted setup
        // are in place before the caller looks them up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
    }

    @Test
    public void opensWithTitlePlayerAndToolsAndPlaysThePreview() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File clip = makeClip("VD_1.mp4", 3, 160, 120, true);
        EditVideoActivity a = open(clip, 3000).get();

        // The title is the file name without its extension: VD_1.mp4 shows as VD_1.
        assertEquals("VD_1", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        // Six items, matching the six tool indices used across these tests.
        assertEquals(6, ((RecyclerView) a.findViewById(R.id.rv_list_control)).getAdapter().getItemCount());
        assertNotNull(a.getPlayerView().getPlayer());
        TextView total = a.findViewById(R.id.media_controller_total_time);
        TextView cur = a.findViewById(R.id.media_controller_cur_time);
        // The first click starts playback. The second click, further down, pauses it before the
        // seek-bar drag.
        a.findViewById(R.id.media_controller_play_btn).performClick();
        // the preview plays and its time label follows
        assertTrue(cur.getText().toString(), waitFor(() -> "00:01".contentEquals(cur.getText())));
        assertTrue(a.getPlayerView().getPlayer().getCurrentPosition() >= 1000);
        // 3000 ms formats as 00:03 in minutes and seconds.
        assertEquals("00:03", total.getText().toString());
        // pause, then a drag of the seek bar moves the preview
        a.findViewById(R.id.media_controller_play_btn).performClick();
        dragPreviewTo(a, 2500);
        assertEquals("00:02", cur.getText().toString());
        // The player's position is allowed within 100 ms of the 2500 ms target, to allow for seek
        // granularity.
        assertEquals(2500, a.getPlayerView().getPlayer().getCurrentPosition(), 100);
    }

    @Test
    public void fullScreenTapReachesTheControllersClickListeners() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A 1 s clip without sound is enough because only the controller's click routing is
        // checked.
        EditVideoActivity a = open(makeClip("VD_13.mp4", 1, 160, 120, false), 1000).get();
        java.util.List<View> clicked = new java.util.ArrayList<>();
        ((com.obralix.recorder.ui.player.controler.MergeVideoImageController) a.findViewById(R.id.media_controller)).setOnClickListeners(clicked::add);
        View full = a.findViewById(R.id.media_controller_full_screen);
        full.performClick();
        // Exactly one click, and from the full-screen view itself, is expected.
        assertEquals(java.util.Collections.singletonList(full), clicked);
    }

    /** What Debian's ffprobe reads from a file: duration, streams, size and rotation, one key=value a line. */
    static String probe(String path) throws Exception {
        // -show_entries asks for the container duration, each stream's type and size, and the
        // rotation side data. -of default=nw=1 prints plain key=value lines, for example
        // duration=3.000000 and codec_type=audio, without section wrappers.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "format=duration:stream=codec_type,width,height:stream_side_data=rotation", "-of", "default=nw=1", path)
                .redirectErrorStream(true).start();
        // The exit code is not checked. Errors land in the returned text, which every caller uses
        // as its assertion message.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    static double duration(String probe) {
        // Only the format section carries a duration among the requested entries, so the first
        // match is the file's length. For example, duration=2.500000 parses to 2.5.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("duration=([\\d.]+)").matcher(probe);
        // A missing duration fails with the whole probe text as the message.
        assertTrue(probe, m.find());
        return Double.parseDouble(m.group(1));
    }

    /** What the last export handed to the service. */
    static String exported;

    /**
     * The user taps save; the first-run notice is answered "got it" when it shows; the service the
     * screen starts runs, and the test waits for its finish event on the screen. Returns the new row.
     */
    static CropEffect saveAndExport(EditVideoActivity a, String prefix) throws Exception {
        // btn_add_effect is the save button, as the failure toasts in
        // eachToolRefusesToSaveNothingAndBackClosesTools show. The idle lets the click's posted
        // work run, including any dialog it opens.
        a.findViewById(R.id.btn_add_effect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog notice = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The notice is answered only when the latest dialog is a MaterialDialog still on screen.
        // Tests that turned the notice off with setShowEditNotice(false) skip straight to the
        // service intent.
        if (notice instanceof com.afollestad.materialdialogs.MaterialDialog && notice.isShowing()) {
            ((com.afollestad.materialdialogs.MaterialDialog) notice)
                    .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Intents for other services started by the screen are skipped, so start is the export
        // request or null.
        Intent start = nextEditService(a);
        // When nothing was started, the message shows the last toast and dialog, which tell why,
        // for example the not-enough-storage toast.
        assertNotNull("toast " + toastText() + " dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog(), start);
        assertEquals("com.obralix.screen.recorder.edit_video", start.getAction());
        // The serialized session is kept for later checks. The caption test reads the drawn text
        // from it.
        exported = start.getStringExtra("video_data");
        // The service is created and given the screen's own intent as start command 1, with no
        // flags. The finish event then reaches the screen through whatever channel the service
        // uses.
        com.obralix.recorder.service.EditVideoService service =
                Robolectric.buildService(com.obralix.recorder.service.EditVideoService.class, start).create().startCommand(0, 1).get();
        // the service runs in the foreground with its progress notification
        android.app.Notification running = shadowOf(service).getLastForegroundNotification();
        // The foreground notification must carry a progress bar scaled to 100.
        assertEquals(100, running.extras.getInt(android.app.Notification.EXTRA_PROGRESS_MAX));
        TextView status = a.findViewById(R.id.tv_status);
        String fail = a.getString(R.string.fail).toUpperCase();
        // The wait stops on either DONE or the upper-cased fail string, so a failed export ends
        // early. The next line then fails with the actual status.
        assertTrue(String.valueOf(status.getText()), waitFor(() -> "DONE".contentEquals(status.getText()) || fail.contentEquals(status.getText())));
        assertEquals("DONE", status.getText().toString());
        // After finishing, the service must have called stopSelf.
        assertTrue(shadowOf(service).isStoppedBySelf());
        // blockingGet waits for the database query. The first row named with the prefix, for
        // example Trim_VD_ followed by digits, is the new export.
        for (CropEffect row : com.obralix.recorder.data.local.db.MyDatabase.getInstance(a).videoDao().getAllVideos().blockingGet()) {
            if (row.getName().startsWith(prefix + "_VD_")) return row;
        }
        // No matching row means the export never reached the database.
        throw new AssertionError("no row " + prefix);
    }

    /** The next intent the screen sent to EditVideoService (other services' intents are skipped). */
    static Intent nextEditService(EditVideoActivity a) {
        // Drains the application's queue of started-service intents. It returns the first one for
        // EditVideoService, or null once the queue is empty.
        Intent i;
        while ((i = shadowOf(a.getApplication()).getNextStartedService()) != null
                && !com.obralix.recorder.service.EditVideoService.class.getName().equals(i.getComponent().getClassName())) {
        }
        // The empty loop body is deliberate because the condition both takes and tests each
        // intent. Skipped intents are consumed, so a second call only sees later starts.
        return i;
    }

    static void seekTrim(EditVideoActivity a, int left, int right) {
        // The cursor values are in milliseconds of the clip. On a 6 s clip, 1000 and 4000 select
        // the range from 1 s to 4 s.
        com.obralix.recorder.ui.ui.tool.trim.RangeSeekBar bar = a.findViewById(R.id.merge_trim_tools_seek_bar);
        // the screen draws a frame (the bar learns its width there)
        bar.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        // Left is set before right. A preview seek follows the last cursor set, which is why the
        // trim test expects the playhead at the right value.
        bar.setLeftCursorValue(left, true);
        bar.setRightCursorValue(right, true);
    }

    @Test
    public void trimWritesTheRangeAndTheRowReachesTheList() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File clip = makeClip("VD_2.mp4", 6, 160, 120, true);
        EditVideoActivity a = open(clip, 6000).get();
        // Index 0 opens the trim tool.
        clickTool(a, 0);
        com.obralix.recorder.ui.ui.tool.trim.RangeSeekBar bar = a.findViewById(R.id.merge_trim_tools_seek_bar);
        // The bar's thumbnail list is read by reflection. It fills in from background work, so the
        // next line waits for it.
        java.util.List<?> thumbs = org.robolectric.util.ReflectionHelpers.getField(bar, "bitmaps");
        // Ten thumbnails are expected for the 6 s clip.
        assertTrue(waitFor(() -> thumbs.size() == 10));
        // Thumbnails come from their own times (not all from the first key frame).
        assertTrue(thumbs.stream().anyMatch(t -> !((android.graphics.Bitmap) t).sameAs((android.graphics.Bitmap) thumbs.get(0))));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_add_effect).getVisibility());

        // The 1000 to 4000 ms range should export a 3.0 s file.
        seekTrim(a, 1000, 4000);
        shadowOf(Looper.getMainLooper()).idle();
        // the cursor seeks the preview
        assertEquals(4000, a.getPlayerView().getPlayer().getCurrentPosition(), 200);
        CropEffect row = saveAndExport(a, "Trim");
        File out = new File(row.getPath());
        // The output file is named with the tool prefix, _VD_, digits and .mp4.
        assertTrue(out.getName().matches("Trim_VD_\\d+\\.mp4"));
        // The export is written into the recording directory, the same place the cancel step in a
        // later test checks for leftovers.
        assertEquals(new File(com.obralix.recorder.capture.MediaFiles.getRecordingDir()), out.getParentFile());
        String info = probe(out.getPath());
        // A 3.0 s length with a 0.3 s margin, and the source's audio kept.
        assertEquals(info, 3.0, duration(info), 0.3);
        assertTrue(info, info.contains("codec_type=audio"));
        // The stored size must be the real size of the written file.
        assertEquals(out.length(), row.getSize());
        // The finish event shows the share screen, and the completed notice opens the app.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.screen) instanceof com.obralix.recorder.ui.share.ShareFragment);
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The completed notice is looked up by id 102. Its content intent must open the Splash
        // activity.
        android.app.Notification done = shadowOf(nm).getNotification(102);
        assertEquals(com.obralix.recorder.ui.main.Splash.class.getName(),
                shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
        // with the share screen shown, back leaves the editor
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void trimOfALongVideoTakesTheMuxerPath() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File clip = makeClip("VD_3.mp4", 17, 160, 120, true);
        EditVideoActivity a = open(clip, 17000).get();
        com.obralix.recorder.app.AppManager.getInstance().getStorage().setShowEditNotice(false);
        clickTool(a, 0);
        // 5000 to 12000 ms is 7 s. The check allows 1.1 s of difference and requires both a video
        // and an audio stream in the output.
        seekTrim(a, 5000, 12000);
        CropEffect row = saveAndExport(a, "Trim");
        String info = probe(row.getPath());
        assertEquals(info, 7.0, duration(info), 1.1);
        assertTrue(info, info.contains("codec_type=video") && info.contains("codec_type=audio"));
    }

    /** A finger pressed at (x, y) and lifted there, without a move. */
    static void tap(View v, float x, float y) {
        // Both events share down time 0. The up comes at event time 50 ms at the same point with
        // no move in between, so the view sees a tap rather than a drag.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // Idling lets click handling posted by the view run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trimTapOutsideTheTrackMovesTheCursorToItsEnd() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A silent 6 s clip. Only cursor and preview positions are checked, so no sound is needed.
        EditVideoActivity a = open(makeClip("VD_14.mp4", 6, 160, 120, false), 6000).get();
        clickTool(a, 0);
        seekTrim(a, 1000, 4000);
        com.obralix.recorder.ui.ui.tool.trim.RangeSeekBar bar = a.findViewById(R.id.merge_trim_tools_seek_bar);
        // a tap left of the track takes the left cursor to the start and seeks the preview there
        tap(bar, 0, bar.getHeight() / 2f);
        assertEquals(0, bar.getLeftCursorValue());
        // The preview must follow the left cursor to 0, within 200 ms.
        assertEquals(0, a.getPlayerView().getPlayer().getCurrentPosition(), 200);
        // A tap at the bar's full width is past the track's right end. The right cursor must go to
        // 6000, the clip's end.
        tap(bar, bar.getWidth(), bar.getHeight() / 2f);
        assertEquals(6000, bar.getRightCursorValue());
    }

    @Test
    public void rotateTurnsThePreviewAndWritesTheTurnedFile() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File clip = makeClip("VD_4.mp4", 2, 160, 120, false);
        EditVideoActivity a = open(clip, 2000).get();
        com.google.android.exoplayer2.ui.AspectRatioFrameLayout frame = a.findViewById(R.id.exo_content_frame);
        // The player frame's shape before rotating. For a frame that is 4:3 wide, this is about
        // 1.33.
        float before = frame.getWidth() / (float) frame.getHeight();
        // Index 1 opens the rotate tool. The click alone turns the preview, with no further input.
        clickTool(a, 1);
        // the preview turns: its frame takes the upright shape
        assertEquals(1f / before, (float) org.robolectric.util.ReflectionHelpers.getField(frame, "videoAspectRatio"), 0.01);
        CropEffect row = saveAndExport(a, "Rotate");
        String info = probe(row.getPath());
        // The output carries a rotation of 90 in either sign, and its stored width is still 160.
        // The turn is therefore written as rotation metadata, not by swapping the pixel size.
        assertTrue(info, info.contains("rotation=-90") || info.contains("rotation=90"));
        assertTrue(info, info.contains("width=160"));
    }

    /** The user drags the preview's seek bar to a time. */
    static void dragPreviewTo(EditVideoActivity a, int ms) {
        // Calls the bar's registered listener directly in the order a finger drag reports: start
        // tracking, a user progress change, stop tracking. Progress is in milliseconds, which is
        // why 2500 here matches a 2500 ms player position.
        android.widget.SeekBar bar = a.findViewById(R.id.media_controller_progress);
        android.widget.SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        // setProgress moves the thumb. The explicit onProgressChanged with fromUser true is the
        // user report the listener acts on.
        bar.setProgress(ms);
        l.onProgressChanged(bar, ms, true);
        l.onStopTrackingTouch(bar);
        // 100 ms of looper time lets the seek and the time label update run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The editor on a 320x240 clip, storage granted and the edit notice off, the preview sized as a decoder sizes it. */
    private EditVideoActivity openShown(File clip) {
        // Permission and notice setting come before opening, so the screen starts with a player
        // and saveAndExport finds no notice.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        com.obralix.recorder.app.AppManager.getInstance().getStorage().setShowEditNotice(false);
        EditVideoActivity a = open(clip, 2000).get();
        // the video's size as the device's decoder reports it to the player view
        ((com.google.android.exoplayer2.ui.AspectRatioFrameLayout) a.findViewById(R.id.exo_content_frame)).setAspectRatio(320 / 240f);
        // 100 ms lets the frame lay out again at the new ratio.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return a;
    }

    @Test
    public void cropWritesTheChosenShape() throws Exception {
        // A 320x240 clip without sound. Index 4 opens the crop tool.
        EditVideoActivity a = openShown(makeClip("VD_5.mp4", 2, 320, 240, false));
        clickTool(a, 4);
        // an unchanged window just closes the tool
        a.findViewById(R.id.btn_add_effect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tool list is shown again and no export intent was sent, so saving an untouched crop
        // window did nothing but close the tool.
        assertEquals(View.VISIBLE, a.findViewById(R.id.holder_list_tool).getVisibility());
        assertNull(nextEditService(a));

        clickTool(a, 4);
        // The 1:1 button sets a square crop window.
        a.findViewById(R.id.btn_ratio_1_1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CropEffect row = saveAndExport(a, "Crop");
        String info = probe(row.getPath());
        // Reads the first stream's size from the probe text. The clip has only a video stream.
        java.util.regex.Matcher w = java.util.regex.Pattern.compile("width=(\\d+)\\s+height=(\\d+)").matcher(info);
        assertTrue(info, w.find());
        // Width and height must match within 2 pixels, and the width must be under the source's
        // 320, so a square smaller than the source was cut.
        assertEquals(info, Integer.parseInt(w.group(1)), Integer.parseInt(w.group(2)), 2);
        assertTrue(info, Integer.parseInt(w.group(1)) < 320);
    }

    @Test
    public void speedSectionPlaysFasterAndShortensTheExport() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        com.obralix.recorder.app.AppManager.getInstance().getStorage().setShowEditNotice(false);
        File clip = makeClip("VD_6.mp4", 4, 160, 120, true);
        EditVideoActivity a = open(clip, 4000).get();
        // Index 5 opens the speed tool.
        clickTool(a, 5);
        // the section starts at the playhead and may reach the end
        dragPreviewTo(a, 1000);
        a.findViewById(R.id.merge_bgm_add_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        com.obralix.recorder.ui.ui.dailog.SpeedDialogEdit dialog = (com.obralix.recorder.ui.ui.dailog.SpeedDialogEdit)
                a.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof com.obralix.recorder.ui.ui.dailog.SpeedDialogEdit).findFirst().get();
        android.widget.SeekBar speed = dialog.getView().findViewById(R.id.speed_seek_bar);
        // Progress 100 must read as 2.00x, the rate the export arithmetic below assumes.
        speed.setProgress(100);
        assertEquals("2.00x", ((TextView) dialog.getView().findViewById(R.id.cur_speed)).getText().toString());
        // pos_btn accepts the dialog. neg_btn, in other tests, dismisses it.
        dialog.getView().findViewById(R.id.pos_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the preview plays the section at its speed
        a.findViewById(R.id.media_controller_play_btn).performClick();
        // The player's playback speed must reach 2 during the section. The following click pauses
        // playback before the export.
        assertTrue(waitFor(() -> a.getPlayerView().getPlayer().getPlaybackParameters().speed == 2f));
        a.findViewById(R.id.media_controller_play_btn).performClick();

        CropEffect row = saveAndExport(a, "Speed");
        String info = probe(row.getPath());
        // 1 s at 1x, then 3 s at 2x
        assertEquals(info, 2.5, duration(info), 0.3);
    }

    @Test
    public void speedDialogOutlivesTheScreensRecreationAndCancels() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // VD_14.mp4 is also made by the trim tap test. makeClip's -y overwrites it, so each test
        // gets a fresh file.
        ActivityController<EditVideoActivity> c = open(makeClip("VD_14.mp4", 2, 160, 120, false), 2000);
        clickTool(c.get(), 5);
        // merge_bgm_add_btn is the add button of whichever tool is open. With the speed tool open,
        // it shows the speed dialog.
        c.get().findViewById(R.id.merge_bgm_add_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the device turns: the screen and its dialog are made again
        c.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        // The dialog is looked up on the new activity. A null here would mean it was lost with the
        // old screen.
        com.obralix.recorder.ui.ui.dailog.SpeedDialogEdit speed = fragment(c.get(), com.obralix.recorder.ui.ui.dailog.SpeedDialogEdit.class);
        speed.getView().findViewById(R.id.neg_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After cancel, no speed dialog fragment remains.
        assertNull(fragment(c.get(), com.obralix.recorder.ui.ui.dailog.SpeedDialogEdit.class));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h760dp")
    public void captionIsDrawnIntoTheExport() throws Exception {
        File clip = makeClip("VD_7.mp4", 2, 320, 240, false);
        EditVideoActivity a = openShown(clip);
        // Index 3 opens the caption tool. The add button then shows the text dialog.
        clickTool(a, 3);
        a.findViewById(R.id.merge_bgm_add_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment)
                a.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof com.obralix.recorder.ui.edit_image.AddTextDialog).findFirst().get();
        ((TextView) dialog.getView().findViewById(R.id.add_text_edit_text)).setText("Hello");
        dialog.getView().findViewById(R.id.add_text_done_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // on the preview: the caption is dragged, its corner handle scales it, its pen handle edits it
        com.obralix.recorder.ui.ui.tool.sub.caption.CaptionWallManager captions = ((com.obralix.recorder.ui.player.playvideo.TOHGLPlayer) a.findViewById(R.id.root_player)).getCaptionWall();
        // Reflection reads the wall's focused item, the caption just added. Its bounds give where
        // the drags below must land.
        com.obralix.recorder.ui.ui.tool.sub.caption.TextDecorationItem item = org.robolectric.util.ReflectionHelpers.getField(captions, "focused");
        // The tool's list of text effects is read by reflection. The same list is checked at the
        // end, when the caption is deleted.
        java.util.List<com.obralix.recorder.edit.model.TextEffect> texts = org.robolectric.util.ReflectionHelpers.getField(org.robolectric.util.ReflectionHelpers.getField(a, "subTool"), "textEffects");
        com.obralix.recorder.edit.model.TextEffect text = texts.get(0);
        float x = text.positionX, size = text.fontSize;
        android.graphics.RectF box = item.getBounds();
        // A press on the caption's center, moved 40 pixels right with no hold, must move its
        // stored x position to the right.
        drag(captions.getView(), box.centerX(), box.centerY(), box.centerX() + 40, box.centerY(), 0);
        assertTrue(text.positionX > x);
        box = item.getBounds();
        // The drag starts on the bottom-right corner and ends at twice the corner's distance from
        // the center. For example, center 100 and right edge 150 give an end at 200, doubling the
        // distance from 50 to 100, so the font size must about double, within a fifth.
        drag(captions.getView(), box.right, box.bottom, 2 * box.right - box.centerX(), 2 * box.bottom - box.centerY(), 0);
        assertEquals(2 * size, text.fontSize, size / 5);
        box = item.getBounds();
        // A press and release on the top-right corner, with no move, opens the edit dialog. The
        // idle lets it show.
        drag(captions.getView(), box.right, box.top, box.right, box.top, 0);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = fragment(a, com.obralix.recorder.ui.edit_image.AddTextDialog.class);
        ((TextView) dialog.getView().findViewById(R.id.add_text_edit_text)).setText("Bye");
        dialog.getView().findViewById(R.id.add_text_done_tv).performClick();
        // The caption takes the new text as soon as the dialog's done is clicked, before any idle.
        assertEquals("Bye", item.getText());
        // a second edit opens with the caption's text (its font is the default one)
        shadowOf(Looper.getMainLooper()).idle();
        box = item.getBounds();
        drag(captions.getView(), box.right, box.top, box.right, box.top, 0);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = fragment(a, com.obralix.recorder.ui.edit_image.AddTextDialog.class);
        TextView input = dialog.getView().findViewById(R.id.add_text_edit_text);
        assertEquals("Bye", input.getText().toString());
        input.setText("Ciao");
        dialog.getView().findViewById(R.id.add_text_done_tv).performClick();
        assertEquals("Ciao", item.getText());

        // The notice setting was turned off by openShown, so only the service run and the finish
        // wait happen here.
        CropEffect row = saveAndExport(a, "Text");
        String info = probe(row.getPath());
        // A 2 s clip exports at about 2 s. The caption changes the picture, not the length.
        assertEquals(info, 2.0, duration(info), 0.3);
        // the caption changes the picture: a frame differs from the source's frame at the same time
        assertTrue(!frame(clip.getPath(), 1.0).sameAs(frame(row.getPath(), 1.0)));
        // the export drew the last text
        assertTrue(exported, exported.contains("\"text\":\"Ciao\""));
        // the cross handle deletes the caption and its piece
        box = item.getBounds();
        // A press on the top-left corner, with no move, deletes the caption. Its piece leaves the
        // first track and its entry leaves the tool's list.
        drag(captions.getView(), box.left, box.top, box.left, box.top, 0);
        assertTrue(((com.obralix.recorder.ui.ui.tool.toolview.MultiTrackBar) a.findViewById(R.id.multi_track_bar)).getTracks().get(0).getPieces().isEmpty());
        assertTrue(texts.isEmpty());
    }

    /** The user adds a caption with the text through the caption tool's dialog. */
    static void addCaption(EditVideoActivity a, String text) {
        // Requires the caption tool to be open already, so that the add button shows the text
        // dialog.
        a.findViewById(R.id.merge_bgm_add_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the first AddTextDialog among the fragments. After each done click the dialog is
        // closed, so the next call finds the new one.
        com.obralix.recorder.ui.edit_image.AddTextDialog dialog = fragment(a, com.obralix.recorder.ui.edit_image.AddTextDialog.class);
        ((TextView) dialog.getView().findViewById(R.id.add_text_edit_text)).setText(text);
        dialog.getView().findViewById(R.id.add_text_done_tv).performClick();
        // Idling lets the dialog close and the caption reach the wall before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h760dp")
    public void captionTapSelectsTheTopmostAndATapBesideClearsTheSelection() throws Exception {
        EditVideoActivity a = openShown(makeClip("VD_12.mp4", 2, 320, 240, false));
        clickTool(a, 3);
        // Two captions are added in turn. The second one, Hi there, is focused after it is added
        // and is kept as hi.
        addCaption(a, "Hello everyone");
        addCaption(a, "Hi there");
        com.obralix.recorder.ui.ui.tool.sub.caption.CaptionWallManager captions = ((com.obralix.recorder.ui.player.playvideo.TOHGLPlayer) a.findViewById(R.id.root_player)).getCaptionWall();
        Object hi = org.robolectric.util.ReflectionHelpers.getField(captions, "focused");
        View wall = captions.getView();
        // the new caption "Hi there" is selected; a tap beside both captions clears that
        tap(wall, 20, 20);
        assertNull(org.robolectric.util.ReflectionHelpers.getField(captions, "focused"));
        // it lies on top of "Hello everyone" in the middle: a tap there selects it
        tap(wall, wall.getWidth() / 2f, wall.getHeight() / 2f);
        assertEquals(hi, org.robolectric.util.ReflectionHelpers.getField(captions, "focused"));
    }

    @Test
    public void captionAddedBeforeTheWallsLayoutKeepsItsPlace() {
        // The wall is built outside the editor, on a plain activity, so its view has no size when
        // the caption is added.
        com.obralix.recorder.ui.ui.tool.sub.caption.CaptionWallManager captions =
                new com.obralix.recorder.ui.ui.tool.sub.caption.CaptionWallManager(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        // A scale of 1 on both axes keeps caption coordinates in the wall's own pixels.
        captions.setScale(new float[]{1, 1});
        com.obralix.recorder.edit.model.TextEffect text = new com.obralix.recorder.edit.model.TextEffect();
        text.text = "Hello";
        // The caption is added before layout. The 320x240 layout comes after, which is the order
        // under test.
        captions.addItem(text);
        captions.getView().layout(0, 0, 320, 240);
        com.obralix.recorder.ui.ui.tool.sub.caption.TextDecorationItem item = org.robolectric.util.ReflectionHelpers.getField(captions, "focused");
        // The item's center and width must be finite numbers after layout. A caption placed
        // against a zero size would otherwise carry values such as NaN or infinity.
        assertTrue(Float.isFinite(item.getCenterX()) && Float.isFinite(item.getCenterY()) && Float.isFinite(item.getWidth()));
    }

    @Test
    public void aPieceMovedOntoAnotherIsPutBack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A silent 4 s clip. The caption tool holds the pieces being moved.
        EditVideoActivity a = open(makeClip("VD_13.mp4", 4, 160, 120, false), 4000).get();
        clickTool(a, 3);
        // Later is added at 2000 ms, then First at 0 ms. Each is added where the playhead stands.
        dragPreviewTo(a, 2000);
        addCaption(a, "Later");
        dragPreviewTo(a, 0);
        addCaption(a, "First");
        com.obralix.recorder.ui.ui.tool.toolview.MultiTrackBar bar = a.findViewById(R.id.multi_track_bar);
        // Reflection reads the bar's row container. The last child is the track row that receives
        // the drag.
        android.widget.LinearLayout rows = org.robolectric.util.ReflectionHelpers.getField(bar, "trackContainer");
        com.obralix.recorder.ui.ui.tool.base.Piece later = bar.getTracks().get(0).getPieces().stream().filter(p -> p.startTime == 2000).findFirst().get();
        // The Later piece starts at 2000 and runs to the video's end at 4000. First covers 0 to
        // 2000 ms.
        assertEquals(4000, later.endTime);
        // long-pressed and dragged to the left edge, it would lie on "First" (0 to 2 s)
        double r = bar.getTimeRatio();
        // The press starts at 3000 ms, inside Later, and is held 600 ms to count as a long press.
        // The drag then moves it by 2500 ms to the left, which would make it 0 to 2000 ms, on top
        // of First, so Later must stay at 2000 to 4000.
        drag(rows.getChildAt(rows.getChildCount() - 1), (float) (3000 * r), (float) (500 * r), 600);
        assertEquals(2000, later.startTime);
        assertEquals(4000, later.endTime);
    }

    static android.graphics.Bitmap frame(String path, double t) throws Exception {
        // Each call writes to a new temporary PNG, so frames from different files never overwrite
        // each other.
        File png = File.createTempFile("frame", ".png");
        // -ss before -i seeks the input to t seconds. One frame is written, scaled to 32x24, so
        // sameAs compares two small bitmaps.
        Process p = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-ss", String.valueOf(t), "-i", path,
                "-frames:v", "1", "-vf", "scale=32:24", png.getPath()).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        p.waitFor();
        // The PNG is decoded into an Android bitmap for pixel comparison.
        return android.graphics.BitmapFactory.decodeFile(png.getPath());
    }

    static <T> T fragment(EditVideoActivity a, Class<T> type) {
        // Returns the first fragment of the type on the screen, or null when none is shown. The
        // tests use the null result to check that a dialog was closed.
        return type.cast(a.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().orElse(null));
    }

    /** The screen draws a frame (views that learn their size in onDraw need one). */
    static void drawFrame(EditVideoActivity a) {
        // The decor view holds the whole window. It must already have a non-zero size, because
        // createBitmap rejects a zero width or height.
        View root = a.getWindow().getDecorView();
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
    }

    static void back(EditVideoActivity a) {
        // Back is sent straight to the activity. The 350 ms of looper time lets a posted tool
        // close, dialog or finish take effect.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
    }

    @Test
    public void withoutStoragePermissionAMessageShowsAndNoPlayer() throws Exception {
        // No permission is granted here, so opening the screen makes it ask for storage.
        File clip = makeClip("VD_8.mp4", 1, 160, 120, false);
        ActivityController<EditVideoActivity> c = open(clip, 1000);
        EditVideoActivity a = c.get();
        // The first permission asked for must be WRITE_EXTERNAL_STORAGE. The request's own code
        // and list are handed back with a denial.
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, asked,
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog must be a MaterialDialog, still showing the denied-storage message.
        com.afollestad.materialdialogs.MaterialDialog d = (com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.read_storage_permission_are_denied), d.getContentView().getText().toString());
        // The player view has no player when storage is denied.
        assertNull(a.getPlayerView().getPlayer());
    }

    @Test
    public void seekBarDraggedWithoutAPlayerDoesNothing() throws Exception {
        // Same denial as above, then a seek-bar drag. The test passes if the drag throws nothing
        // and no player appears.
        EditVideoActivity a = open(makeClip("VD_15.mp4", 1, 160, 120, false), 1000).get();
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, asked,
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        dragPreviewTo(a, 500);
        assertNull(a.getPlayerView().getPlayer());
    }

    @Test
    public void eachToolRefusesToSaveNothingAndBackClosesTools() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File clip = makeClip("VD_9.mp4", 3, 160, 120, true);
        EditVideoActivity a = open(clip, 3000).get();
        View save = a.findViewById(R.id.btn_add_effect);
        // holder_list_tool is the list of tools shown while no tool is open.
        View tools = a.findViewById(R.id.holder_list_tool);

        clickTool(a, 0);
        // The trim bar is drawn once so it learns its width. The empty-range check then runs
        // against a bar that has a size.
        drawFrame(a);
        save.performClick();
        // Saving a trim with no range chosen shows that toast and starts nothing.
        assertEquals(a.getString(R.string.error_no_ranger_trim_selected), toastText());
        back(a);
        // Back from an unchanged tool closes it without asking, so the tool list is shown again.
        assertEquals(View.VISIBLE, tools.getVisibility());

        // Index 2 opens the music tool. Saving with no music chosen shows a warning.
        clickTool(a, 2);
        save.performClick();
        assertEquals(a.getString(R.string.warning_chose_audio_before_save), toastText());
        back(a);

        // an empty caption adds nothing
        clickTool(a, 3);
        a.findViewById(R.id.merge_bgm_add_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's done is clicked without typing any text, so no caption is added and saving
        // reports that there is none.
        fragment(a, com.obralix.recorder.ui.edit_image.AddTextDialog.class).getView().findViewById(R.id.add_text_done_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        save.performClick();
        assertEquals(a.getString(R.string.error_no_sub), toastText());
        back(a);

        // Saving the speed tool before adding any section shows a warning.
        clickTool(a, 5);
        save.performClick();
        assertEquals(a.getString(R.string.warning_add_speed_before_save), toastText());
        // a section must end after it starts
        dragPreviewTo(a, 2950);
        a.findViewById(R.id.merge_bgm_add_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        com.obralix.recorder.ui.ui.dailog.SpeedDialogEdit speed = fragment(a, com.obralix.recorder.ui.ui.dailog.SpeedDialogEdit.class);
        speed.getView().findViewById(R.id.pos_btn).performClick();
        // pos_btn is refused with the start-before-end error, and the dialog stays open, so
        // neg_btn closes it next.
        assertEquals(a.getString(R.string.error_start_time_must_less_than_end), toastText());
        speed.getView().findViewById(R.id.neg_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        back(a);

        // unsaved work asks first; yes resets and closes the tool
        clickTool(a, 0);
        // A 1000 to 2000 ms range is unsaved work, so back asks instead of closing.
        seekTrim(a, 1000, 2000);
        back(a);
        android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ((androidx.appcompat.app.AlertDialog) ask).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        // The trim bar is gone from the view tree, so the tool's panel was removed.
        assertNull(a.findViewById(R.id.merge_trim_tools_seek_bar));
        assertEquals(View.VISIBLE, tools.getVisibility());
        // with no tool open, back leaves the editor
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void exportServiceAsksFirstFailsCleanlyAndCancels() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a 60 s clip that ffmpeg takes a while to crop
        File clip = new File(makeClip("VD_10s.mp4", 4, 1280, 720, false).getParent(), "VD_10.mp4");
        // -stream_loop 14 repeats the input 14 more times, 15 plays of 4 s, which gives 60 s. -c
        // copy joins them without re-encoding. The 60000 passed to open matches this length.
        run("ffmpeg", "-v", "error", "-stream_loop", "14", "-i", clip.getParent() + "/VD_10s.mp4", "-c", "copy", clip.getPath());
        EditVideoActivity a = open(clip, 60000).get();
        View save = a.findViewById(R.id.btn_add_effect);
        ((com.google.android.exoplayer2.ui.AspectRatioFrameLayout) a.findViewById(R.id.exo_content_frame)).setAspectRatio(1280 / 720f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        clickTool(a, 4);
        a.findViewById(R.id.btn_ratio_1_1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // not enough storage: only a toast
        org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
        save.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.error_not_enough_memory_record), toastText());
        assertNull(nextEditService(a));
        // Restores the figures set in setUp, so the next save has room.
        org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 18, 1 << 18, 1 << 18);

        // the first export shows the notice once
        save.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        com.afollestad.materialdialogs.MaterialDialog notice = (com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The first save shows the notify-when-editing message. Its positive button starts the
        // export, whose intent is kept as first.
        assertEquals(a.getString(R.string.msg_notify_when_start_edit_video), notice.getContentView().getText().toString());
        notice.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent first = nextEditService(a);
        assertNotNull(first);

        // while that export runs, a second one asks first
        android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo();
        running.service = new android.content.ComponentName(a, com.obralix.recorder.service.EditVideoService.class);
        shadowOf((android.app.ActivityManager) a.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setServices(java.util.Collections.singletonList(running));
        save.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        com.afollestad.materialdialogs.MaterialDialog conflict = (com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The second save shows a dialog whose text starts with the export-in-progress message. No
        // service is started until its positive button is pressed.
        assertTrue(conflict.getContentView().getText().toString().startsWith(a.getString(R.string.msg_alert_has_edit_video_process)));
        assertNull(nextEditService(a));
        conflict.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(nextEditService(a));
        // The running-service list is emptied again, so later steps see no running export.
        shadowOf((android.app.ActivityManager) a.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setServices(java.util.Collections.emptyList());

        // cancel while ffmpeg writes: the partial output is deleted
        File dir = new File(com.obralix.recorder.capture.MediaFiles.getRecordingDir());
        // The service is started with the first export's intent as start id 1. The controller is
        // kept so the cancel intent can go to the same instance.
        org.robolectric.android.controller.ServiceController<com.obralix.recorder.service.EditVideoService> service =
                Robolectric.buildService(com.obralix.recorder.service.EditVideoService.class, first).create().startCommand(0, 1);
        // progress reaches the screen's circle part-way
        com.obralix.recorder.ui.ui.progress.CircleProgressView circle = a.findViewById(R.id.circle_progress_view);
        // Progress must show on the screen's circle while ffmpeg is still working, above 0 and
        // below 100.
        assertTrue(waitFor(() -> circle.getProgress() > 0 && circle.getProgress() < 100));
        // The wait ends once a non-empty partial output exists in the directory, so the cancel
        // lands in the middle of writing.
        assertTrue(waitFor(() -> dir.list().length > 0 && new File(dir, dir.list()[0]).length() > 0));
        a.findViewById(R.id.btn_cancel).performClick();
        // The cancel button sends its own intent to the service, with the cancel action.
        Intent cancel = nextEditService(a);
        assertEquals("com.obralix.screen.recorder.cancel_edit_video", cancel.getAction());
        // The cancel is delivered to the running instance as start id 2.
        service.withIntent(cancel).startCommand(0, 2);
        // Half a second of real time lets the background ffmpeg work stop. The looper idle then
        // runs the posted cleanup and stop.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, dir.list().length);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // failure: the source is gone; the screen shows it and nothing is left behind
        assertTrue(clip.delete());
        // With the source deleted, a new service instance runs the same intent as start id 3. The
        // screen must show the fail text, and no file may remain.
        Robolectric.buildService(com.obralix.recorder.service.EditVideoService.class, first).create().startCommand(0, 3);
        TextView status = a.findViewById(R.id.tv_status);
        assertTrue(waitFor(() -> a.getString(R.string.fail).toUpperCase().contentEquals(status.getText())));
        assertEquals(0, dir.list().length);
    }

    /** What the editor reported: the effect and whether it succeeded, or the error. */
    static Object[] edit(CropEffect session) throws Exception {
        // Slot 0 holds the reported effect. Slot 1 holds a Boolean from onResult or the Throwable
        // from onError, so a non-null slot 1 means the edit finished either way.
        Object[] result = new Object[2];
        new com.obralix.recorder.service.edit.VideoEditor(RuntimeEnvironment.getApplication()).edit(session, new com.obralix.recorder.service.edit.VideoEditor.EditCallback() {
            // Progress and start callbacks are ignored, because only the outcome is checked.
            @Override public void onProgress(int type, int progress) {}
            @Override public void onStart(long id) {}
            @Override public void onResult(com.obralix.recorder.edit.model.Effect effect, boolean isSuccess) { result[0] = effect; result[1] = isSuccess; }
            @Override public void onError(Throwable e) { result[1] = e; }
        });
        // If neither onResult nor onError arrives within waitFor's limit, the test fails here.
        assertTrue(waitFor(() -> result[1] != null));
        return result;
    }

    static CropEffect session(File clip, com.obralix.recorder.edit.model.Effect... effects) {
        // A CropEffect serves as the edit session: the clip's path and size and the effects in the
        // given order.
        CropEffect session = new CropEffect();
        session.setPath(clip.getPath());
        session.setSize(clip.length());
        // Arrays.asList gives a fixed-size list, so the effects are copied into an ArrayList that
        // can grow or shrink.
        session.setEffects(new java.util.ArrayList<>(java.util.Arrays.asList(effects)));
        return session;
    }

    static com.obralix.recorder.edit.model.Effect rotation(int degrees) {
        // An Effect made with code 3, carrying a RotateEffect of the given degrees and a length of
        // 1000.
        com.obralix.recorder.edit.model.Effect effect = new com.obralix.recorder.edit.model.Effect(3);
        com.obralix.recorder.edit.model.RotateEffect rotate = new com.obralix.recorder.edit.model.RotateEffect();
        rotate.setRotation(degrees);
        effect.setRotateEffect(rotate);
        effect.setLength(1000);
        return effect;
    }

    @Test
    public void editorRunsEachEffectOnTheVideoWithItsOwnOutput() throws Exception {
        File clip = makeClip("VD_16.mp4", 1, 160, 120, false);
        // Two rotations, 90 then 180, in one session.
        Object[] result = edit(session(clip, rotation(90), rotation(180)));
        assertEquals(true, result[1]);
        com.obralix.recorder.edit.model.Effect effect = (com.obralix.recorder.edit.model.Effect) result[0];
        // The reported effect's input is the clip itself, and its output is a separate file.
        // Probing that output shows a 90-degree turn in either sign.
        assertEquals(clip.getPath(), effect.getPathInSource());
        String info = probe(effect.getPathOutSource());
        assertTrue(info, info.contains("rotation=-90") || info.contains("rotation=90"));
    }

    @Test
    public void editorReportsACommandItCannotBuildAndASourceItCannotRead() throws Exception {
        // A 1 s silent clip serves both failure cases.
        File clip = makeClip("VD_17.mp4", 1, 160, 120, false);
        // the looped background has no command yet
        assertTrue(edit(session(clip, new com.obralix.recorder.edit.model.Effect(6)))[1] instanceof Throwable);
        // a short trim first probes the sound of a source that is gone
        com.obralix.recorder.edit.model.Effect trim = new com.obralix.recorder.edit.model.Effect(1);
        // The session is built while the clip exists, and the clip is then deleted. The unreadable
        // source comes back as onResult with false, not as an error.
        trim.setLength(1000);
        CropEffect gone = session(clip, trim);
        assertTrue(clip.delete());
        assertEquals(false, edit(gone)[1]);
    }

    @Test
    public void musicPickedFromTheSoundsIsMixedIntoTheExport() throws Exception {
        // READ_EXTERNAL_STORAGE is granted as well, so the sound picker can read the media index.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        com.obralix.recorder.app.AppManager.getInstance().getStorage().setShowEditNotice(false);
        File clip = makeClip("VD_11.mp4", 4, 160, 120, false);
        // A 2 s tone in the clips folder, shorter than the 4 s clip, so filling the clip needs it
        // looped.
        File music = tone(clip.getParentFile(), "tone.m4a", 2);
        // the device's media index lists the sound
        SoundIndex.sounds = new File[]{music};
        // The provider is created under the media store's authority, so the picker's queries reach
        // SoundIndex and list the one tone.
        Robolectric.buildContentProvider(SoundIndex.class).create(android.provider.MediaStore.AUTHORITY);

        EditVideoActivity a = open(clip, 4000).get();
        // Index 2 opens the music tool. Its add button shows the sound picker.
        clickTool(a, 2);
        a.findViewById(R.id.merge_bgm_add_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        com.obralix.recorder.ui.media_picker.MediaPickerFragment picker = fragment(a, com.obralix.recorder.ui.media_picker.MediaPickerFragment.class);
        RecyclerView list = picker.getView().findViewById(R.id.rv_media_picker);
        // The list fills in from background work, so the wait needs exactly one item before it is
        // laid out.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 1));
        // Measuring and laying out at 480x800 makes the first item's view exist so it can be
        // clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View item = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("tone.m4a", ((TextView) item.findViewById(R.id.tv_sound_name)).getText().toString());
        // preview the sound, then pick it
        item.findViewById(R.id.iv_play_sound).performClick();
        item.findViewById(R.id.iv_add_sound).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        // Picking the sound closes the picker and opens the audio range dialog.
        assertNull(fragment(a, com.obralix.recorder.ui.media_picker.MediaPickerFragment.class));
        com.obralix.recorder.ui.ui.dailog.AudioDialogEdit edit = fragment(a, com.obralix.recorder.ui.ui.dailog.AudioDialogEdit.class);
        // the range's end dragged onto its start is refused; dragged back to the end it is taken
        com.obralix.recorder.ui.ui.tool.music.editaudio.RangeSeekBar range = edit.getView().findViewById(R.id.range_seek);
        // The range bar is drawn once so its cursor positions are known.
        range.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(range.getWidth(), range.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        // Dragging the right cursor to x 0 puts the end on the start. Accepting then shows the
        // equal-times toast.
        drag(range, range.getRightCursorX(), 0, 0);
        edit.getView().findViewById(R.id.pos_btn).performClick();
        assertEquals(a.getString(R.string.msg_alert_music_start_end_time_equal), toastText());
        // Dragging the right cursor to the bar's full width gives the whole sound, and accepting
        // adds the piece.
        drag(range, range.getRightCursorX(), range.getWidth(), 0);
        edit.getView().findViewById(R.id.pos_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // on the track: a long press moves the piece 1 s later, its right handle stretches it to the end
        com.obralix.recorder.ui.ui.tool.toolview.MultiTrackBar bar = a.findViewById(R.id.multi_track_bar);
        android.widget.LinearLayout rows = org.robolectric.util.ReflectionHelpers.getField(bar, "trackContainer");
        // The last row in the track container is the music track, which takes the drags.
        View track = rows.getChildAt(rows.getChildCount() - 1);
        com.obralix.recorder.ui.ui.tool.base.Piece piece = bar.getTracks().get(0).getPieces().get(0);
        double r = bar.getTimeRatio();
        // A 600 ms hold at 1000 ms, then a move to 2000 ms, shifts the piece by 1000 ms. Its start
        // goes from 0 to 1000, within 20 ms.
        drag(track, (float) (1000 * r), (float) (2000 * r), 600);
        assertEquals(1000, piece.startTime, 20);
        // The drag starts 100 ms inside the piece's end, on its right handle, and goes to 5000 ms,
        // past the video's 4000 ms end. The end must stop at 4000.
        drag(track, (float) ((piece.endTime - 100) * r), (float) (5000 * r), 0);
        assertEquals(4000, piece.endTime);
        // Lets the track's posted updates settle before the export reads the pieces.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));

        CropEffect row = saveAndExport(a, "Audio");
        String info = probe(row.getPath());
        assertEquals(info, 4.0, duration(info), 0.3);
        // the silent clip now carries the music from 1 s on, looped to the end
        assertEquals(info, 4.0, Double.parseDouble(run("ffprobe", "-v", "error", "-select_streams", "a", "-show_entries", "stream=duration", "-of", "csv=p=0", row.getPath()).trim()), 0.1);
        // This ffmpeg run has no -v error, so the silencedetect log, printed to stderr, is in the
        // returned output. d=0.3 reports silences of at least 0.3 s.
        String silence = run("ffmpeg", "-i", row.getPath(), "-af", "silencedetect=d=0.3", "-f", "null", "-");
        java.util.regex.Matcher end = java.util.regex.Pattern.compile("silence_end: ([\\d.]+)").matcher(silence);
        // Splitting on silence_start gives 2 parts only when exactly one silence is reported. That
        // silence must end near 1.0 s, where the music starts, and the looped tone leaves no gap
        // after it.
        assertEquals(silence, 2, silence.split("silence_start").length);
        assertTrue(silence, end.find());
        assertEquals(silence, 1.0, Double.parseDouble(end.group(1)), 0.1);

        // the piece's edit dialog deletes it
        a.findViewById(R.id.merge_bgm_add_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fragment(a, com.obralix.recorder.ui.ui.dailog.AudioDialogEdit.class).getView().findViewById(R.id.neg_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bar.getTracks().get(0).getPieces().isEmpty());
    }

    @Test
    public void musicPreviewReleasesEachPlayerAndFollowsTheScreensNewPlayer() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An 8 s clip with an 8 s tone, so one piece covers the whole video.
        File clip = makeClip("VD_18.mp4", 8, 160, 120, false);
        File tone = tone(clip.getParentFile(), "tone18.m4a", 8);
        ActivityController<EditVideoActivity> c = open(clip, 8000);
        EditVideoActivity a = c.get();
        clickTool(a, 2);
        // the music tool holds a piece under the whole video
        com.obralix.recorder.edit.model.MusicSnippet piece = new com.obralix.recorder.edit.model.MusicSnippet(1);
        piece.musicPath = tone.getPath();
        piece.musicEndTime = piece.duration = piece.positionRight = 8000;
        ((com.obralix.recorder.ui.ui.tool.music.AddBgmTool) org.robolectric.util.ReflectionHelpers.getField(a, "bgmTool")).getMusicSnippetInfoList().add(piece);
        View play = a.findViewById(R.id.media_controller_play_btn);
        Object controller = a.findViewById(R.id.media_controller);
        // Reads the controller's preview controller and its MediaPlayer by reflection. It returns
        // null while no music preview exists.
        java.util.function.Supplier<android.media.MediaPlayer> music = () -> {
            Object preview = org.robolectric.util.ReflectionHelpers.getField(controller, "previewController");
            return preview == null ? null : org.robolectric.util.ReflectionHelpers.getField(preview, "mediaPlayer");
        };
        play.performClick();
        // Playing the video must also start the music preview.
        assertTrue(waitFor(() -> music.get() != null && music.get().isPlaying()));
        android.media.MediaPlayer first = music.get();
        // pause and play: the music starts again on a new player, the old one is released
        play.performClick();
        play.performClick();
        assertTrue(waitFor(() -> music.get() != first && music.get().isPlaying()));
        // After a pause and a new play, the music runs on a new MediaPlayer, and the first one is
        // in the END state, which a released player reaches.
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // the screen stops and starts again with a new video player; the music follows it
        play.performClick();
        // Playback is paused and the current music player is kept before the screen goes through
        // pause, stop, start and resume.
        android.media.MediaPlayer second = music.get();
        c.pause().stop().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        play.performClick();
        // After the lifecycle round, play must again give a playing music player, different from
        // the one held before.
        assertTrue(waitFor(() -> music.get() != second && music.get().isPlaying()));
    }

    @Test
    public void soundPickerTellsOfTheSoundThatFailedToPlay() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        com.obralix.recorder.app.AppManager.getInstance().getStorage().setShowEditNotice(false);
        File clip = makeClip("VD_12.mp4", 1, 160, 120, false);
        File tone = tone(clip.getParentFile(), "tone.m4a", 1);
        // A file with an .mp3 name but plain text inside, which cannot be played.
        File broken = new File(clip.getParentFile(), "broken.mp3");
        java.nio.file.Files.write(broken.toPath(), "not a sound".getBytes());
        // The index lists the tone first and the broken file second, with dates 2 and 1, so the
        // newest comes first as SoundIndex orders them.
        SoundIndex.sounds = new File[]{tone, broken};
        Robolectric.buildContentProvider(SoundIndex.class).create(android.provider.MediaStore.AUTHORITY);

        EditVideoActivity a = open(clip, 1000).get();
        clickTool(a, 2);
        a.findViewById(R.id.merge_bgm_add_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = fragment(a, com.obralix.recorder.ui.media_picker.MediaPickerFragment.class).getView().findViewById(R.id.rv_media_picker);
        // Both files must be listed before the list is laid out and clicked.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 2));
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        MediaObj[] failed = new MediaObj[1];
        ((MediaAdapter) list.getAdapter()).setSelectListener(new MediaAdapter.MediaSelectListener() {
            @Override public void onItemClick(MediaObj item) { }
            @Override public void onUnsupportedItem(MediaObj item) { failed[0] = item; }
            @Override public void onMediaSourceError(MediaObj item) { failed[0] = item; }
        });
        // Position 1 is broken.mp3. Its play button must lead to one of the failure callbacks
        // naming that file.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_play_sound).performClick();
        assertTrue(waitFor(() -> failed[0] != null));
        assertEquals("broken.mp3", failed[0].getName());
    }

    @Test
    public void musicRangeNeedleFollowsTheFingerAndABarWithoutCursorImageDraws() {
        android.app.Activity act = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        com.obralix.recorder.ui.ui.tool.music.editaudio.BGMRangePickView pick = new com.obralix.recorder.ui.ui.tool.music.editaudio.BGMRangePickView(act);
        // 480 pixels wide and at most 400 tall. The layout then uses the measured height, so the
        // range bar inside gets a real size.
        pick.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        pick.layout(0, 0, 480, pick.getMeasuredHeight());
        com.obralix.recorder.ui.ui.tool.music.editaudio.RangeSeekBar range = pick.findViewById(R.id.range_seek);
        // The bar is drawn once so its cursor x positions are set.
        range.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(range.getWidth(), range.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        // a finger on the track away from every cursor takes the needle along
        int left = range.getLeftCursorX(), right = range.getRightCursorX();
        // The finger starts halfway between the cursors and moves to three quarters of the way.
        // For example, with cursors at 40 and 440 it goes from 240 to 340, and the needle must end
        // at 340, within 1 pixel.
        drag(range, left + (right - left) / 2f, left + 3 * (right - left) / 4f, 0);
        assertEquals(left + 3 * (right - left) / 4, range.getNeedleCursorX(), 1);

        // A range bar made straight from code is laid out at 200x60 and drawn. The test passes if
        // drawing it throws nothing.
        com.obralix.recorder.ui.ui.tool.music.editaudio.RangeSeekBar bare = new com.obralix.recorder.ui.ui.tool.music.editaudio.RangeSeekBar(act);
        bare.layout(0, 0, 200, 60);
        bare.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(200, 60, android.graphics.Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void musicPreviewPlaysTheWholeSoundAndEachPlayTakesAFreshPlayer() throws Exception {
        // A 2 s tone in the cache directory. No editor screen is opened here.
        File tone = tone(app.getCacheDir(), "tone.m4a", 2);
        java.util.List<android.media.MediaPlayer> players = new java.util.ArrayList<>();
        // Every MediaPlayer created from here on is recorded, so the test can count the players
        // and check each one's state.
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        com.obralix.recorder.ui.ui.tool.music.editaudio.BGMRangePickView pick = new com.obralix.recorder.ui.ui.tool.music.editaudio.BGMRangePickView(
                Robolectric.buildActivity(android.app.Activity.class).setup().get());
        // a snippet whose end time is not set plays to the sound's end
        com.obralix.recorder.edit.model.MusicSnippet snippet = new com.obralix.recorder.edit.model.MusicSnippet(1);
        snippet.musicPath = tone.getPath();
        snippet.duration = 2000;
        // The snippet has a path and a 2000 ms duration but no end time, so the preview plays to
        // the sound's end.
        pick.setMusicSnippetInfo(snippet);
        View play = pick.findViewById(R.id.play_btn);
        play.performClick();
        // One play makes exactly one player, and it is playing.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        // played to the end, a new play releases the old player
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        play.performClick();
        assertEquals(2, players.size());
        // The second play makes a second player, and the first reaches END, the released state.
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        // after a playback error, play starts again on a fresh player
        shadowOf(players.get(1)).invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        play.performClick();
        assertEquals(3, players.size());
        assertTrue(players.get(2).isPlaying());
    }

    /** A finger pressed at (fromX, y), held holdMs, moved to (toX, toY) and lifted. */
    static void drag(View v, float fromX, float toX, long holdMs) {
        // The finger moves along the view's vertical middle.
        drag(v, fromX, v.getHeight() / 2f, toX, v.getHeight() / 2f, holdMs);
    }

    static void drag(View v, float fromX, float y, float toX, float toY, long holdMs) {
        // All events share down time 0. The first move stays on the start point at event time
        // holdMs, so a hold is seen before any motion. The real move comes 100 ms later and the
        // lift 100 ms after that. A hold of 0 gives a plain drag, and equal start and end points
        // give a press with no motion.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, fromX, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, holdMs, android.view.MotionEvent.ACTION_MOVE, fromX, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, holdMs + 100, android.view.MotionEvent.ACTION_MOVE, toX, toY, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, holdMs + 200, android.view.MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** Runs a host command (ffmpeg, ffprobe) and returns its output. */
    static String run(String... cmd) throws Exception {
        // stderr is merged into stdout and the exit code is not checked. Callers assert on or
        // parse the returned text.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    /** The device's media store, listing sound files, the first one newest. */
    public static class SoundIndex extends android.content.ContentProvider {
        /**
         * Set by a test before the provider is created, then read on each query.
         */
        static File[] sounds;

        /**
         * Returning true marks the provider as ready for queries.
         */
        @Override public boolean onCreate() { return true; }

        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // The four columns are display name, file path, size and date added.
            android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{
                    android.provider.MediaStore.MediaColumns.DISPLAY_NAME, android.provider.MediaStore.MediaColumns.DATA,
                    android.provider.MediaStore.MediaColumns.SIZE, android.provider.MediaStore.MediaColumns.DATE_ADDED});
            for (int i = 0; i < sounds.length; i++) {
                // date_added counts down from the number of sounds. With two sounds, the first
                // gets 2 and the second 1, so the first is the newest.
                c.addRow(new Object[]{sounds[i].getName(), sounds[i].getPath(), sounds[i].length(), (long) (sounds.length - i)});
            }
            return c;
        }

        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }
}

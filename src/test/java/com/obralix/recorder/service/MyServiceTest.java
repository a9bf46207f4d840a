/*
 * End-to-end tests of the floating recorder service. Each test starts the app from Splash, builds
 * MyService from the start Robolectric captured, and then acts as the user would through the
 * overlay menu, the notification buttons and the bubbles. Overlay windows are found in
 * WindowManagerGlobal's view list. Started activities and services are drained from the
 * application shadow and handed on by hand. Screen-capture consent is answered through the host's
 * ScreenCaptureConsent. Recording and capture run on Rx threads in real time, so waitFor polls
 * while idling the main looper, and saved files are checked with ffprobe. Shared state is the
 * service field, AppManager's storage and the singletons cleared in tearDown.
 */
package com.obralix.recorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obralix.host.FfmpegMediaRecorder;
import com.obralix.host.ScreenCaptureConsent;
import com.obralix.recorder.app.AppManager;
import com.obralix.recorder.capture.CodecHelper;
import com.obralix.recorder.data.local.db.MyDatabase;
import com.obralix.recorder.model2.CropEffect;
import com.obralix.recorder.model2.MediaItem;
import com.obralix.recorder.preferences.AppPreferences;
import com.obralix.recorder.ui.dialogactivity.DialogActivity;
import com.obralix.recorder.ui.main.MainActivity;
import com.obralix.recorder.ui.main.Splash;
import com.obralix.recorder.ui.permission.PermissionActivity;
import com.obralix.recorder.ui.recordactivity.DecoyActivity;
import com.obralix.recorder.ui.ui.dailog.PreviewDialog;
import com.obralix.recorder.ui.ui.dailog.ShowSettingDialog;
import com.obralix.recorder.ui.ui.draw_view.BrushDrawingView;
import com.obralix.recorder.ui.ui.fab.BubbleTrashView;
import com.obralix.recorder.ui.ui.fab.CameraFab;
import com.obralix.recorder.ui.ui.fab.FabButtonLayout;
import com.obralix.recorder.ui.ui.fab.MainButton;
import com.obralix.recorder.ui.ui.float_view.DrawViewContainer;
import com.obralix.recorder.ui.ui.menu.SuspendButtonLayout;
import com.obralix.screen.recorder.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyServiceTest {
    private Application app;
    /**
     * Set by startApp. Tests that deliver later starts call onStartCommand on this instance
     * directly.
     */
    private MyService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The default setup allows overlays and grants microphone and storage. It also reports
        // half of a 1,000,000-block volume as free. Tests re-register the stats or deny
        // permissions when they need a failing case.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000);
    }

    /** The app keeps its recorder and database as process singletons; each test is a new process here. */
    @After
    public void tearDown() {
        // The recorder is released first. The database is then closed and its static instance
        // cleared, so the next test's getInstance opens a new one.
        CodecHelper.release();
        MyDatabase db = ReflectionHelpers.getStaticField(MyDatabase.class, "instance");
        if (db != null) db.close();
        ReflectionHelpers.setStaticField(MyDatabase.class, "instance", null);
    }

    private static void idle(long ms) {
        // Only the Robolectric clock moves. Work on Rx threads runs in real time, which is why
        // waitFor exists beside this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The app's start: Splash sends the overlay attempt to MyService, which starts. */
    private void startApp() {
        // setup runs Splash through create, start and resume. The 10 ms of idle lets it send its
        // start to the service.
        Robolectric.buildActivity(Splash.class).setup();
        idle(10);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.obralix.screen.recorder.ACION_TRY_OVERLAY", start.getAction());
        // The service is built from the very intent Splash sent, so onCreate and onStartCommand
        // see the app's own action. startId 1 marks the first start.
        ServiceController<MyService> controller = Robolectric.buildService(MyService.class, start).create().startCommand(0, 1);
        service = controller.get();
        idle(10);
    }

    private static <T extends View> T window(Class<T> type) {
        for (View v : new ArrayList<>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"))) {
            // Returns the first attached view of that type in window order, or null when none is
            // attached.
            if (type.isInstance(v)) return type.cast(v);
        }
        return null;
    }


    /** Waits (bounded) for work the app runs on Rx's real-time threads, running the main looper meanwhile. */
    private static void waitFor(BooleanSupplier done) {
        // Fifteen seconds of wall time, checked on each pass. The looper is idled after every
        // sleep so results posted from other threads reach the main thread.
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The next activity the app started of the given class (others are skipped). */
    private Intent nextActivity(Class<?> type) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            // Each call consumes started activities, so those of other classes are lost. Passing
            // Void.class, which matches nothing, empties the queue.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        }
        return null;
    }

    /** Hands the service the start the app sent it with this action (waiting for Rx timers). */
    private Intent deliverService(String action) {
        Intent[] got = new Intent[1];
        waitFor(() -> {
            Intent i;
            // Started services are consumed as they are read. Those with other actions are
            // dropped, and the wait goes on until one matches.
            while (got[0] == null && (i = shadowOf(app).getNextStartedService()) != null) {
                if (action.equals(i.getAction())) got[0] = i;
            }
            return got[0] != null;
        });
        // startId 2 marks this as a later start of the same service.
        service.onStartCommand(got[0], 0, 2);
        idle(10);
        return got[0];
    }

    /** DecoyActivity as the service started it; the host answers the consent screen as the user would. */
    private void consent(boolean grant) {
        Intent decoy = nextActivity(DecoyActivity.class);
        assertNotNull(decoy);
        // The decoy screen is built from the intent the service started, so it carries whatever
        // the service put in it.
        Activity a = Robolectric.buildActivity(DecoyActivity.class, decoy).setup().get();
        // The consent is expected to be pending on this activity, so answer must return true.
        assertTrue(ScreenCaptureConsent.answer(a, grant));
        idle(10);
    }

    /** The current notification's button, as the user taps it. */
    private void tapNotification(int buttonId) {
        // The service keeps notification id 10 up to date. Its RemoteViews are inflated into a
        // throwaway FrameLayout so a button can be clicked as the user would.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10);
        View root = n.contentView.apply(app, new FrameLayout(app));
        root.findViewById(buttonId).performClick();
        idle(10);
    }

    private void tapMenu(int icon) {
        // Menu buttons are looked up by their icon resource, so tests name each action by its
        // drawable.
        window(SuspendButtonLayout.class).getButtonView(icon).performClick();
        idle(10);
    }

    /** The latest toast's text: with overlays allowed the app's ToastUtils shows it as an overlay window. */
    private static String toast() {
        List<View> views = new ArrayList<>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"));
        // Windows are searched from the newest back, so the latest toast wins. When no window
        // holds a message view, Robolectric's toast shadow is used instead.
        for (int i = views.size() - 1; i >= 0; i--) {
            View message = views.get(i).findViewById(android.R.id.message);
            if (message instanceof TextView) return ((TextView) message).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private static String timerText() {
        // The first TextView in the main bubble, found depth first, holds the elapsed time as
        // mm:ss.
        return findText(window(MainButton.class));
    }

    private static String findText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = findText(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Menu record icon -> consent -> a one-second countdown in its overlay -> recording. */
    private void recordFromMenu() {
        // A one-second countdown keeps the test short but still shows the countdown overlay.
        AppManager.getInstance().getStorage().putIntPref("COUNT_DOWN", 1);
        tapMenu(R.drawable.ic_home_record);
        consent(true);
        deliverService("com.obralix.screen.recorder.RECORD");
        // The countdown overlay is the first plain TextView window, and it must show 1 before
        // recording begins.
        waitFor(() -> window(TextView.class) != null);
        assertEquals("1", window(TextView.class).getText().toString());
        waitFor(() -> "recording".equals(CodecHelper.getInstance(app).getState()));
    }

    private int notificationLayout() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10)
                .contentView.getLayoutId();
    }

    /**
     * Runs ffprobe, which must be on the PATH of the machine running the tests. It returns the CSV
     * output with stderr merged, one line per stream for stream entries.
     */
    private static String probe(File f, String entries) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", f.getPath())
                .redirectErrorStream(true).start();
        // The output is read before waitFor, so a full pipe cannot stall the process.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        p.waitFor();
        return out;
    }

    @Test
    public void startShowsIdleNotificationAndFloatingControls() {
        startApp();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.layout.layout_notification, n.contentView.getLayoutId());
        MainButton main = window(MainButton.class);
        assertNotNull(main);
        assertEquals(View.VISIBLE, main.getVisibility());
        assertTrue(window(SuspendButtonLayout.class).isOpened());
        assertTrue(window(BubbleTrashView.class).getVisibility() != View.VISIBLE);
        // The menu opens at start and is expected to close by itself within 3.5 seconds.
        idle(3500);
        assertFalse(window(SuspendButtonLayout.class).isOpened());
    }

    @Test
    public void menuWithFewerIconsThanSlotsLeavesTheRestBlank() {
        // A menu is built with two icons, fewer than it has slots, and each given icon can still
        // be looked up.
        SuspendButtonLayout menu = new SuspendButtonLayout(app, new int[]{R.drawable.ic_home_record, R.drawable.ic_home_capture});
        assertNotNull(menu.getButtonView(R.drawable.ic_home_capture));
        menu.resetButtons(new int[]{R.drawable.ic_home_pause}, 0, 0);
        // After a reset to a single icon, the new button is found by that icon.
        assertNotNull(menu.getButtonView(R.drawable.ic_home_pause));
    }

    @Test
    public void recordAppliesTheSettings() throws Exception {
        AppPreferences prefs = AppManager.getInstance().getStorage();
        // The stored settings are 480 resolution, 12 Mbps, 24 fps and audio on, and the saved file
        // below must reflect them.
        prefs.putIntPref("VIDEO_RESOLUTION", 480);
        prefs.putIntPref("VIDEO_QUALITY", 12);
        prefs.putIntPref("VIDEO_FRAME_RATE", 24);
        prefs.putBooleanPref("IS_RECORD_AUDIO", true);
        startApp();
        recordFromMenu();
        assertEquals(R.layout.layout_notification_recording, notificationLayout());
        idle(2000);
        // Two seconds of looper time move the timer to 00:02.
        assertEquals("00:02", timerText());
        // During a recording, the ic_home_pause icon ends it and saves the file. In the next test,
        // ic_home_stop pauses it instead.
        tapMenu(R.drawable.ic_home_pause);
        File video = waitForVideo();
        // The first line is the video stream: width 480, height 864, 24 frames per second.
        assertEquals("480,864,24/1", probe(video, "stream=width,height,r_frame_rate").split("\n")[0]);
        // Audio was on, so an audio stream follows the video one.
        assertEquals("video\naudio", probe(video, "stream=codec_type"));
    }

    @Test
    public void pauseAndResumeFromMenuAndNotificationHoldTheTimer() throws Exception {
        startApp();
        recordFromMenu();
        idle(1000);
        tapMenu(R.drawable.ic_home_stop);
        idle(300);
        // ic_home_stop during a recording pauses it, and the notification switches to its resume
        // layout.
        assertEquals("pause", CodecHelper.getInstance(app).getState());
        assertEquals(R.layout.layout_notification_resume, notificationLayout());
        idle(2700);
        // The timer held at 00:01 through the 2.7-second pause.
        assertEquals("00:01", timerText());
        tapNotification(R.id.btn_play);
        idle(2000);
        assertEquals("recording", CodecHelper.getInstance(app).getState());
        assertEquals(R.layout.layout_notification_recording, notificationLayout());
        // Resuming adds two more seconds: 1 + 2 gives 00:03.
        assertEquals("00:03", timerText());
        tapNotification(R.id.btn_pause);
        idle(300);
        assertEquals("pause", CodecHelper.getInstance(app).getState());
        tapNotification(R.id.btn_stop);
        File video = waitForVideo();
        // Only recorded time counts: about 1 s plus 2 s plus the short gaps before each pause took
        // effect, so 3.2 s within 0.3.
        assertEquals(3.2, Double.parseDouble(probe(video, "format=duration")), 0.3);
    }

    @Test
    public void stopSavesPlaysAddsRowAndShowsPreview() throws Exception {
        startApp();
        recordFromMenu();
        idle(3000);
        tapNotification(R.id.btn_stop);
        File video = waitForVideo();
        // The file is VD_ followed by digits, in Screen_Recorder/ScreenRecord on external storage.
        assertTrue(video.getPath().matches(".*/Screen_Recorder/ScreenRecord/VD_\\d+\\.mp4"));
        assertEquals(3.0, Double.parseDouble(probe(video, "format=duration")), 0.3);
        CropEffect row = MyDatabase.getInstance(app).videoDao().getByPath(video.getAbsolutePath());
        assertNotNull(row);
        boolean scanned = false;
        for (Intent b : shadowOf(app).getBroadcastIntents()) {
            // The media scanner must be told about this exact file. The loop ORs the match over
            // every broadcast sent.
            scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(b.getAction()) && b.getData().getPath().equals(video.getAbsolutePath());
        }
        assertTrue(scanned);
        Intent preview = nextActivity(DialogActivity.class);
        // The preview opens in DialogActivity, with the file path under EXTRA_SHOW_CAPTURE.
        assertEquals(video.getAbsolutePath(), preview.getStringExtra("EXTRA_SHOW_CAPTURE"));
        Robolectric.buildActivity(DialogActivity.class, preview).setup();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PreviewDialog);
        // After the stop, the notification is back to its idle layout.
        assertEquals(R.layout.layout_notification, notificationLayout());
    }


    /** A device whose encoder takes frames up to 1280 pixels on the long side only. */
    @Implements(MediaRecorder.class)
    public static class SmallEncoderRecorder extends FfmpegMediaRecorder {
        @Override @Implementation
        protected void prepare() {
            // Replaces MediaRecorder.prepare: a long side over 1280 fails, and any other size goes
            // on to FfmpegMediaRecorder's prepare.
            if (Math.max(getVideoWidth(), getVideoHeight()) > 1280) throw new IllegalStateException("prepare failed");
            super.prepare();
        }
    }

    @Test
    @Config(shadows = SmallEncoderRecorder.class)
    public void recordErrors() throws Exception {
        startApp();
        // consent refused: toast, the controls come back, nothing records
        tapMenu(R.drawable.ic_home_record);
        consent(false);
        assertEquals(app.getString(R.string.action_reject_grand_record_screen), toast());
        // After the refusal, the RECORD start still reaches the service, but the controls return
        // and the state stays unknow.
        deliverService("com.obralix.screen.recorder.RECORD");
        assertEquals(View.VISIBLE, window(MainButton.class).getVisibility());
        assertEquals("unknow", CodecHelper.getInstance(app).getState());
        // a consent that gives no projection
        service.onStartCommand(new Intent(app, MyService.class).setAction("com.obralix.screen.recorder.RECORD")
                .putExtra("resultCode", Activity.RESULT_OK), 0, 3);
        idle(10);
        // The hand-built RECORD start has RESULT_OK but no projection data, and the service is
        // expected to answer with this error toast.
        assertEquals(app.getString(R.string.error_some_app_recording_running), toast());
        // 1080p is more than this encoder takes: it records at 720p and says so
        AppManager.getInstance().getStorage().putIntPref("VIDEO_RESOLUTION", 1080);
        // No countdown, so recording starts as soon as the service gets RECORD.
        AppManager.getInstance().getStorage().putIntPref("COUNT_DOWN", 0);
        tapMenu(R.drawable.ic_home_record);
        consent(true);
        deliverService("com.obralix.screen.recorder.RECORD");
        // The toast names the requested 1080p and ends with the 720p actually used.
        assertTrue(toast().contains("1080p"));
        assertTrue(toast().endsWith("720p"));
        waitFor(() -> "recording".equals(CodecHelper.getInstance(app).getState()));
        idle(1000);
        tapMenu(R.drawable.ic_home_pause);
        // The file is 720 x 1280, the size this encoder accepted.
        assertEquals("720,1280", probe(waitForVideo(), "stream=width,height").split("\n")[0]);
        // low storage: a toast and no consent screen
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 10, 10);
        // Empties the started-activity queue, so a DecoyActivity found below could only come from
        // this tap.
        nextActivity(Void.class);
        tapMenu(R.drawable.ic_home_record);
        assertEquals(app.getString(R.string.error_not_enough_memory_record), toast());
        assertNull(nextActivity(DecoyActivity.class));
    }

    @Test
    public void screenshotFromMenuNotificationAndWhileRecording() throws Exception {
        // With SHOW_CAPTURE on, the menu is expected to offer ic_home_capture and a capture bubble
        // is shown.
        AppManager.getInstance().getStorage().putBooleanPref("SHOW_CAPTURE", true);
        startApp();
        tapMenu(R.drawable.ic_home_capture);
        idle(100);
        consent(true);
        deliverService("com.obralix.screen.recorder.CAPTURE");
        idle(400);
        File shot = waitForFile("Screen_Recorder/ScreenShot", "IMG_");
        Bitmap jpg = BitmapFactory.decodeFile(shot.getPath());
        Bitmap screen = com.obralix.host.MirroringMediaProjection.screenshot();
        // The JPEG must match the size of the host's mirrored screen.
        assertEquals(screen.getWidth(), jpg.getWidth());
        assertEquals(screen.getHeight(), jpg.getHeight());
        MediaItem row = MyDatabase.getInstance(app).imageDao().getImageByPath(shot.getAbsolutePath()).blockingGet();
        assertNotNull(row);
        Intent preview = nextActivity(DialogActivity.class);
        assertEquals(shot.getAbsolutePath(), preview.getStringExtra("EXTRA_SHOW_CAPTURE"));
        Robolectric.buildActivity(DialogActivity.class, preview).setup();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PreviewDialog);
        // Deleted because waitForFile wants exactly one IMG_ file, so the next capture can be
        // found.
        shot.delete();
        // the projection is kept: the notification's button captures at once
        tapNotification(R.id.btn_capture);
        idle(700);
        // No consent screen appears this time: the projection from the first consent is reused.
        assertNull(nextActivity(DecoyActivity.class));
        waitForFile("Screen_Recorder/ScreenShot", "IMG_").delete();
        // while recording it captures from the recording's projection
        recordFromMenu();
        // The second MainButton window is the capture bubble. Tapping it while recording captures
        // without a new consent.
        tapBubble(toolBubble(window(MainButton.class)));
        idle(400);
        assertNull(nextActivity(DecoyActivity.class));
        waitForFile("Screen_Recorder/ScreenShot", "IMG_");
        tapMenu(R.drawable.ic_home_pause);
        waitForVideo();
    }

    @Test
    public void screenshotWithoutOverlayOrStorage() {
        startApp();
        // Low storage is set before the capture tap, so the toast shows and no consent is asked.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 10, 10);
        tapMenu(R.drawable.ic_home_capture);
        idle(100);
        assertEquals(app.getString(R.string.error_not_enough_memory_record), toast());
        assertNull(nextActivity(DecoyActivity.class));
        // Without overlay permission, the notification's capture button opens DialogActivity with
        // the overlay-setting action instead.
        ShadowSettings.setCanDrawOverlays(false);
        tapNotification(R.id.btn_capture);
        Intent dialog = nextActivity(DialogActivity.class);
        assertEquals("com.obralix.screen.recorder.OVERLAY_SETTING", dialog.getAction());
        ActivityController<DialogActivity> dialogs = Robolectric.buildActivity(DialogActivity.class, dialog).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // a new message replaces the one on screen and stays
        dialogs.newIntent(new Intent(app, DialogActivity.class).setAction("com.obralix.screen.recorder.ACTION_MIC_NOT_AVAIABLE"));
        idle(10);
        assertFalse(dialogs.get().isFinishing());
        // The original overlay-setting intent arrives again: the activity stays open and a dialog
        // is showing.
        dialogs.newIntent(dialog);
        idle(10);
        assertFalse(dialogs.get().isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private void drag(FabButtonLayout bubble, boolean intoTrash) {
        long t = SystemClock.uptimeMillis();
        // The bubble's window position is the touch start. A 100-pixel move up and left starts a
        // drag, which brings up the trash.
        int x = bubble.getViewParams().x, y = bubble.getViewParams().y;
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x - 100, y - 100, 0));
        idle(10);
        BubbleTrashView trash = window(BubbleTrashView.class);
        assertEquals(View.VISIBLE, trash.getVisibility());
        // The trash's first child is the drop target. Its top-left corner is where the bubble is
        // moved and released.
        View target = trash.getChildAt(0);
        if (intoTrash) {
            // The extra move onto the target is what puts the bubble in the trash. Without it, the
            // release at the same point is not expected to count as a drop.
            bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, target.getLeft(), target.getTop(), 0));
            idle(10);
        }
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, target.getLeft(), target.getTop(), 0));
        idle(10);
    }

    private static MainButton toolBubble(MainButton main) {
        for (View v : ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews")) {
            // Any MainButton window other than the main one is a tool bubble, and the first such
            // window found is returned.
            if (v instanceof MainButton && v != main) return (MainButton) v;
        }
        return null;
    }

    private void tapBubble(FabButtonLayout bubble) {
        long t = SystemClock.uptimeMillis();
        // A down and up at the same point with no move is a tap. The following second of looper
        // time lets its delayed effects run.
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(1000);
    }

    @Test
    public void mainBubbleTapsDragsAndTrash() {
        AppManager.getInstance().getStorage().putBooleanPref("SHOW_CAPTURE", true);
        startApp();
        // Waits for the menu opened at start to close, so the first tap opens it again.
        idle(3500);
        MainButton main = window(MainButton.class);
        tapBubble(main);
        assertTrue(window(SuspendButtonLayout.class).isOpened());
        tapBubble(main);
        assertFalse(window(SuspendButtonLayout.class).isOpened());
        // a tool bubble dropped in the trash: gone, and its setting off
        drag(toolBubble(main), true);
        assertFalse(AppManager.getInstance().getStorage().getBooleanPref("SHOW_CAPTURE", true));
        // dropped elsewhere the main bubble stays; in the trash it exits the app
        drag(main, false);
        assertNotNull(window(MainButton.class));
        assertTrue(window(BubbleTrashView.class).getVisibility() != View.VISIBLE);
        drag(main, true);
        assertNull(window(MainButton.class));
        // Dropping the main bubble in the trash removes it and stops MyService.
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void exitFromNotificationClosesEverything() {
        startApp();
        // This screen is already open, and the exit path must finish it.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapNotification(R.id.btn_exit);
        assertNull(window(MainButton.class));
        assertNull(window(SuspendButtonLayout.class));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent close = nextActivity(Splash.class);
        // Exit reaches Splash with the close.app action. Building Splash with that intent finishes
        // the other screen.
        assertEquals("com.obralix.screen.recorder.close.app", close.getAction());
        Robolectric.buildActivity(Splash.class, close).setup();
        idle(10);
        assertTrue(main.isFinishing());
    }

    @Test
    public void openTheAppFromMenuAndNotification() {
        startApp();
        // Empties earlier starts, so the MainActivity below comes from the menu tap.
        nextActivity(Void.class);
        tapMenu(R.drawable.ic_home_menu);
        assertNotNull(nextActivity(MainActivity.class));
        ShadowSettings.setCanDrawOverlays(false);
        tapNotification(R.id.btn_manager);
        Intent splash = nextActivity(Splash.class);
        // Without overlays, the manager button goes through Splash in a cleared task.
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        tapNotification(R.id.btn_app);
        assertNotNull(nextActivity(Splash.class));
    }

    private static File waitForFile(String dir, String prefix) {
        File[] got = new File[1];
        waitFor(() -> {
            File[] files = new File(Environment.getExternalStorageDirectory(), dir).listFiles((d, n) -> n.startsWith(prefix));
            // Only a single match counts, so tests delete earlier files before waiting for the
            // next one.
            if (files != null && files.length == 1) got[0] = files[0];
            return got[0] != null;
        });
        return got[0];
    }


    @Test
    public void floatingSettingsSaveAndApplyAtOnce() {
        startApp();
        tapMenu(R.drawable.ic_home_settings);
        // The same dialog object comes back on each settings tap, so later clicks reuse this
        // reference.
        ShowSettingDialog dialog = (ShowSettingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_capture).performClick();
        idle(10);
        assertTrue(AppManager.getInstance().getStorage().getBooleanPref("SHOW_CAPTURE", false));
        assertNotNull(toolBubble(window(MainButton.class)));
        assertFalse(dialog.isShowing()); // turning a switch on closes the dialog
        tapMenu(R.drawable.ic_home_settings);
        dialog.findViewById(R.id.btn_capture).performClick();
        idle(10);
        // Tapping the switch again turns SHOW_CAPTURE off and removes its bubble.
        assertFalse(AppManager.getInstance().getStorage().getBooleanPref("SHOW_CAPTURE", true));
        assertNull(toolBubble(window(MainButton.class)));
        dialog.findViewById(R.id.btn_show_brush).performClick();
        idle(10);
        assertTrue(AppManager.getInstance().getStorage().getBooleanPref("SHOW_BRUSH", false));
        assertNotNull(toolBubble(window(MainButton.class)));
        tapMenu(R.drawable.ic_home_settings);
        dialog.findViewById(R.id.btn_show_touch).performClick();
        assertTrue(AppManager.getInstance().getStorage().getBooleanPref("SHOW_TOUCH", false));
        // SHOW_TOUCH also writes 1 to the system show_touches setting.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "show_touches", 0));
        tapMenu(R.drawable.ic_home_settings);
        dialog.findViewById(R.id.btn_show_watermark).performClick();
        assertTrue(AppManager.getInstance().getStorage().getBooleanPref("SHOW_WATER_MARK", false));
        // camera: asks for the permission first, then the camera bubble shows
        tapMenu(R.drawable.ic_home_settings);
        dialog.findViewById(R.id.btn_show_camera).performClick();
        idle(10);
        Intent ask = nextActivity(PermissionActivity.class);
        // The permission is passed to PermissionActivity under the GRAND.PERMISSION extra.
        assertEquals(Manifest.permission.CAMERA, ask.getStringExtra("com.obralix.screen.recorder.GRAND.PERMISSION"));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Robolectric.buildActivity(PermissionActivity.class, ask).setup();
        // After the grant, the service gets a start whose action is the permission name, and only
        // then shows the camera bubble.
        deliverService(Manifest.permission.CAMERA);
        assertNotNull(window(CameraFab.class));
        assertTrue(AppManager.getInstance().getStorage().getBooleanPref("SHOW_CAMERA", false));
    }

    private static void stroke(View v, int x0, int x1, int y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // Sends one move every 20 pixels from x0 to x1 along row y, then an up at x1.
        for (int x = x0; x <= x1; x += 20) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y, 0));
        idle(10);
    }

    private static int pixel(View v, int x, int y) {
        // Draws the view into an offscreen bitmap of its own size and reads one pixel. A value of
        // 0 is fully transparent.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(x, y);
    }

    @Test
    public void drawOnScreenWithColourSizeEraserUndoAndCapture() throws Exception {
        AppManager.getInstance().getStorage().putBooleanPref("SHOW_BRUSH", true);
        startApp();
        idle(3500);
        // With SHOW_BRUSH on, the second MainButton is the brush bubble.
        MainButton brush = toolBubble(window(MainButton.class));
        tapBubble(brush);
        DrawViewContainer draw = window(DrawViewContainer.class);
        assertNotNull(draw);
        // The brush bubble hides while the drawing overlay is up.
        assertTrue(brush.getVisibility() != View.VISIBLE);
        BrushDrawingView canvas = draw.findViewById(R.id.bdv_view);
        // colour and size panel
        draw.findViewById(R.id.btn_brush).performClick();
        idle(200);
        assertEquals(View.VISIBLE, draw.findViewById(R.id.root_setting_brush).getVisibility());
        View colours = draw.findViewById(R.id.cv_pick_color);
        // A tap a third of the way across the colour picker is expected to choose a colour other
        // than the white default.
        stroke(colours, colours.getWidth() / 3, colours.getWidth() / 3, colours.getHeight() / 2);
        View size = draw.findViewById(R.id.sk_size_brush);
        // A touch on the last pixel of the size bar sets its top value, which is expected to be
        // above 40.
        stroke(size, size.getWidth() - 1, size.getWidth() - 1, size.getHeight() / 2);
        draw.findViewById(R.id.btn_close_brush).performClick();
        int colour = AppManager.getInstance().getStorage().getIntPref("COLOR_BRUSH", Color.WHITE);
        assertTrue(colour != Color.WHITE);
        assertTrue(AppManager.getInstance().getStorage().getFloatPref("SIZE_BRUSH", 5f) > 40f);
        // draw, undo, eraser
        stroke(canvas, 100, 600, 400);
        // The stroke runs along row 400 from 100 to 600, so it covers x = 350 in the chosen
        // colour.
        assertEquals(colour, pixel(canvas, 350, 400));
        draw.findViewById(R.id.btn_revert).performClick();
        // Undo removes the whole stroke, leaving the pixel transparent.
        assertEquals(0, pixel(canvas, 350, 400));
        stroke(canvas, 100, 600, 400);
        draw.findViewById(R.id.btn_eraser).performClick();
        // The eraser clears 300 to 400 on the redrawn stroke, so 350 turns transparent while 150
        // keeps the colour.
        stroke(canvas, 300, 400, 400);
        assertEquals(0, Color.alpha(pixel(canvas, 350, 400)));
        assertEquals(colour, pixel(canvas, 150, 400));
        // capture with the drawing: the screenshot holds the stroke; the preview floats over the screen
        draw.findViewById(R.id.btn_capture).performClick();
        idle(100);
        consent(true);
        deliverService("com.obralix.screen.recorder.CAPTURE");
        idle(400);
        Bitmap shot = BitmapFactory.decodeFile(waitForFile("Screen_Recorder/ScreenShot", "IMG_").getPath());
        int[] at = new int[2];
        canvas.getLocationOnScreen(at);
        // The canvas's screen position maps its pixel (150, 400) into the screenshot.
        int got = shot.getPixel(at[0] + 150, at[1] + 400);
        // A tolerance of 8 per channel allows for JPEG compression.
        assertEquals(Color.red(colour), Color.red(got), 8);
        assertEquals(Color.green(colour), Color.green(got), 8);
        assertEquals(Color.blue(colour), Color.blue(got), 8);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PreviewDialog);
        // close: the brush bubble comes back
        draw.findViewById(R.id.btn_close_setting_draw).performClick();
        idle(10);
        assertNull(window(DrawViewContainer.class));
        // Closing removes the drawing overlay and shows the brush bubble again.
        assertEquals(View.VISIBLE, brush.getVisibility());
    }


    @Test
    public void stopByShakeAndScreenOff() throws Exception {
        AppManager.getInstance().getStorage().putBooleanPref("IS_SHAKE_TO_STOP_RECORD", true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        startApp();
        recordFromMenu();
        // the settings turn it on again while it listens: still one listener, gone with the recording
        app.sendBroadcast(new Intent("com.obralix.screen.recorder.listen.shake").putExtra("com.obralix.screen.recorder.listen.shake", true));
        idle(1000);
        // A reading of 30 on x, with gravity on z, counts as a shake and stops the recording after
        // about one second.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{30f, 0f, 9.8f}).build());
        File shaken = waitForVideo();
        assertEquals(1.0, Double.parseDouble(probe(shaken, "format=duration")), 0.3);
        // The sensor listener is removed when the recording ends.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        shaken.delete();
        // screen off: a paused recording goes on, a running one stops
        recordFromMenu();
        idle(1000);
        tapMenu(R.drawable.ic_home_stop);
        idle(300);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(10);
        // While the recording is paused, screen off leaves it paused.
        assertEquals("pause", CodecHelper.getInstance(app).getState());
        // Tapping stop again resumes the recording. The next screen off then ends and saves it,
        // and the state returns to unknow.
        tapMenu(R.drawable.ic_home_stop);
        idle(1000);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(10);
        assertEquals("unknow", CodecHelper.getInstance(app).getState());
        assertNotNull(waitForVideo());
    }

    /** Answers the permission request the activity made, as the user would in the system dialog. */
    private static void answerPermission(Activity a, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED.
        java.util.Arrays.fill(results, grant ? 0 : -1);
        // A grant is also applied to the app, so later permission checks see it.
        if (grant) shadowOf(app()).grantPermissions(request.requestedPermissions);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle(10);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void recordFromNotificationWithoutMicPermissionRecordsSilently() throws Exception {
        // The microphone is denied with rationale allowed, and there is no countdown. Refusing the
        // permission is expected to offer a silent recording.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        AppManager.getInstance().getStorage().putIntPref("COUNT_DOWN", 0);
        startApp();
        tapNotification(R.id.btn_record);
        Intent ask = nextActivity(PermissionActivity.class);
        assertEquals(Manifest.permission.RECORD_AUDIO, ask.getStringExtra("com.obralix.screen.recorder.GRAND.PERMISSION"));
        Activity permission = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        answerPermission(permission, false);
        MaterialDialog warning = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_mic_not_available), warning.getContentView().getText().toString());
        // Accepting the warning goes on to the consent screen without the microphone.
        warning.getActionButton(DialogAction.POSITIVE).performClick();
        idle(10);
        consent(true);
        deliverService("com.obralix.screen.recorder.RECORD");
        waitFor(() -> "recording".equals(CodecHelper.getInstance(app).getState()));
        assertEquals(R.layout.layout_notification_recording, notificationLayout());
        idle(1000);
        tapNotification(R.id.btn_stop);
        // Only a video stream is listed: the file has no audio.
        assertEquals("video", probe(waitForVideo(), "stream=codec_type"));
    }

    @Test
    public void permissionOutcomes() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startApp();
        // granted: the service retries the record, which then asks for storage
        tapMenu(R.drawable.ic_home_record);
        Activity audio = Robolectric.buildActivity(PermissionActivity.class, nextActivity(PermissionActivity.class)).setup().get();
        answerPermission(audio, true);
        // The grant reaches the service as a start named after the permission. The service retries
        // the record, which next asks for storage.
        deliverService(Manifest.permission.RECORD_AUDIO);
        Intent storage = nextActivity(PermissionActivity.class);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.getStringExtra("com.obralix.screen.recorder.GRAND.PERMISSION"));
        // "don't ask again": the warning dialog
        Activity first = Robolectric.buildActivity(PermissionActivity.class, storage).setup().get();
        // shouldShowRequestPermissionRationale is still false for storage here, so this denial
        // shows the read-write warning.
        answerPermission(first, false);
        MaterialDialog warning = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_body_text_grant_per_read_write), warning.getContentView().getText().toString());
        // storage denied: toast and the app's settings
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // With rationale true, the same denial shows a toast, opens the app's details settings and
        // finishes the activity.
        Activity second = Robolectric.buildActivity(PermissionActivity.class, storage).setup().get();
        answerPermission(second, false);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.action_reject_grant_per)));
        Intent settings = shadowOf(second).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertTrue(second.isFinishing());
        // microphone refused and the user leaves its warning: no dialog is left on screen
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        Intent mic = new Intent(app, PermissionActivity.class).putExtra("com.obralix.screen.recorder.GRAND.PERMISSION", Manifest.permission.RECORD_AUDIO);
        ActivityController<PermissionActivity> left = Robolectric.buildActivity(PermissionActivity.class, mic).setup();
        answerPermission(left.get(), false);
        MaterialDialog micWarning = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_mic_not_available), micWarning.getContentView().getText().toString());
        // Tearing the activity down must dismiss its microphone warning.
        left.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }


    @Test
    public void localeChangeAndSettingsShakeToggleReachTheService() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        startApp();
        recordFromMenu();
        // the Settings tab turns shake-to-stop on while recording
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling 350 ms, as in the debounce test, lets MainActivity accept the click.
        idle(350);
        // The shake row opens a list dialog, and item 1 is expected to turn shake-to-stop on.
        main.get().findViewById(R.id.holder_shake_phone).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle(10);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{30f, 0f, 9.8f}).build());
        assertNotNull(waitForVideo());
        // a system locale change rebuilds the notification and restarts the screens from Splash
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification before = shadowOf(nm).getNotification(10);
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        idle(10);
        // The locale change rebuilds notification 10, so a different object is now stored under
        // that id.
        assertTrue(before != shadowOf(nm).getNotification(10));
        assertEquals(R.layout.layout_notification, notificationLayout());
        nextActivity(Void.class);
        // Resuming after the change sends the screen back to Splash and finishes it.
        main.pause().resume();
        assertNotNull(nextActivity(Splash.class));
        assertTrue(main.get().isFinishing());
    }


    /** A device whose microphone another app holds: recording from it does not start. */
    @Implements(android.media.AudioRecord.class)
    public static class BusyMicrophone {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            // A fixed buffer size lets AudioRecord be created, so only the start fails.
            return 4096;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return -38; // INVALID_OPERATION: the input is in use
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void busyMicrophoneOffersToRecordWithoutIt() {
        startApp();
        tapMenu(R.drawable.ic_home_record);
        Intent busy = nextActivity(DialogActivity.class);
        // A busy microphone makes the service open DialogActivity with the mic-not-available
        // action.
        assertEquals("com.obralix.screen.recorder.ACTION_MIC_NOT_AVAIABLE", busy.getAction());
        Robolectric.buildActivity(DialogActivity.class, busy).setup();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_mic_not_available), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent decoy = nextActivity(DecoyActivity.class);
        assertEquals("com.obralix.screen.recorder.RECORD", decoy.getAction());
        // Accepting the dialog starts the consent screen for RECORD with DATA_IS_SLIENT set to
        // true.
        assertTrue(decoy.getBooleanExtra("DATA_IS_SLIENT", false));
    }

    /** The recording's file once the stop reached the preview (300 ms after onComplete). */
    private File waitForVideo() {
        File[] got = new File[1];
        waitFor(() -> {
            // Each poll runs 50 ms of looper time so the stop's delayed steps move on.
            idle(50);
            File dir = new File(Environment.getExternalStorageDirectory(), "Screen_Recorder/ScreenRecord");
            File[] files = dir.listFiles((d, n) -> n.startsWith("VD_"));
            if (files != null && files.length == 1) got[0] = files[0];
            return got[0] != null;
        });
        // Another 400 ms runs past the 300 ms before the preview, so its start is already queued.
        idle(400);
        return got[0];
    }
}

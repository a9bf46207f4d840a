/*
 * Robolectric tests of the main screen's start-up, storage permission, tabs, and exit and rate
 * prompts, plus public static helpers that other screen tests import. openMain and openMainGranted
 * build the activity, and runService makes the service's binder answer bind requests. waitFor
 * alternates real sleeps with looper idling so that background work can finish, and toastText and
 * latestAlert read what was shown last. Callers such as ImageShowActivityTest register the service
 * and grant storage before they open the screen.
 */
package com.obralix.recorder.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.obralix.lib.RateDialogActivity;
import com.obralix.lib.ViewIds;
import com.obralix.recorder.app.AppManager;
import com.obralix.recorder.capture.MediaFiles;
import com.obralix.recorder.service.MyService;
import com.obralix.screen.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends MainScreenSetup {

    /** Opens the main screen with the intent MyService.startMainScreen sends from the notification's app button. */
    public static ActivityController<MainActivity> openMain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // setup() takes the activity through create, start and resume, so it is showing when
        // returned.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // the ad stand-in answers "no ad" on the next loop turn
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return controller;
    }

    /** MyService runs (the notification comes from it); screens that bind to it get its binder. */
    public static MyService runService() {
        Application app = RuntimeEnvironment.getApplication();
        // Only create() runs, so the service gets no start command; its binder is what the shadow
        // application hands to any bindService for MyService's component.
        MyService service = Robolectric.buildService(MyService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class),
                service.onBind(new Intent(app, MyService.class)));
        return service;
    }

    /** Storage granted and the main screen open, as after the first start. */
    public static ActivityController<MainActivity> openMainGranted() {
        // The grants are recorded on the shadow application before the activity is built, so they
        // are in place when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        return openMain();
    }

    /** Idles the main looper (and waits for background work) until the condition holds, 15 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, so real sleeping lets background threads progress while
        // looper idling delivers their results; a condition that is already true returns at once.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // Fails with "timed out" once 15000 ms have passed, for example when a row count never
            // reaches the expected value.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption becomes a test failure rather than a silent early return.
                throw new AssertionError(e);
            }
            // Moves the looper clock 20 ms on each pass, so that delayed posts on the main thread
            // also come due while polling.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Makes a 1 s 160x120 clip with Debian's ffmpeg in the recording folder. */
    public static File clip(String name) throws Exception {
        File file = new File(MediaFiles.getRecordingDir(), name);
        // The testsrc pattern at 10 frames per second for 1 s gives about 10 frames; -y overwrites
        // a file of the same name.
        Process process = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi",
                "-i", "testsrc=size=160x120:rate=10", "-t", "1", "-pix_fmt", "yuv420p", file.getAbsolutePath())
                .redirectErrorStream(true).start();
        // Error output is merged into standard output, and a non-zero exit code fails the test
        // before the file is used.
        assertEquals(0, process.waitFor());
        return file;
    }

    /** The text of the latest toast: with overlays allowed, ToastUtils shows it as an overlay window. */
    public static String toastText() {
        // The window manager shadow lists each view added as a window; toasts shown as overlays
        // are found here.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
        // Walks from the most recently added window down, so the newest toast wins; returns null
        // when no window's class name contains ToastUtils.
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (windows.get(i).getClass().getName().contains("ToastUtils")) {
                return firstText(windows.get(i));
            }
        }
        return null;
    }

    private static String firstText(View view) {
        // Searches depth-first in child order and returns the first TextView met, or null when the
        // tree has none.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((ViewGroup) view).getChildAt(i));
                if (text != null) return text;
            }
        }
        return null;
    }

    public static AlertDialog latestAlert() {
        // The cast throws ClassCastException when the latest dialog is not an appcompat
        // AlertDialog, so the denied-storage test reads ShadowDialog directly.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void coverThenPermissionThenTabs() {
        MainActivity activity = openMain().get();
        // the ad stand-in answers "no ad" at once: the cover is gone and storage is asked for
        assertEquals(View.GONE, activity.findViewById(R.id.fr_splash).getVisibility());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the first requested permission is checked; the request may list more.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // No tabs exist before storage is granted.
        assertEquals(0, tabs.getTabCount());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The test calls the callback itself, with the recorded request code and permissions and a
        // granted result.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // After the grant there are three tabs, and the first and last are checked for icons.
        assertEquals(3, tabs.getTabCount());
        assertNotNull(tabs.getTabAt(0).getIcon());
        assertNotNull(tabs.getTabAt(2).getIcon());
        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        // getCurrentTab is zero-based, so selecting the third tab reads back as 2.
        assertEquals(2, activity.getCurrentTab());
    }

    @Test
    public void deniedStorageShowsTheMessage() {
        MainActivity activity = openMain().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // Denial shows a message dialog and leaves the tab layout empty.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message is read from the material dialog's content view, because this is not an
        // appcompat AlertDialog.
        TextView content = dialog.findViewById(com.afollestad.materialdialogs.R.id.md_content);
        assertEquals(activity.getString(R.string.read_storage_permission_are_denied), content.getText().toString());
        assertEquals(0, ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabCount());
    }

    @Test
    public void backExitDialogThenRatePromptThenNeverShowAgain() {
        MainActivity activity = openMainGranted().get();
        // three exits show the exit dialog, cancelled each time
        for (int i = 0; i < 3; i++) {
            activity.onBackPressed();
            AlertDialog dialog = latestAlert();
            assertTrue(dialog.isShowing());
            // Negative cancels the exit; idling lets the dismissal run before isShowing is
            // checked.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
        }
        assertFalse(activity.isFinishing());

        // the fourth is the rate prompt's due count
        activity.onBackPressed();
        // The rate prompt is its own activity, so it is built from the recorded intent to inspect
        // its views.
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(RateDialogActivity.class.getName(), rate.getComponent().getClassName());
        RateDialogActivity rateActivity = Robolectric.buildActivity(RateDialogActivity.class, rate).setup().get();
        assertTrue(rateActivity.findViewById(ViewIds.rating_5_stars) instanceof RatingBar);
        assertNotNull(rateActivity.findViewById(ViewIds.btn_rate));
        assertNotNull(rateActivity.findViewById(ViewIds.btn_cancel));
        // "later" keeps the app open
        rateActivity.findViewById(ViewIds.btn_later).performClick();
        assertTrue(rateActivity.isFinishing());
        // Idles 300 ms so that work posted when the prompt closes has run before checking that the
        // main screen is still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(activity.isFinishing());

        // past the due count the exit dialog comes back; "never show again" and Yes close the app
        activity.onBackPressed();
        AlertDialog dialog = latestAlert();
        ((CheckBox) dialog.findViewById(R.id.cb_never_show_again)).setChecked(true);
        // Ticking the box before Yes stores the setting that isShowExitDialog then reads back as
        // false.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(AppManager.getInstance().getStorage().isShowExitDialog());
        assertTrue(activity.isFinishing());

        // the next start's exit finishes without the dialog
        MainActivity second = openMainGranted().get();
        // The latest dialog is captured so that the identity check below proves that no new dialog
        // appeared.
        Dialog before = ShadowDialog.getLatestDialog();
        second.onBackPressed();
        assertTrue(second.isFinishing());
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rateButtonWithFiveStarsOpensTheStoreAndClosesTheApp() {
        MainActivity activity = openMainGranted().get();
        Application app = RuntimeEnvironment.getApplication();
        // Storing a show count of 1 makes the first back press open the rate prompt, where the
        // previous test needed three cancelled exits first.
        app.getSharedPreferences(RateDialogActivity.PREF_NAME, 0).edit().putInt(RateDialogActivity.KEY_SHOW_COUNT, 1).commit();
        activity.onBackPressed();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        RateDialogActivity rateActivity = Robolectric.buildActivity(RateDialogActivity.class, rate).setup().get();
        ((RatingBar) rateActivity.findViewById(ViewIds.rating_5_stars)).setRating(5);
        Button btnRate = rateActivity.findViewById(ViewIds.btn_rate);
        // Five stars change the button's label to the five-star text before it is clicked.
        assertEquals(rateActivity.getString(R.string.dialog_rate_fivestar3), btnRate.getText().toString());
        btnRate.performClick();
        Intent store = shadowOf(rateActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The link ends in id= followed by the package name, so it points at this app's store
        // listing.
        assertTrue(store.getDataString().endsWith("id=" + app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After rating, the main screen closes too, not just the prompt.
        assertTrue(activity.isFinishing());
    }
}

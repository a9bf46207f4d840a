/*
 * Drives the shared activity behaviour through real screens built by Robolectric. Without overlay
 * permission, a screen is expected to finish and hand over to Splash in a new task. Splash then
 * asks the service for the overlay change. With permission, a started MyService is bound to the
 * app. Visible overlay windows are counted in WindowManagerGlobal's lists to see the floating
 * controls hide while a screen is in front and come back on pause. The last test covers the click
 * debounce, the message and loading dialogs, and a touch outside the focused field hiding the
 * keyboard. Time moves only through the main looper.
 */
package com.obralix.recorder.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obralix.recorder.common.IntentKeys;
import com.obralix.recorder.service.MyService;
import com.obralix.recorder.ui.image_show.ImageShowActivity;
import com.obralix.recorder.ui.main.MainActivity;
import com.obralix.recorder.ui.main.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void withoutOverlayPermissionAScreenGoesBackToSplash() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent splash = shadowOf(app).getNextStartedActivity();
        while (splash.getComponent() == null) splash = shadowOf(app).getNextStartedActivity();
        assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Splash sends its service request after a delay, so 1.5 seconds of looper time are run
        // before the request is read.
        idle(1500);
        assertEquals("com.obralix.screen.recorder.OVERLAY_CHANGE", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void inFrontAScreenBindsMyServiceAndHidesTheFloatingControls() {
        ShadowSettings.setCanDrawOverlays(true);
        Intent show = new Intent("com.obralix.screen.recorder.ACION_CAN_OVERLAY");
        ServiceController<MyService> service = Robolectric.buildService(MyService.class, show).create().startCommand(0, 1);
        // Robolectric does not bind services by itself. Registering the binder from onBind lets
        // the activity's bindService connect to this very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MyService.class), service.get().onBind(show));
        idle(100);
        // The service started with the overlay action is expected to show its floating controls.
        assertTrue(overlaysShown() > 0);

        ActivityController<ImageShowActivity> screen = Robolectric.buildActivity(ImageShowActivity.class,
                new Intent(app, ImageShowActivity.class).putExtra(IntentKeys.IMAGE_SINGLE_INTENT, true)).setup();
        idle(100);
        assertEquals(0, overlaysShown());
        // Pausing the screen, without destroying it, is enough for the controls to come back.
        screen.pause();
        idle(100);
        assertTrue(overlaysShown() > 0);
    }

    @Test
    public void clicksAreDebouncedDialogsShowAndAnOutsideTapHidesTheKeyboard() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Calling isClickAllowed counts as a click. After the true at 350 ms, a call 100 ms later
        // is refused, and one 350 ms after the first is allowed again.
        idle(350);
        assertTrue(main.isClickAllowed());
        idle(100);
        assertFalse(main.isClickAllowed());
        idle(250);
        assertTrue(main.isClickAllowed());

        main.showMessage("Saved");
        MaterialDialog message = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(message.isShowing());
        assertEquals("Saved", ((TextView) message.getContentView()).getText().toString());
        // An empty message is expected to dismiss the dialog from the previous call rather than
        // show a new one.
        main.showMessage("");
        assertFalse(message.isShowing());
        main.showLoading("Loading");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        main.hideLoading();
        assertFalse(loading.isShowing());

        EditText edit = new EditText(main);
        main.addContentView(edit, new android.view.ViewGroup.LayoutParams(200, 100));
        // Running the looper lays out the added field so it can take focus.
        idle(0);
        edit.requestFocus();
        shadowOf(main).setCurrentFocus(edit); // the window's focus, which Robolectric does not track
        InputMethodManager keyboard = main.getSystemService(InputMethodManager.class);
        keyboard.showSoftInput(edit, 0);
        long now = SystemClock.uptimeMillis();
        // The touch at (300, 600) falls outside the 200 x 100 field, so the activity is expected
        // to hide the keyboard.
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 600, 0));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    private int overlaysShown() {
        // mViews and mParams are parallel lists, so index i of each describes the same window. The
        // view list is copied before it is walked.
        List<View> views = new ArrayList<>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"));
        List<WindowManager.LayoutParams> params = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mParams");
        int shown = 0;
        for (int i = 0; i < views.size(); i++) {
            // Only application-overlay windows that are visible count. Hidden controls stay
            // attached and are not counted.
            if (params.get(i).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    && views.get(i).getVisibility() == View.VISIBLE) shown++;
        }
        return shown;
    }

    private static void idle(long millis) {
        // Runs the main-looper tasks that fall due within the given time and advances the
        // Robolectric clock by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}

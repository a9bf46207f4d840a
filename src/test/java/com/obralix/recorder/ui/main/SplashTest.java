/*
 * Drives the Splash prompt for the overlay permission down its two exits. The first test stores
 * the "never show again" choice and sends the user to the system overlay settings. After the
 * grant, it feeds every service start Splash made into a real MyService, then looks for the
 * floating window among the window manager's views. The second test takes the notification route,
 * then checks that a Splash started with the close action also finishes another open Splash.
 */
package com.obralix.recorder.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.obralix.recorder.app.AppManager;
import com.obralix.recorder.service.MyService;
import com.obralix.screen.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void promptGrantsTheOverlayAndTheServiceKeepsItsControls() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        View grant = splash.findViewById(R.id.btn_gran_per);
        // No overlay grant has been set yet in this test, so Splash stays on its prompt.
        assertFalse(splash.isFinishing());

        splash.findViewById(R.id.cb_never_show_again).performClick();
        assertTrue(AppManager.getInstance().getStorage().getBooleanPref("OVERLAY_SETTING"));

        grant.performClick();
        ShadowActivity.IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(842, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        // The grant is set first and the result is RESULT_CANCELED, yet Splash must finish: the
        // outcome follows the overlay check, not the result code. receiveResult matches the
        // earlier request by its intent.
        shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(splash.isFinishing());
        // the system delivers what Splash sent to MyService: the floating controls stay shown
        ServiceController<MyService> service = null;
        Intent intent;
        // Robolectric only records started services. This loop drains them in order, creating
        // MyService once from the first intent and delivering each intent with flags 0 and start
        // id 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(MyService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        ShadowLooper.idleMainLooper();
        // WindowManagerGlobal's private mParams holds the layout params of every added view, so an
        // overlay-type entry means the service put its controls on screen.
        List<WindowManager.LayoutParams> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mParams");
        assertTrue(windows.stream().anyMatch(w -> w.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY));
    }

    @Test
    public void notificationOnlyGoesOnAndCloseAppClosesEveryScreen() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        splash.findViewById(R.id.btn_use_notification).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(splash.isFinishing());
        assertEquals("com.obralix.screen.recorder.ACION_TRY_OVERLAY", shadowOf(app).getNextStartedService().getAction());

        Splash open = Robolectric.buildActivity(Splash.class).setup().get();
        // The second Splash carries the close action; after the main looper runs, both must be
        // finishing.
        Splash close = Robolectric.buildActivity(Splash.class,
                new Intent("com.obralix.screen.recorder.close.app")).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(close.isFinishing());
        assertTrue(open.isFinishing());
    }
}

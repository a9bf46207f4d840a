/*
 * Plays the system and the user while the app starts under Robolectric. It launches the launcher
 * activity, taps grant, and stands in for the overlay settings screen. It delivers service starts
 * to one MyService, then draws its notification and floating overlay windows. It taps the
 * notification's app button, opens MainActivity and grants its permissions, saving a PNG at each
 * step. The service field and startId are shared by every step, because idle delivers pending
 * service starts on each 50 ms tick.
 */
package com.obralix.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.FrameLayout;

import com.google.android.material.tabs.TabLayout;
import com.obralix.recorder.service.MyService;
import com.obralix.recorder.ui.main.MainActivity;
import com.obralix.screen.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start on this host: does the device's and the user's part only (launcher, system overlay
 * screen, service start and binding, the permission dialog) and writes each window shown as a PNG
 * under target/start/. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File out = new File("target/start");
    /**
     * Stays null until the first start intent for MyService arrives, and that one controller is
     * reused for every later intent.
     */
    private ServiceController<MyService> service;
    /**
     * Incremented before each startCommand, so the first delivered start gets id 1.
     */
    private int startId;

    @Test
    public void start() throws Exception {
        out.mkdirs();
        // the launcher opens the manifest's MAIN/LAUNCHER activity (BaseApplication is already created)
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() drives the activity through create, start, resume and making it visible.
        ActivityController<? extends Activity> splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        idle(100);
        png(splash.get().getWindow().getDecorView(), "1-splash-prompt");

        // the user taps "grant" and allows the overlay in the system screen, then comes back
        splash.get().findViewById(R.id.btn_gran_per).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(splash.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        assertEquals(842, settings.requestCode);
        // Overlay permission is granted before the result is delivered, so Splash's result handler
        // sees it as allowed.
        ShadowSettings.setCanDrawOverlays(true);
        // The result arrives as canceled, so the outcome depends only on the canDrawOverlays
        // check.
        shadowOf(splash.get()).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        runStartedServices();
        idle(500);
        assertNotNull("Splash started MyService", service);

        // the notification MyService posted, its RemoteViews applied and drawn
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(10);
        // apply inflates the RemoteViews into a real view tree under a throwaway FrameLayout
        // parent.
        View notification = n.contentView.apply(app, new FrameLayout(app));
        png(notification, "2-notification");

        // the floating bubble windows
        List<View> bubbles = overlayWindows();
        assertTrue("floating bubble shown", !bubbles.isEmpty());
        for (int i = 0; i < bubbles.size(); i++) png(bubbles.get(i), "3-bubble-" + i);

        // the notification's app button: its own PendingIntent (a broadcast the service receives)
        notification.findViewById(R.id.btn_app).performClick();
        idle(100);
        // Throws AssertionError if the click did not lead to MainActivity being started.
        Intent main = nextStarted(MainActivity.class);
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class, main).setup();
        // idle(3000) runs 61 ticks of 50 ms and delivers service starts before each one.
        idle(3000);
        answerPermissions(mainScreen.get());
        idle(500);
        TabLayout tabs = mainScreen.get().findViewById(R.id.tabLayout);
        // The main screen must show exactly three tabs.
        assertEquals(3, tabs.getTabCount());
        png(mainScreen.get().getWindow().getDecorView(), "4-main");
    }

    /** The system's part of startService/bindService: delivers each started intent to the one MyService. */
    private void runStartedServices() {
        Intent intent;
        // Drains the started-service queue; intents for any other service are discarded.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!MyService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (service == null) {
                // Only the first intent creates the service and registers its binder, so later
                // bindService calls receive that binder.
                service = Robolectric.buildService(MyService.class, intent).create();
                shadowOf(app).setComponentNameAndServiceForBindService(
                        new ComponentName(app, MyService.class), service.get().onBind(intent));
            }
            // Every intent, the first included, is delivered with flags 0 and the next id.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** The user allows what the screen asks in the system's permission dialog. */
    private void answerPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Nothing is answered when the activity made no request.
        if (request == null) return;
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // Calls the activity's handler directly with every permission granted, as the system
        // dialog would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private Intent nextStarted(Class<?> cls) {
        Intent intent;
        // Intents for other activities are consumed and lost while searching.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError(cls.getSimpleName() + " not started");
    }

    private List<View> overlayWindows() {
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        // mViews and mParams are private parallel lists, read by reflection and matched by index.
        List<View> views = ReflectionHelpers.getField(global, "mViews");
        List<WindowManager.LayoutParams> params = ReflectionHelpers.getField(global, "mParams");
        List<View> shown = new ArrayList<>();
        for (int i = 0; i < views.size(); i++) {
            // Keeps only visible application overlays, which leaves out ordinary activity windows.
            if (params.get(i).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    && views.get(i).getVisibility() == View.VISIBLE) {
                shown.add(views.get(i));
            }
        }
        return shown;
    }

    private void idle(long millis) {
        // The bound is inclusive, so idle(100) runs 3 ticks, t = 0, 50 and 100, advancing the
        // looper 150 ms.
        for (long t = 0; t <= millis; t += 50) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private void png(View view, String name) throws Exception {
        // A view that was never laid out is measured to the screen width, 720 px at w360dp xhdpi.
        // Its height is whatever its content needs.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            int width = app.getResources().getDisplayMetrics().widthPixels;
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // createBitmap throws if the width or height is still 0 after layout.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The light gray fill shows through the view's transparent areas in the saved image.
        bitmap.eraseColor(Color.LTGRAY);
        view.draw(new Canvas(bitmap));
        // An existing PNG with the same name is overwritten, and try-with-resources closes the
        // stream.
        try (FileOutputStream stream = new FileOutputStream(new File(out, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}

/*
 * Checks the application's start-up wiring and its crash handler. Once the test runs, the
 * application instance, the storage and the utility library's app are expected to be set. Each
 * uncaught exception is expected to end the process with status 1. A SecurityManager turns
 * System.exit into an exception so the loop can go on. The AUTO_RESTART counter in SharedPrefs
 * links the four crashes: it goes 1, 2, 3 while restarts of Splash are scheduled, and the fourth
 * crash resets it to 0 with no alarm.
 */
package com.obralix.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import com.blankj.utilcode.util.Utils;
import com.obralix.recorder.app.AppManager;
import com.obralix.recorder.ui.main.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.security.Permission;

import common.utility.SharedPrefs;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    @Test
    public void startSetsUpAndACrashRestartsFromSplashThreeTimesThenOnlyExits() {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, BaseApplication.getInstance());
        assertNotNull(AppManager.getInstance().getStorage());
        assertSame(app, Utils.getApp());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The handler installed at start-up is read before the SecurityManager swap, and the same
        // one is fed all four crashes.
        Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();

        SecurityManager system = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // Every other permission check is allowed, so only exits are blocked.
            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            for (int crash = 1; crash <= 4; crash++) {
                try {
                    crashHandler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash " + crash));
                    fail("the app exits after a crash");
                } catch (SecurityException exit) {
                    assertEquals("exit 1", exit.getMessage());
                }
                // getNextScheduledAlarm takes the alarm off the shadow's list, so on the fourth
                // pass it is null unless that crash scheduled a new one.
                ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
                if (crash <= 3) {
                    assertEquals(crash, SharedPrefs.get(app, "AUTO_RESTART", -1));
                    assertEquals(Splash.class.getName(),
                            shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
                } else {
                    assertNull("the 4th crash only exits", alarm);
                    assertEquals(0, SharedPrefs.get(app, "AUTO_RESTART", -1));
                }
            }
        } finally {
            // The original manager is restored in finally, so a failed assertion does not leave
            // exits blocked for later tests.
            System.setSecurityManager(system);
        }
    }
}

/*
 * Application entry point that sets up shared services once per process and installs a crash
 * handler. On an uncaught crash the handler logs the throwable, schedules Splash to launch a
 * moment later through AlarmManager, and then kills the process. A persisted AUTO_RESTART counter
 * caps this at three restarts in a row; after that the counter is reset and the app exits without
 * relaunching. Rx subscriptions registered through addDisposable are held until onTerminate clears
 * them.
 */
package com.obralix.recorder;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import androidx.multidex.MultiDexApplication;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.CrashUtils;
import com.blankj.utilcode.util.Utils;
import com.obralix.recorder.app.AppManager;
import com.obralix.recorder.ui.main.Splash;
import com.obralix.lib.LocaleHelper;

import lib.util.AppLogger;
import common.utility.SharedPrefs;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class BaseApplication extends MultiDexApplication {
    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static BaseApplication instance;
    private CompositeDisposable disposables;

    public static BaseApplication getInstance() {
        return instance;
    }

    @SuppressLint("MissingPermission")
    private void initCrashHandler() {
        CrashUtils.init(crashInfo -> {
            AppLogger.logError(crashInfo.getThrowable());
            restartApp();
        });
    }

    private void exitApp() {
        ActivityUtils.finishAllActivities();
        Process.killProcess(Process.myPid());
        System.exit(1);
    }

    /**
     * Trace: a counter of 0, 1 or 2 passes shouldRestart and becomes 1, 2 or 3 with a relaunch. At
     * 3 the counter is reset to 0 and the app exits instead.
     */
    private void restartApp() {
        //prevent loop restart
        if (!shouldRestart()) {
            SharedPrefs.put(this, "AUTO_RESTART", 0);
            exitApp();
            return;
        }
        incrementRestartCount();

        Intent intent = new Intent(this, Splash.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (mgr != null) {
            // Fires one millisecond from now, so Splash starts in a fresh process after exitApp
            // below kills this one.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1, pendingIntent);
        } else {
            return;
        }
        exitApp();
    }

    private void incrementRestartCount() {
        int nAutoRestart = SharedPrefs.get(this, "AUTO_RESTART", 0);
        nAutoRestart++;
        SharedPrefs.put(this, "AUTO_RESTART", nAutoRestart);
    }

    private boolean shouldRestart() {
        int nAutoRestart = SharedPrefs.get(this, "AUTO_RESTART", 0);
        return nAutoRestart < 3;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before super.attachBaseContext so it acts on base before the application attaches
        // it.
        LocaleHelper.applyLocale(base);
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppLogger.enabled = false;
        AppManager.getInstance().init(getApplicationContext());
        Utils.init(this);
        // Installed after the other setup calls, so a failure inside those calls is not handled by
        // this crash handler.
        initCrashHandler();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        AppManager.getInstance().release();
        if (disposables != null)
            disposables.clear();
    }

    public void addDisposable(Disposable disposable) {
        if (disposables == null)
            disposables = new CompositeDisposable();
        disposables.add(disposable);
    }
}

/*
 * Holds one shared instance that wires app-wide services from an Application context: preferences,
 * file management, a vibrator, stored preferences and a logger built on a created service client.
 * After getInstance(), init(Context) must run before any getter other than isRunning, and before
 * vibrateDefault, because those fields stay null until then. The running flag is plain state that
 * callers set and clear.
 */
package com.obralix.recorder.app;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.obralix.recorder.model.viewmodel.FileManager;
import com.obralix.recorder.data.viewmodel.Preferences;
import com.obralix.recorder.model.TextHolder;
import com.obralix.recorder.app.service.Logger;
import com.obralix.recorder.app.service.ServiceProvider;
import com.obralix.recorder.preferences.AppPreferences;

import org.greenrobot.eventbus.EventBus;

public class AppManager {
    private static AppManager instance = null;
    private Context context;
    private Preferences preferences;
    private FileManager fileManager;

    private boolean running;

    private AppPreferences storage;
    private Logger repository;

    private Vibrator vibrator;

    /**
     * Creates the shared instance lazily on first call, but does not call init, so a new instance
     * has null services until init runs.
     */
    public static AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    /**
     * The context must be an Application, since it is cast for Preferences and FileManager; any
     * other Context type throws ClassCastException here. storage is built before repository
     * because Logger takes it as a constructor argument.
     */
    public void init(Context context) {
        this.context = context;
        preferences = new Preferences((Application) context);

        fileManager = new FileManager((Application) context);

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        storage = new AppPreferences(context);
        repository = new Logger(ServiceProvider.Factory.getInstance().create(ServiceProvider.class), storage);
    }

    public Context getContext() {
        return this.context;
    }

    public Logger getRepository() {
        return repository;
    }

    public FileManager getFileManager() {
        return fileManager;
    }

    public AppPreferences getStorage() {
        return storage;
    }

    public Resources getResources() {
        return context.getResources();
    }

    public Preferences getPreferences() {
        return preferences;
    }


    public boolean isRunning() {
        return this.running;
    }

    /**
     * Clears only the static reference, so the next getInstance() returns a fresh, uninitialised
     * object, while callers still holding the old one keep using it.
     */
    public void release() {
        instance = null;
    }

    public void setLevel(int level) {
        // Intentionally does nothing.
    }


    public void postMemoryUpdate() {
        EventBus.getDefault().post(new TextHolder("com.obralix.screen.recorder.ACTION_UPDATE_MEM"));
    }

    public void vibrateDefault() {
        vibrate(100);
    }

    /**
     * cancel() stops any vibration in progress, so the new one replaces it. On API 26 and up a
     * one-shot VibrationEffect at default amplitude is used, and older releases use the long
     * overload; vibrateDefault gives 100 ms.
     */
    private void vibrate(int milliseconds) {
        vibrator.cancel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void stopRunning() {
        this.running = false;
    }
}

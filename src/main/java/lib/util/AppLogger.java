package lib.util;

import android.util.Log;

/**
 * The app's one logger. Writes to logcat under one tag while enabled; BaseApplication turns it off
 * at start.
 */
public class AppLogger {
    private static final String TAG = "AppLogger";

    public static boolean enabled = true;

    public static void log(String message) {
        if (enabled) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void log(Throwable error) {
        if (enabled) {
            Log.e(TAG, String.valueOf(error), error);
        }
    }

    public static void debug(String message) {
        log(message);
    }

    public static void error(Throwable error) {
        log(error);
    }

    public static void logError(Throwable error) {
        log(error);
    }

    public static void logException(Throwable error) {
        log(error);
    }
}

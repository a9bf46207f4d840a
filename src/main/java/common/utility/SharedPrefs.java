package common.utility;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Int values in the app's default SharedPreferences. Written with commit(): the crash handler
 * kills the process right after a put.
 */
public class SharedPrefs {

    public static int get(Context context, String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
    }

    public static void put(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
    }
}

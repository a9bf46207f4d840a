package com.obralix.recorder.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obralix.recorder.util.share.ShareHelper;
import com.obralix.screen.recorder.R;

/**
 * The in-app "rate us" prompt on the main screen: offered every few launches until the user
 * rates the app.
 */
public class RateAppHelper {
    private static final String PREF_NAME = "rate_app";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_RATED = "rated";
    private static final int LAUNCHES_BETWEEN_PROMPTS = 5;

    /**
     * countLaunch counts this call as one launch. True on every fifth counted launch while the
     * app is not rated.
     */
    public static boolean shouldShowDialog(Context context, boolean countLaunch) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_RATED, false)) {
            return false;
        }
        int launches = prefs.getInt(KEY_LAUNCH_COUNT, 0);
        if (countLaunch) {
            launches++;
            prefs.edit().putInt(KEY_LAUNCH_COUNT, launches).apply();
        }
        return launches > 0 && launches % LAUNCHES_BETWEEN_PROMPTS == 0;
    }

    public static void showDialog(Context context, MaterialDialog.SingleButtonCallback callback) {
        new MaterialDialog.Builder(context)
                .title(R.string.title_rate_app)
                .content(R.string.msg_rate_app)
                .positiveText(R.string.action_rate_now)
                .negativeText(R.string.action_later)
                .onAny(callback)
                .show();
    }

    /**
     * The user agreed: the prompt is not offered again and the store page opens.
     */
    public static void handlePositive(Context context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_RATED, true).apply();
        ShareHelper.openAppStore(context);
    }
}

/*
 * Decides when to open RateDialogActivity by keeping a call counter in that activity's preferences
 * file, and tracks two in-memory flags that canShowRate combines. storeInfoAndLaunch first saves
 * two strings and a flag in a second file, then runs the same counter check.
 */
package com.obralix.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class RateManager {
    public static String showRatePrefKey = "PRE_SHARING_IS_SHOW_RATE";
    public static String defaultLanguage = "en";

    /**
     * Both flags are plain statics, so they start false in each new process, and canShowRate needs
     * both to be true.
     */
    private static boolean showRate = false;
    private static boolean readyToShow = false;

    // Counts calls up to threshold and opens the rate dialog once the stored counter reaches it.
    public static boolean launchRateIfDue(final Context context, int threshold) {
        Context applicationContext = context.getApplicationContext();
        SharedPreferences prefs = applicationContext.getSharedPreferences(RateDialogActivity.PREF_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        // A missing counter reads as -2. With threshold 3, calls read -2, -1, 0, 1 and 2, and each
        // stores one more. The sixth call reads 3, stores 4 and opens the dialog, and later calls
        // read 4 and do nothing.
        int numTimeShow = prefs.getInt(RateDialogActivity.KEY_SHOW_COUNT, -2);
        if (numTimeShow <= threshold) {
            if (numTimeShow == threshold) {
                editor.putInt(RateDialogActivity.KEY_SHOW_COUNT, threshold + 1);
                editor.apply();
                context.startActivity(new Intent(context, RateDialogActivity.class));
                // Clearing both flags makes canShowRate false once the dialog has been opened.
                RateManager.setShowRate(false);
                RateManager.setReadyToShow(false);
                return true;
            } else {
                editor.putInt(RateDialogActivity.KEY_SHOW_COUNT, numTimeShow + 1);
                editor.apply();
            }
        }

        return false;
    }

    public static boolean getShowRate() {
        return showRate;
    }

    public static void setShowRate(boolean show) {
        showRate = show;
    }

    public static void enableShowRate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PRE_SHARING_ENABLE_SHOW_RATE", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(showRatePrefKey, true);
        // Uses a preferences file of its own and commit, which writes synchronously.
        editor.commit();
    }

    public static boolean storeInfoAndLaunch(Context context, int threshold, String email, String appName) {
        SharedPreferences.Editor edit = context.getApplicationContext().getSharedPreferences(RateDialogActivity.PREF_CUSTOM_INFO, 0).edit();
        edit.putBoolean(RateDialogActivity.PREF_CUSTOM_INFO, true);
        edit.putString(RateDialogActivity.KEY_FIRST_VALUE, email);
        edit.putString(RateDialogActivity.KEY_SECOND_VALUE, appName);
        edit.apply();
        return launchRateIfDue(context, threshold);

    }

    public static boolean canShowRate() {
        return showRate && readyToShow;
    }

    public static void setReadyToShow(boolean ready) {
        readyToShow = ready;
    }

}

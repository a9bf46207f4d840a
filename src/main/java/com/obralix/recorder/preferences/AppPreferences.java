/*
 * Wraps the default SharedPreferences for a Context, with named flags for the exit dialog, the
 * edit-video dialog and font copying, plus generic get and put by key. Writes go through apply, so
 * they are saved asynchronously. The put methods and the named getters skip their work or return
 * false when prefs is null, while the generic getters call prefs directly. The methods at the end
 * of the class are aliases that forward to the ones above. getRecordingDirectory is static and
 * needs no instance.
 */
package com.obralix.recorder.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class AppPreferences {
    private SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }


    /**
     * Builds Screen_Recorder under external storage, creates it and any missing parents when
     * absent, and returns its absolute path.
     */
    public static String getRecordingDirectory() {
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "Screen_Recorder");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    public void setShowEditVideoDialog(boolean enableShow) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pref_show_dialog_when_edit_video", enableShow);
            editor.apply();
        }
    }

    public void setShowExitDialog(boolean enableShow) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pref_show_exit_dialog", enableShow);
            editor.apply();
        }
    }

    /**
     * False until setFontCopied or a put to FONT_COPIED stores true.
     */
    public boolean isFontCopied() {
        if (prefs != null) {
            return prefs.getBoolean("FONT_COPIED", false);
        }
        return false;
    }

    public void setFontCopied() {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("FONT_COPIED", true);
            editor.apply();
        }
    }

    /**
     * Defaults to true when the key was never written, but returns false when prefs is null.
     */
    public boolean isShowEditVideoDialog() {
        if (prefs != null) {
            return prefs.getBoolean("pref_show_dialog_when_edit_video", true);
        }
        return false;
    }

    /**
     * Same default rule as isShowEditVideoDialog: true for a missing key, false without prefs.
     */
    public boolean isShowExitDialog() {
        if (prefs != null) {
            return prefs.getBoolean("pref_show_exit_dialog", true);
        }
        return false;
    }

    /**
     * Missing keys read as false.
     */
    public boolean getBooleanPref(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putBooleanPref(String key, boolean value) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

    public boolean getBooleanPref(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    /**
     * SharedPreferences throws ClassCastException when the key holds a value of another type; this
     * also applies to the other typed getters.
     */
    public int getIntPref(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public float getFloatPref(String key, float defValue) {
        return prefs.getFloat(key, defValue);
    }

    public void putIntPref(String key, int value) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.apply();
        }
    }

    public void putFloatPref(String key, float value) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat(key, value);
            editor.apply();
        }
    }

    /**
     * Same as getBooleanPref(key), so a missing key gives false.
     */
    public boolean getFlag(String key) {
        return getBooleanPref(key);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return getBooleanPref(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return getIntPref(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        putBooleanPref(key, value);
    }

    public boolean isExitDialogEnabled() {
        return isShowExitDialog();
    }

    public void setExitDialogEnabled(boolean enableShow) {
        setShowExitDialog(enableShow);
    }

    /**
     * Alias that reads the same key as isShowEditVideoDialog.
     */
    public boolean shouldShowEditNotice() {
        return isShowEditVideoDialog();
    }

    public void setShowEditNotice(boolean enableShow) {
        setShowEditVideoDialog(enableShow);
    }
}

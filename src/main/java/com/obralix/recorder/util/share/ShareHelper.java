package com.obralix.recorder.util.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obralix.screen.recorder.R;

/**
 * The Settings tab's feedback, rate, share and more-apps entries.
 */
public class ShareHelper {
    private static final String FEEDBACK_EMAIL = "contact@app.example";

    public static void sendFeedback(Context context) {
        // ACTION_SENDTO with a mailto Uri limits the choice to apps that handle email, and the
        // chooser lets the user pick one.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + FEEDBACK_EMAIL));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        start(context, Intent.createChooser(intent, context.getString(R.string.lbl_send_feedback)));
    }

    /**
     * The app's store page, in the store app when there is one, else in the browser.
     */
    public static void openAppStore(Context context) {
        String packageName = context.getPackageName();
        if (!start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))) {
            // If nothing handles the https link either, start returns false, the result is ignored
            // and nothing opens.
            start(context, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        // The shared text is the app name, then a newline, then the store link built from the
        // package name.
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name)
                + "\nhttps://play.google.com/store/apps/details?id=" + context.getPackageName());
        start(context, Intent.createChooser(intent, context.getString(R.string.lbl_share)));
    }

    /**
     * The publisher's other apps in the store.
     */
    public static void openMoreApps(Context context) {
        // The app name is URL-encoded so spaces and symbols keep the pub: query valid in both
        // URIs.
        String query = Uri.encode(context.getString(R.string.app_name));
        if (!start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + query)))) {
            start(context, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/search?q=pub:" + query)));
        }
    }

    private static boolean start(Context context, Intent intent) {
        // NEW_TASK is needed when the context is not an Activity, such as an application or
        // service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}

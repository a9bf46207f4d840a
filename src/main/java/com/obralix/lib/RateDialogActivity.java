/*
 * Runs a one-screen rating prompt: the star bar switches the action button's label, and the button
 * opens either the app's store page or a prefilled feedback e-mail. Every way out (rate, later, no
 * thanks, Back) goes through close, which sets RateManager's two flags before finishing.
 */
package com.obralix.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.Toast;

/**
 * The rate prompt RateManager opens on an exit: five stars go to the store, fewer to a feedback
 * e-mail to the contact stored by RateManager.storeInfoAndLaunch. Closing tells RateManager it was
 * shown, and whether the app should now finish (rated or "no thanks") or stay ("later", Back).
 */
public class RateDialogActivity extends Activity {
    public static String PREF_NAME = "PRE_SHARING_RATE_DIALOG";
    public static String KEY_SHOW_COUNT = "KEY_SHOW_COUNT";
    /**
     * KEY_FIRST_VALUE in this file holds the feedback address and KEY_SECOND_VALUE is appended to
     * the mail subject; a missing value reads as an empty string.
     */
    public static String PREF_CUSTOM_INFO = "PRE_SHARING_CUSTOM_INFO";
    public static String KEY_FIRST_VALUE = "KEY_FIRST_VALUE";
    public static String KEY_SECOND_VALUE = "KEY_SECOND_VALUE";

    private RatingBar ratingBar;
    private Button btnRate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.rate_dialog_activity_high_score);
        // Touching outside does not dismiss the prompt, so RateManager always hears how it closed.
        setFinishOnTouchOutside(false);
        ratingBar = findViewById(ViewIds.rating_5_stars);
        btnRate = findViewById(ViewIds.btn_rate);
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) ->
                btnRate.setText(rating >= 5 ? StringIds.dialog_rate_fivestar3 : StringIds.rate_dislike3));
        btnRate.setOnClickListener(v -> {
            // Only a full five stars counts as rated; any lower rating, including zero, sends
            // feedback instead.
            if (ratingBar.getRating() >= 5) {
                openStore();
            } else {
                sendFeedback();
            }
            // close still runs when no store or mail app could be opened, so the app exits after
            // any press of this button.
            close(true);
        });
        findViewById(ViewIds.btn_later).setOnClickListener(v -> close(false));
        findViewById(ViewIds.btn_cancel).setOnClickListener(v -> close(true));
    }

    @Override
    public void onBackPressed() {
        close(false);
    }

    private void openStore() {
        try {
            // With no app for the store scheme, startActivity throws and the web page is opened
            // instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    private void sendFeedback() {
        SharedPreferences prefs = getSharedPreferences(PREF_CUSTOM_INFO, 0);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + prefs.getString(KEY_FIRST_VALUE, "")));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(StringIds.title_fb_mail3) + " " + prefs.getString(KEY_SECOND_VALUE, ""));
        intent.putExtra(Intent.EXTRA_TEXT, getString(StringIds.dialog_rate_dislike3) + " ");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only the toast reports a missing mail client; the click handler still closes the
            // prompt.
            Toast.makeText(this, StringIds.no_email_client_toast3, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * MainPresenterImpl polls showRate and finishes the main screen when readyToShow is also set.
     */
    private void close(boolean exitApp) {
        RateManager.setReadyToShow(exitApp);
        RateManager.setShowRate(true);
        finish();
    }
}

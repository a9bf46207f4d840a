/*
 * Tests the settings tab of the main screen. Each row opens a choice dialog, a permission request,
 * a link or the language list. Results are checked in AppPreferences, in broadcasts and started
 * activities or services, and in the row texts of a newly opened main screen. tap advances the
 * looper past the click debounce, clicks, then drains the looper. choose uses tap to open a row's
 * list dialog, checks its size, picks an index and returns the picked label. The first test
 * registers one video encoder so the resolution list can mark sizes it cannot encode.
 */
package com.obralix.recorder.ui.tab_settings;

import static com.obralix.recorder.ui.main.MainActivityTest.latestAlert;
import static com.obralix.recorder.ui.main.MainActivityTest.openMainGranted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obralix.lib.LocaleHelper;
import com.obralix.recorder.app.AppManager;
import com.obralix.recorder.preferences.AppPreferences;
import com.obralix.recorder.ui.main.MainActivity;
import com.obralix.recorder.ui.main.MainActivityTest;
import com.obralix.recorder.ui.main.MainScreenSetup;
import com.obralix.screen.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest extends MainScreenSetup {
    private MainActivity activity;
    private SettingsFragment fragment;

    private void open() {
        activity = openMainGranted().get();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2);
        // Searches the new activity's own fragment manager, so a second open() points fragment at
        // the new screen's settings page.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) fragment = (SettingsFragment) f;
        }
    }

    private void tap(int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350)); // past the click debounce
        fragment.getView().findViewById(id).performClick();
        // Draining after the click makes any dialog or permission request it posted available to
        // the caller.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row, checks the choices offered and picks one. */
    private String choose(int row, int count, int index) {
        tap(row);
        ListView choices = latestAlert().getListView();
        assertEquals(count, choices.getAdapter().getCount());
        // The label is read before the click, so it is the text as offered in the list.
        String label = choices.getAdapter().getItem(index).toString();
        // With a null view, the index serves as both position and id.
        choices.performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
        return label;
    }

    private String text(int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void choicesAreStoredAndShownAgainOnReopen() {
        // the device's AVC encoder takes up to 720 x 720
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        format.setInteger(MediaFormat.KEY_WIDTH, 720);
        format.setInteger(MediaFormat.KEY_HEIGHT, 720);
        // Registers one AVC encoder whose capabilities come from a 720 x 720 format, with no
        // profile levels and surface input only. Against it, 1080p is listed as unsupported below
        // and 720p is not.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        open();
        AppPreferences prefs = AppManager.getInstance().getStorage();
        tap(R.id.holder_video_resolution);
        ListView resolutions = latestAlert().getListView();
        // Six sizes, from 1080p at index 0 down to 240p at index 5.
        assertEquals(6, resolutions.getAdapter().getCount());
        String unsupported = activity.getString(R.string.error_not_support_res_video);
        assertEquals("1080p " + unsupported, resolutions.getAdapter().getItem(0).toString());
        assertEquals("720p", resolutions.getAdapter().getItem(1).toString());
        assertEquals("240p", resolutions.getAdapter().getItem(5).toString());
        // This dialog was opened only to inspect the list, so it is dismissed before choose opens
        // the row again.
        latestAlert().dismiss();
        // Index 3 of the six is 480p, stored as the number 480.
        assertEquals("480p", choose(R.id.holder_video_resolution, 6, 3));
        assertEquals(480, prefs.getIntPref("VIDEO_RESOLUTION", -1));

        assertEquals(activity.getString(R.string.auto_recommended), text(R.id.tv_quality));
        // Index 1 of eight quality choices is stored as 12 and later shown as "12 Mbps". Likewise,
        // index 1 of eight frame rates becomes 60 ("60 FPS"), and index 3 of four timer choices
        // becomes 10 ("10 s").
        choose(R.id.holder_video_quality, 8, 1);
        assertEquals(12, prefs.getIntPref("VIDEO_QUALITY", -1));
        choose(R.id.holder_video_framerate, 8, 1);
        assertEquals(60, prefs.getIntPref("VIDEO_FRAME_RATE", -1));
        choose(R.id.holder_timer, 4, 3);
        assertEquals(10, prefs.getIntPref("COUNT_DOWN", -1));

        // shake to stop: stored and broadcast to the service
        choose(R.id.holder_shake_phone, 2, 1);
        assertTrue(prefs.getBooleanPref("IS_SHAKE_TO_STOP_RECORD"));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent shake = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.obralix.screen.recorder.listen.shake", shake.getAction());
        assertTrue(shake.getBooleanExtra("com.obralix.screen.recorder.listen.shake", false));

        // record audio asks for the microphone; the grant turns it on, a later tap off
        prefs.putBooleanPref("IS_RECORD_AUDIO", false);
        tap(R.id.holder_record_audio);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric does not answer the request, so the grant is recorded and the result is
        // delivered by hand with the request's own code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // Each check reads with the opposite default, so the result can only come from a stored
        // value.
        assertTrue(prefs.getBooleanPref("IS_RECORD_AUDIO", false));
        assertTrue(((Switch) fragment.getView().findViewById(R.id.sw_record_audio)).isChecked());
        tap(R.id.holder_record_audio);
        assertFalse(prefs.getBooleanPref("IS_RECORD_AUDIO", true));

        // a new main screen shows the stored values
        open();
        // The new activity reads the stored prefs: the values chosen above reappear as row texts,
        // and record audio is off after the second tap.
        assertEquals("480p", text(R.id.tv_resolution));
        assertEquals("12 Mbps", text(R.id.tv_quality));
        assertEquals("60 FPS", text(R.id.tv_frame_rate));
        assertEquals("10 s", text(R.id.tv_countdown_time));
        assertEquals(activity.getString(R.string.enable), text(R.id.tv_shake_phone));
        assertFalse(((Switch) fragment.getView().findViewById(R.id.sw_record_audio)).isChecked());
        assertEquals(AppPreferences.getRecordingDirectory(), text(R.id.tv_video_location));
        assertTrue(text(R.id.tv_storage_memory).startsWith(activity.getString(R.string.memory_available)));
        assertEquals(activity.getString(R.string.lbl_version) + " 1.2", text(R.id.tv_version_name));
    }

    @Test
    public void helpLinksAndLanguage() {
        open();
        Application app = RuntimeEnvironment.getApplication();
        tap(R.id.holder_show_touch);
        // The show-touch row adds a child fragment tagged with the action_show_touch text.
        assertNotNull(fragment.getChildFragmentManager().findFragmentByTag(activity.getString(R.string.action_show_touch)));

        tap(R.id.holder_feedback);
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        tap(R.id.holder_rate);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        tap(R.id.holder_share_app);
        Intent share = shadowOf(app).getNextStartedActivity();
        // The share-app intent may come wrapped in a chooser or unwrapped; either way the inner
        // ACTION_SEND is what gets checked.
        Intent send = share.hasExtra(Intent.EXTRA_INTENT) ? share.getParcelableExtra(Intent.EXTRA_INTENT) : share;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));
        tap(R.id.holder_more_app);
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("market://search"));

        tap(R.id.holder_language);
        Dialog languages = ShadowDialog.getLatestDialog();
        ListView list = findList(languages);
        // Stays -1 until an entry reads "deutsch", ignoring case; if several match, the last one
        // wins.
        int german = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equalsIgnoreCase("deutsch")) german = i;
        }
        list.performItemClick(null, german, german);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(languages.isShowing());
        // Picking a language closes the dialog, stores "de", and starts a service with the
        // language-changed action.
        assertEquals("de", LocaleHelper.getLanguage(app));
        assertEquals("com.obralix.screen.recorder.language_changed", shadowOf(app).getNextStartedService().getAction());
        // applied, the texts are German, and the screens restart from Splash in a new task
        assertEquals("de", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Sprache", app.getString(R.string.setting_language));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(com.obralix.recorder.ui.main.Splash.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isDestroyed());
    }

    private static ListView findList(Dialog dialog) {
        // Expects the list as the first child of the dialog's content frame, which ties this
        // helper to that dialog's layout.
        android.view.ViewGroup content = dialog.findViewById(android.R.id.content);
        return (ListView) content.getChildAt(0);
    }
}

/*
 * Checks how RecordingConfig turns a resolution and the stored video settings into size, bit rate
 * and frame rate, and how it steps down when the encoder is too small. The screen qualifier gives
 * a 1080 x 1920 portrait display, so quality 720 yields 720 x 1280. Settings are written through
 * AppManager's storage and carry over between the calls in the one test. The codec list is then
 * replaced by one AVC encoder capped at 1280 pixels. fallbackToLowerResolution is applied until
 * the long side fits, and a toast reports the change.
 */
package com.obralix.recorder.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.widget.TextView;

import com.obralix.recorder.app.AppManager;
import com.obralix.recorder.preferences.AppPreferences;
import com.obralix.recorder.util.VideoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi") // a 1080 x 1920 portrait screen
public class RecordingConfigTest {

    /** An AVC encoder that takes frames up to max x max. */
    private static MediaCodecInfo avcEncoder(int max) {
        // Both sides are set to max, so the encoder is square and the long side of a frame is what
        // limits it.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        format.setInteger(MediaFormat.KEY_WIDTH, max);
        format.setInteger(MediaFormat.KEY_HEIGHT, max);
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileBaseline;
        level.level = CodecProfileLevel.AVCLevel41;
        return MediaCodecInfoBuilder.newBuilder()
                .setName("avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(true)
                        .setProfileLevels(new CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build();
    }

    @Test
    public void settingsGiveSizeBitRateAndFrameRateWithFallbackToALowerResolution() {
        Application app = RuntimeEnvironment.getApplication();
        // init is called before getStorage, so the storage is bound to this application.
        AppManager.getInstance().init(app);
        AppPreferences prefs = AppManager.getInstance().getStorage();

        // auto quality and frame rate: the resolution's frame rate and the estimated bit rate
        RecordingConfig auto = RecordingConfig.fromQuality(app, 720);
        assertEquals(720, auto.width);
        assertEquals(1280, auto.height);
        assertEquals(30, auto.frameRate);
        // With no stored choice, the bit rate is frame rate x 0.25 x width x height: 30 x 0.25 x
        // 720 x 1280 = 6,912,000.
        assertEquals((int) (30 * 0.25f * 720 * 1280), auto.bitRate);

        // chosen quality (Mbps) and frame rate
        prefs.putIntPref("VIDEO_QUALITY", 12);
        prefs.putIntPref("VIDEO_FRAME_RATE", 24);
        RecordingConfig chosen = RecordingConfig.fromQuality(app, 720);
        assertEquals(24, chosen.frameRate);
        // The stored quality is in megabits, scaled by 1024 x 1024, so 12 gives 12,582,912.
        assertEquals(12 * 1024 * 1024, chosen.bitRate);

        // 1080p is larger than the encoder takes: the next lower resolution is used instead
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(avcEncoder(1280));
        RecordingConfig cfg = RecordingConfig.fromQuality(app, 1080);
        // fromQuality still returns 1080 x 1920, so it is not expected to check the encoder
        // itself.
        assertEquals(1920, cfg.height);
        // The loop stops at the first size whose long side is within the encoder's limit. The
        // asserts expect 720 x 1280 and keep the stored 24 fps.
        while (Math.max(cfg.width, cfg.height) > VideoUtils.getMaxVideoDimension()) {
            cfg = RecordingConfig.fallbackToLowerResolution(cfg);
        }
        assertEquals(720, cfg.width);
        assertEquals(1280, cfg.height);
        assertEquals(24, cfg.frameRate);
        // The toast is posted to the main looper, so the looper is run before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        // the toast names the old size, then the new one
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertTrue(toast.getText().toString(), toast.getText().toString().matches(".* 1080p .* 720p"));
    }
}

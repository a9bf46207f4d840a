/*
 * Turns a target video height into concrete encoder settings. fromQuality picks a Resolution entry
 * and stretches its long side to the screen's aspect ratio, aligned to 16. It then orients width
 * and height by the current orientation and takes frame rate and bit rate from preferences, with
 * per-resolution and estimated floors. fallbackToLowerResolution steps down a height, rebuilds the
 * config through fromQuality with the stored context, and announces the change with a toast.
 * formatResolutionLabel flags heights above the device maximum.
 */
package com.obralix.recorder.capture;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.blankj.utilcode.util.ToastUtils;
import com.obralix.recorder.app.AppManager;
import com.obralix.recorder.preferences.AppPreferences;
import com.obralix.recorder.util.DeviceUtils;
import com.obralix.recorder.util.VideoUtils;
import com.obralix.screen.recorder.R;

public class RecordingConfig {
    /**
     * Kept so fallbackToLowerResolution can rebuild a config without being passed a Context.
     */
    private Context context;
    public int width;
    public int height;
    public int frameRate;
    public int bitRate;
    public int density;

    private RecordingConfig() {}

    public static RecordingConfig fromQuality(Context context, int preferredHeight) {
        RecordingConfig cfg = new RecordingConfig();
        cfg.context = context;
        AppPreferences preferences = AppManager.getInstance().getStorage();

        // -1 means no stored choice; any height not listed in Resolution resolves to P360 through
        // fromHeight.
        int height = preferredHeight == -1 ? CodecHelper.getDefaultResolution() : preferredHeight;
        Resolution res = Resolution.fromHeight(height);
        Log.e("RecordingConfig", res.toString());

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics includes the system bar areas, so the aspect ratio is that of the full
        // display.
        wm.getDefaultDisplay().getRealMetrics(dm);
        cfg.density = dm.densityDpi;

        int orientation = context.getResources().getConfiguration().orientation;
        boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

        int fps = preferences.getIntPref("VIDEO_FRAME_RATE", -1);
        // A stored 0 is treated like -1, so the resolution's default rate of 30 or 25 applies.
        if (fps == -1 || fps == 0) {
            fps = res.defaultFrameRate;
        }
        cfg.frameRate = fps;

        // Each VIDEO_QUALITY step adds 1,048,576 bps. An unset -1 gives a negative value, which
        // then loses to the estimate below.
        int bitRate = preferences.getIntPref("VIDEO_QUALITY", -1) * (256 * 1024 * 4);

        int longSide = res.longSide;
        int shortSide = res.shortSide;

        int srcW = Math.max(dm.widthPixels, dm.heightPixels);
        int srcH = Math.min(dm.widthPixels, dm.heightPixels);

        // Scale one side to the screen's aspect ratio, rounded up to a multiple of 16
        if (longSide >= shortSide) {
            // The + binds tighter than &, so this computes (x + 15) & ~15. A 2340x1080 screen at
            // P720 gives 720 * 2.1666667 = 1560, then 1575 & ~15 = 1568.
            longSide = (int) (shortSide * (srcW * 1.0f / srcH)) + 15 & ~15;
        } else {
            shortSide = (int) (longSide * (srcW * 1.0f / srcH)) + 15 & ~15;
        }

        // The short side follows the screen's short dimension in either orientation; for example,
        // portrait gives width 720 and height 1568.
        if (isLandscape) {
            cfg.width = longSide;
            cfg.height = shortSide;
        } else {
            cfg.height = longSide;
            cfg.width = shortSide;
        }

        long estimatedBitRate = estimateBitRate(cfg.frameRate, shortSide, longSide);
        // The larger value wins: at 30 fps, 720x1568 estimates 8,467,200, which beats
        // VIDEO_QUALITY 8 (8,388,608).
        cfg.bitRate = (bitRate < estimatedBitRate) ? (int) estimatedBitRate : bitRate;

        return cfg;
    }

    enum Resolution {
        P1080(1080, 1080, 1920, 1024 * 1024 * 10, 30),
        P720(720, 720, 1280, 1024 * 1024 * 8, 30),
        P540(540, 540, 960, 1024 * 1024 * 5, 30),
        P480(480, 480, 854, 1024 * 1024 * 4, 30),
        P360(360, 360, 640, 1024 * 1024 * 3 / 2, 25),
        P240(240, 240, 426, 1024 * 1024 * 3 / 2, 25);

        int shortSide;
        int longSide;
        int defaultFrameRate;

        Resolution(int height, int shortSide, int longSide, int defaultBitRate, int defaultFrameRate) {
            this.shortSide = shortSide;
            this.longSide = longSide;
            this.defaultFrameRate = defaultFrameRate;
        }

        public static Resolution fromHeight(int height) {
            switch (height) {
                case 1080:
                    return P1080;
                case 720:
                    return P720;
                case 540:
                    return P540;
                case 480:
                    return P480;
                case 360:
                    return P360;
                case 240:
                    return P240;
                default:
                    return P360;
            }
        }
    }

    public static String formatResolutionLabel(Context context, int height) {
        int deviceMaxHeight = Math.max(
                Math.min(DeviceUtils.getScreenWidth(context), DeviceUtils.getScreenHeight(context)),
                VideoUtils.getMaxVideoDimension()
        );

        // deviceMaxHeight is the larger of the screen's short side and the maximum video
        // dimension, so a height is flagged only when it exceeds both.
        if (height > deviceMaxHeight) {
            return height + "p " + context.getString(R.string.error_not_support_res_video);
        }
        return height + "p";
    }

    @Override
    public String toString() {
        return "RecordingConfig{" +
                "width=" + width +
                ", height=" + height +
                ", frameRate=" + frameRate +
                ", bitRate=" + bitRate +
                ", density=" + density +
                ", context=" + context +
                '}';
    }

    public static void showResolutionToast(Context context, int oldH, int newH) {
        // Posting to the main looper lets callers on any thread show the toast.
        new Handler(Looper.getMainLooper()).post(() -> {
            ToastUtils.showLong(context.getString(R.string.error_not_support_res_video_toast) + " "
                    + oldH + "p "
                    + context.getString(R.string.action_auto_change_new_size) + " "
                    + newH + "p");
        });
    }

    public static RecordingConfig fallbackToLowerResolution(RecordingConfig cfg) {
        // The smaller dimension equals the entry's shortSide, for example 720 for P720, which is
        // the key nextLowerResolution expects.
        int oldHeight = Math.min(cfg.width, cfg.height);
        int newHeight = nextLowerResolution(oldHeight);
        RecordingConfig newCfg = RecordingConfig.fromQuality(cfg.context, newHeight);
        showResolutionToast(newCfg.context, oldHeight, newHeight);
        return newCfg;
    }

    public static int nextLowerResolution(int currentHeight) {
        switch (currentHeight) {
            case 1080: return 720;
            case 720: return 540;
            case 540: return 480;
            case 480: return 360;
            case 360: return 240;
            // 240 and any unlisted height return -1, which fromQuality turns into CodecHelper's
            // default resolution.
            case 240:
            default:  return -1;
        }
    }

    private static int estimateBitRate(int frameRate, int width, int height) {
        float compressionRatio = 0.25f;
        // Multiplies 0.25 bits per pixel by the pixel count and frame rate; argument order does
        // not change the product.
        return (int) (frameRate * compressionRatio * width * height);
    }
}

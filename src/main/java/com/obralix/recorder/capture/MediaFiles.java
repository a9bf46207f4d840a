/*
 * Resolves the screenshot and screen-record folders under the preferred recording directory,
 * creating them when absent, and saves a Bitmap into the screenshot folder as a JPEG. saveBitmap
 * names the file and checks free storage, then compresses the image and reports a MediaItem or an
 * error through ResultCallback. The file is written even when the callback is null.
 * RecordingCallback declares the state, progress, completion and error events a recording reports.
 */
package com.obralix.recorder.capture;

import android.graphics.Bitmap;
import android.util.Log;

import com.obralix.recorder.model2.CropEffect;
import com.obralix.recorder.model2.MediaItem;
import com.obralix.recorder.preferences.AppPreferences;
import com.obralix.recorder.common.Identifiable;
import com.obralix.recorder.util.DeviceUtils;
import lib.util.AppLogger;

import java.io.File;
import java.io.FileOutputStream;

public class MediaFiles {

    /**
     * Receives saveBitmap's outcome: a MediaItem describing the written file, or the storage
     * shortfall or write exception.
     */
    public interface ResultCallback<T extends Identifiable> {
        void onSuccess(T item);

        void onFailure(Throwable error);
    }

    public interface RecordingCallback<T extends Identifiable<CropEffect>> {
        void onStateChanged(boolean isRecording);

        void onProgress(long elapsedSeconds, boolean isRecording);

        void onComplete(T item);

        void onError(String msg);
    }

    public static void saveBitmap(Bitmap bitmap, ResultCallback<MediaItem> resultCallback) {
        String path = getScreenshotDir();
        long timeStamp = System.currentTimeMillis();
        // The name is IMG_ followed by the current time in milliseconds; a file already at that
        // path is deleted and recreated empty.
        String fileName = "IMG_" + timeStamp;
        File myPath = new File(path, fileName + ".jpg");
        Log.e("saveBitmap", myPath.getAbsolutePath());
        if (myPath.exists()) {
            myPath.delete();
        }
        if (!myPath.exists()) {
            try {
                myPath.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Requires free storage of at least five times the bitmap's in-memory size. For example, a
        // 1080x2400 ARGB_8888 bitmap of 10,368,000 bytes needs 51,840,000 free bytes; otherwise
        // onFailure gets an OutOfMemoryError.
        boolean isEnoughMemory = bitmap.getByteCount() * 5 <= DeviceUtils.getAvailableStorageBytes();
        if (!isEnoughMemory) {
            if (resultCallback != null) {
                resultCallback.onFailure(new OutOfMemoryError(" not enough memory"));
            }
        } else {
            try {
                FileOutputStream fos = new FileOutputStream(myPath);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                    fos.flush();
                } finally {
                    // Closing in finally releases the stream even when compress or flush throws,
                    // and that exception then reaches onFailure.
                    fos.close();
                }

                if (resultCallback == null)
                    return;

                // The length is read after close, so the size reflects the fully written JPEG.
                MediaItem item = new MediaItem(fileName, timeStamp, myPath.getAbsolutePath(), myPath.length());
                resultCallback.onSuccess(item);
            } catch (Exception e) {
                if (resultCallback != null) {
                    resultCallback.onFailure(e);
                }
            }
        }
    }

    public static String getScreenshotDir() {
        String directory = AppPreferences.getRecordingDirectory() + File.separator + "ScreenShot";
        File file = new File(directory);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    public static String getRecordingDir() {
        String directory = AppPreferences.getRecordingDirectory() + File.separator + "ScreenRecord";
        File file = new File(directory);
        if (!file.exists()) {
            file.mkdirs();
        }
        AppLogger.log("FOLDER SCREEN RECORD : " + file.getAbsolutePath());
        return file.getAbsolutePath();
    }


}

package com.obralix.recorder.util;

import android.content.Context;

import com.obralix.recorder.capture.MediaFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The files on disk in the app's screenshot and recording folders.
 */
public class MediaFileUtils {

    /**
     * Absolute paths of the .jpg and .png files in the screenshot folder.
     */
    public static List<String> getImagePaths(Context context) {
        return listFiles(MediaFiles.getScreenshotDir(), ".jpg", ".png");
    }

    /**
     * Absolute paths of the .mp4 files in the recording folder, without the recorder's buffer
     * file.
     */
    public static List<String> getVideoPaths(Context context) {
        List<String> paths = listFiles(MediaFiles.getRecordingDir(), ".mp4");
        paths.remove(new File(MediaFiles.getRecordingDir(), "buffer_recorder.mp4").getAbsolutePath());
        return paths;
    }

    private static List<String> listFiles(String directory, String... extensions) {
        List<String> paths = new ArrayList<>();
        File[] files = new File(directory).listFiles();
        if (files == null) {
            return paths;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            for (String extension : extensions) {
                if (file.isFile() && name.endsWith(extension)) {
                    paths.add(file.getAbsolutePath());
                    break;
                }
            }
        }
        return paths;
    }
}

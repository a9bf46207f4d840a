/*
 * Shared base for screen recorders. The constructor derives the RecordingConfig from the saved
 * VIDEO_RESOLUTION preference and prepares a fresh output path and a buffer path in the
 * screen-record folder. Subclasses supply start, stop, pause, resume, state reporting and frame
 * output.
 */
package com.obralix.recorder.capture;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.util.Log;

import com.obralix.recorder.app.AppManager;
import com.obralix.recorder.util.DeviceUtils;
import com.obralix.recorder.util.frame.FrameListener;

import java.io.File;
import java.lang.ref.WeakReference;

public abstract class RecorderBase {
    /**
     * Held weakly so a live recorder does not keep the Context from being collected.
     */
    protected WeakReference<Context> contextRef;
    protected String outputPath;
    final RecordingConfig config;
    boolean audioEnabled;
    MediaProjection projection;
    final String fileName;
    protected final long startTime;
    protected String bufferPath;
    boolean paused;

    RecorderBase(Context context, boolean audioEnabled, MediaProjection mediaProjection) {
        // A missing preference yields -1, which fromQuality replaces with CodecHelper's default
        // resolution.
        RecordingConfig fromQuality = RecordingConfig.fromQuality(context, AppManager.getInstance().getStorage().getIntPref("VIDEO_RESOLUTION", -1));
        this.config = fromQuality;
        Log.e("Recorder", fromQuality.toString());
        this.contextRef = new WeakReference<>(context);
        AppManager.getInstance().getStorage();
        this.startTime = System.currentTimeMillis();
        // startTime serves as both the recording's start and the file name stem, giving VD_ plus
        // milliseconds plus .mp4.
        this.fileName = "VD_" + this.startTime;
        File file = new File(MediaFiles.getRecordingDir(), this.fileName + ".mp4");
        if (file.exists()) {
            file.delete();
        }
        this.outputPath = file.getAbsolutePath();
        // The buffer file has a fixed name, so each new recorder deletes whatever buffer file is
        // already in that folder.
        File bufferFile = new File(MediaFiles.getRecordingDir(), "buffer_recorder.mp4");
        if (bufferFile.exists()) {
            bufferFile.delete();
        }
        this.bufferPath = bufferFile.getAbsolutePath();
        this.audioEnabled = audioEnabled;
        this.projection = mediaProjection;
        DeviceUtils.getScreenWidth(context);
        DeviceUtils.getRealScreenHeight(context);
    }

    public abstract void pause();

    public abstract void resume();

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public abstract void start();

    public abstract void stop();

    public abstract void setOutputListener(FrameListener frameListener);

    public abstract String getState();
}

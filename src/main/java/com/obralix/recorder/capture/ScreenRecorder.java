package com.obralix.recorder.capture;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.util.Log;

import com.obralix.recorder.util.frame.FrameListener;

import java.io.File;
import java.io.IOException;

/**
 * Records the projected screen with MediaRecorder (surface video, H.264 in MPEG-4, AAC from the
 * microphone when audio is on) into the buffer file, and moves the buffer to the output path on
 * stop. The states are "unknow" (not prepared or finished), "prepare", "recording" and "pause".
 */
class ScreenRecorder extends RecorderBase {
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    // The base config is final, so a lower resolution chosen on fallback is kept here.
    private RecordingConfig current;
    private FrameListener frameListener;
    private String state = "unknow";

    ScreenRecorder(Context context, boolean audioEnabled, MediaProjection mediaProjection) {
        super(context, audioEnabled, mediaProjection);
        this.current = config;
    }

    /**
     * Configures the encoder for the current config and attaches a mirroring virtual display to
     * its input surface, without starting to write. When the device refuses the size, the next
     * lower resolution is tried until none is left.
     */
    void prepare() throws IOException {
        while (true) {
            try {
                mediaRecorder = createRecorder(current);
                mediaRecorder.prepare();
                break;
            } catch (IOException | RuntimeException e) {
                Log.e("ScreenRecorder", "prepare failed for " + current, e);
                releaseRecorder();
                if (RecordingConfig.nextLowerResolution(Math.min(current.width, current.height)) == -1) {
                    throw e;
                }
                current = RecordingConfig.fallbackToLowerResolution(current);
            }
        }
        virtualDisplay = projection.createVirtualDisplay("ScreenRecorder", current.width, current.height,
                current.density, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(),
                null, null);
        state = "prepare";
    }

    private MediaRecorder createRecorder(RecordingConfig cfg) {
        MediaRecorder recorder = new MediaRecorder();
        if (audioEnabled) {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(bufferPath);
        recorder.setVideoSize(cfg.width, cfg.height);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoEncodingBitRate(cfg.bitRate);
        recorder.setVideoFrameRate(cfg.frameRate);
        if (audioEnabled) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(128000);
            recorder.setAudioSamplingRate(44100);
        }
        return recorder;
    }

    @Override
    public void start() {
        mediaRecorder.start();
        state = "recording";
    }

    @Override
    public void pause() {
        mediaRecorder.pause();
        setPaused(true);
        state = "pause";
    }

    @Override
    public void resume() {
        mediaRecorder.resume();
        setPaused(false);
        state = "recording";
    }

    /**
     * Finishes the file and moves the buffer to the output path. A failed stop deletes the
     * partial buffer and rethrows.
     */
    @Override
    public void stop() {
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            release();
            new File(bufferPath).delete();
            throw e;
        }
        release();
        File buffer = new File(bufferPath);
        File output = new File(outputPath);
        if (!buffer.renameTo(output)) {
            throw new IllegalStateException("Failed to move " + bufferPath + " to " + outputPath);
        }
    }

    /**
     * Drops the encoder and the virtual display without finishing a file.
     */
    void release() {
        releaseRecorder();
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        setPaused(false);
        state = "unknow";
    }

    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    @Override
    public void setOutputListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    @Override
    public String getState() {
        return state;
    }
}

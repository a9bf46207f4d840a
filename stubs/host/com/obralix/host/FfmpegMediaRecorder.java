package com.obralix.host;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stands for the device's media recorder service (MediaRecorder's native encoder and MPEG-4 writer) under
 * Robolectric. Robolectric's ShadowMediaRecorder keeps the configured values but writes nothing; this one adds
 * pause()/resume() and, on stop(), writes a real MP4 to the output path with Debian's ffmpeg: H.264 test-pattern
 * video of the configured size, frame rate and bit rate (a key frame every second, as a device's recorder), and
 * an AAC track at the configured sampling and bit rate only when setAudioSource() was called. Its length is the
 * recorded time less pauses on Robolectric's clock (SystemClock, moved by the looper's idleFor), or on the wall
 * clock when that clock did not move.
 */
@Implements(MediaRecorder.class)
public class FfmpegMediaRecorder extends ShadowMediaRecorder {
    static String ffmpeg = "ffmpeg";
    private boolean hasAudio;
    private long startClock, startWall, pausedClock, pausedWall, pauseClockAt = -1, pauseWallAt = -1;

    @Override @Implementation
    protected void setAudioSource(int source) { super.setAudioSource(source); hasAudio = true; }

    @Override @Implementation
    protected void start() {
        super.start();
        startClock = SystemClock.elapsedRealtime();
        startWall = System.nanoTime();
        pausedClock = pausedWall = 0;
        pauseClockAt = pauseWallAt = -1;
    }

    @Implementation
    protected void pause() {
        if (getState() != STATE_RECORDING) throw new IllegalStateException("pause() in state " + getState());
        if (pauseClockAt < 0) { pauseClockAt = SystemClock.elapsedRealtime(); pauseWallAt = System.nanoTime(); }
    }

    @Implementation
    protected void resume() {
        if (getState() != STATE_RECORDING) throw new IllegalStateException("resume() in state " + getState());
        if (pauseClockAt >= 0) {
            pausedClock += SystemClock.elapsedRealtime() - pauseClockAt;
            pausedWall += System.nanoTime() - pauseWallAt;
            pauseClockAt = pauseWallAt = -1;
        }
    }

    @Override @Implementation
    protected void stop() {
        if (getState() != STATE_RECORDING) throw new IllegalStateException("stop() in state " + getState());
        resume();
        long clockMs = SystemClock.elapsedRealtime() - startClock - pausedClock;
        long wallMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startWall - pausedWall);
        super.stop();
        try {
            writeFile(clockMs > 0 ? clockMs : wallMs);
        } catch (IOException e) {
            throw new RuntimeException("stop failed.", e); // what the real MediaRecorder throws
        }
    }

    private void writeFile(long ms) throws IOException {
        int fps = getVideoFrameRate() > 0 ? getVideoFrameRate() : 30;
        double seconds = Math.max(ms, 1000.0 / fps) / 1000.0;
        List<String> cmd = new ArrayList<>(Arrays.asList(ffmpeg, "-hide_banner", "-loglevel", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=" + getVideoWidth() + "x" + getVideoHeight() + ":rate=" + fps));
        int rate = getAudioSamplingRate() > 0 ? getAudioSamplingRate() : 8000;
        if (hasAudio) cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:sample_rate=" + rate));
        cmd.addAll(Arrays.asList("-t", String.format(Locale.ROOT, "%.3f", seconds), "-pix_fmt", "yuv420p",
                "-c:v", "libx264", "-preset", "ultrafast", "-g", String.valueOf(fps)));
        if (getVideoEncodingBitRate() > 0) cmd.addAll(Arrays.asList("-b:v", String.valueOf(getVideoEncodingBitRate())));
        if (hasAudio) {
            cmd.addAll(Arrays.asList("-c:a", "aac", "-ac", String.valueOf(getAudioChannels() > 0 ? getAudioChannels() : 1)));
            if (getAudioEncodingBitRate() > 0) cmd.addAll(Arrays.asList("-b:a", String.valueOf(getAudioEncodingBitRate())));
        }
        cmd.addAll(Arrays.asList("-f", "mp4", new File(getOutputPath()).getAbsolutePath()));
        run(cmd);
    }

    /** Runs a command and returns its output; fails with the output if it exits non-zero. */
    static String run(List<String> cmd) throws IOException {
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (!process.waitFor(120, TimeUnit.SECONDS)) { process.destroyForcibly(); throw new IOException("timed out: " + cmd); }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        if (process.exitValue() != 0) throw new IOException(String.join(" ", cmd) + " -> " + process.exitValue() + "\n" + out);
        return out;
    }
}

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
 * Stands for the device's MediaRecorder encoder (host stand-in, test class path only).
 * Robolectric's ShadowMediaRecorder keeps what the app configured (size, frame rate, bit rates, sources,
 * output path) but writes nothing and has no pause()/resume(). This shadow counts paused time and, on stop(),
 * writes a real MPEG-4 file of the recorded length with Debian's ffmpeg: H.264 testsrc video of the configured
 * size, frame rate and bit rate, plus an AAC sine track only when setAudioSource() was called.
 * Recorded length = Robolectric's clock (SystemClock, moved by ShadowLooper.idleFor) minus paused time;
 * wall time when that clock did not move.
 */
@Implements(MediaRecorder.class)
public class FfmpegMediaRecorder extends ShadowMediaRecorder {
    public static String ffmpeg = "ffmpeg";
    private boolean hasAudio;
    private long startClock, startWall, pausedClock, pausedWall, pauseClockAt = -1, pauseWallAt = -1;

    @Override @Implementation
    protected void setAudioSource(int source) {
        super.setAudioSource(source);
        hasAudio = true;
    }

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
        if (pauseClockAt < 0) {
            pauseClockAt = SystemClock.elapsedRealtime();
            pauseWallAt = System.nanoTime();
        }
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
        long ms = clockMs > 0 ? clockMs : wallMs;
        super.stop();
        try {
            writeFile(ms);
        } catch (IOException e) {
            throw new RuntimeException("stop failed.", e); // what the real MediaRecorder throws
        }
    }

    private void writeFile(long ms) throws IOException {
        int fps = getVideoFrameRate() > 0 ? getVideoFrameRate() : 30;
        int w = getVideoWidth() > 0 ? getVideoWidth() : 320, h = getVideoHeight() > 0 ? getVideoHeight() : 240;
        double seconds = Math.max(ms, 1000.0 / fps) / 1000.0;
        File out = new File(getOutputPath());
        List<String> cmd = new ArrayList<>(Arrays.asList(ffmpeg, "-hide_banner", "-loglevel", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=" + w + "x" + h + ":rate=" + fps));
        if (hasAudio) {
            int rate = getAudioSamplingRate() > 0 ? getAudioSamplingRate() : 44100;
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:sample_rate=" + rate));
        }
        cmd.addAll(Arrays.asList("-t", String.format(Locale.ROOT, "%.3f", seconds), "-pix_fmt", "yuv420p",
                "-c:v", "libx264", "-preset", "ultrafast"));
        if (getVideoEncodingBitRate() > 0) cmd.addAll(Arrays.asList("-b:v", String.valueOf(getVideoEncodingBitRate())));
        if (hasAudio) {
            cmd.addAll(Arrays.asList("-c:a", "aac", "-ac", String.valueOf(getAudioChannels() > 0 ? getAudioChannels() : 1)));
            if (getAudioEncodingBitRate() > 0) cmd.addAll(Arrays.asList("-b:a", String.valueOf(getAudioEncodingBitRate())));
        }
        cmd.addAll(Arrays.asList("-f", "mp4", out.getAbsolutePath()));
        run(cmd);
    }

    /** Runs a command, fails with its output if it exits non-zero. */
    static String run(List<String> cmd) throws IOException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (!p.waitFor(120, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IOException("timed out: " + cmd);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        if (p.exitValue() != 0) throw new IOException(String.join(" ", cmd) + " -> " + p.exitValue() + "\n" + out);
        return out;
    }
}

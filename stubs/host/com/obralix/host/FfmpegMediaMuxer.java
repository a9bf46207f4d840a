package com.obralix.host;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the device's media muxer (MediaMuxer's native MPEG-4 writer) under Robolectric, whose own muxer only
 * appends the raw sample bytes to the file. This one keeps the tracks' formats and the written samples and, on stop(),
 * writes a real MP4 to the path: the samples go with their times and key-frame flags into a Matroska file (H.264 and
 * AAC as a device's extractor or encoder hands them out: NAL units with start codes and SPS/PPS in csd-0/csd-1, raw AAC
 * frames with the AudioSpecificConfig in csd-0), which Debian's ffmpeg copies into the MP4 without re-encoding, with
 * the orientation hint as the video's display rotation. The file's times start at its earliest sample, as Android's
 * MPEG4Writer does. stop() without a written sample fails, as on a device.
 */
@Implements(MediaMuxer.class)
public class FfmpegMediaMuxer {
    private static final Map<String, String> CODECS = Map.of(
            MediaFormat.MIMETYPE_VIDEO_AVC, "V_MPEG4/ISO/AVC", MediaFormat.MIMETYPE_AUDIO_AAC, "A_AAC");
    private String path;
    private final List<MediaFormat> tracks = new ArrayList<>();
    private final List<long[]> times = new ArrayList<>(); // {track, timeUs, key frame}
    private final List<byte[]> data = new ArrayList<>();
    private int degrees;
    private boolean started;

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        if (path == null) throw new IllegalArgumentException("path must not be null");
        new FileOutputStream(path).close(); // created or emptied now, as on a device
        this.path = path;
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        if (started) throw new IllegalStateException("Muxer is not initialized.");
        if (!CODECS.containsKey(format.getString(MediaFormat.KEY_MIME))) {
            throw new IllegalArgumentException("Unsupported mime " + format.getString(MediaFormat.KEY_MIME));
        }
        tracks.add(format);
        return tracks.size() - 1;
    }

    @Implementation
    protected void setOrientationHint(int degrees) {
        if (degrees % 90 != 0 || degrees < 0 || degrees > 270) throw new IllegalArgumentException("Unsupported angle: " + degrees);
        if (started) throw new IllegalStateException("Can't set rotation degrees due to wrong state.");
        this.degrees = degrees;
    }

    @Implementation
    protected void start() {
        if (started || tracks.isEmpty()) throw new IllegalStateException("Can't start due to wrong state.");
        started = true;
    }

    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        if (trackIndex < 0 || trackIndex >= tracks.size()) throw new IllegalArgumentException("trackIndex is invalid");
        if (!started) throw new IllegalStateException("writeSampleData() is called in invalid state");
        byte[] sample = new byte[bufferInfo.size];
        ByteBuffer buffer = byteBuf.duplicate(); // read as the native muxer does, leaving the caller's position alone
        buffer.clear();
        buffer.position(bufferInfo.offset);
        buffer.get(sample);
        times.add(new long[]{trackIndex, bufferInfo.presentationTimeUs, bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME});
        data.add(sample);
    }

    @Implementation
    protected void stop() {
        if (!started) throw new IllegalStateException("Can't stop due to wrong state.");
        started = false;
        if (data.isEmpty()) throw new IllegalStateException("Failed to stop the muxer");
        File mkv = null;
        try {
            mkv = File.createTempFile("muxer", ".mkv");
            writeMatroska(mkv);
            List<String> cmd = new ArrayList<>(Arrays.asList(FfmpegMediaRecorder.ffmpeg, "-hide_banner", "-loglevel", "error",
                    "-y", "-i", mkv.getPath(), "-map", "0", "-c", "copy"));
            if (degrees != 0) cmd.addAll(Arrays.asList("-metadata:s:v:0", "rotate=" + -degrees)); // ffmpeg counts counter-clockwise
            cmd.addAll(Arrays.asList("-f", "mp4", new File(path).getAbsolutePath()));
            FfmpegMediaRecorder.run(cmd);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to stop the muxer", e);
        } finally {
            if (mkv != null) mkv.delete();
        }
    }

    @Implementation
    protected void release() {
        started = false;
        times.clear();
        data.clear();
    }

    private void writeMatroska(File mkv) throws IOException {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(mkv))) {
            out.write(element(0x1A45DFA3, element(0x4282, "matroska".getBytes(StandardCharsets.US_ASCII)),
                    element(0x4287, number(2)), element(0x4285, number(2))));
            out.write(new byte[]{0x18, 0x53, (byte) 0x80, 0x67, 0x01, -1, -1, -1, -1, -1, -1, -1}); // Segment, size unknown
            out.write(element(0x1549A966, element(0x2AD7B1, number(1000)))); // Info: times in microseconds
            ByteArrayOutputStream entries = new ByteArrayOutputStream();
            for (int i = 0; i < tracks.size(); i++) {
                MediaFormat format = tracks.get(i);
                boolean video = format.getString(MediaFormat.KEY_MIME).startsWith("video/");
                ByteArrayOutputStream csd = new ByteArrayOutputStream();
                for (int k = 0; format.containsKey("csd-" + k); k++) {
                    ByteBuffer csdBuffer = format.getByteBuffer("csd-" + k).duplicate();
                    byte[] bytes = new byte[csdBuffer.remaining()];
                    csdBuffer.get(bytes);
                    csd.write(bytes);
                }
                entries.write(element(0xAE, element(0xD7, number(i + 1)), element(0x73C5, number(i + 1)),
                        element(0x83, number(video ? 1 : 2)),
                        element(0x86, CODECS.get(format.getString(MediaFormat.KEY_MIME)).getBytes(StandardCharsets.US_ASCII)),
                        element(0x63A2, csd.toByteArray()), video
                                ? element(0xE0, element(0xB0, number(format.getInteger(MediaFormat.KEY_WIDTH))),
                                        element(0xBA, number(format.getInteger(MediaFormat.KEY_HEIGHT))))
                                : element(0xE1, element(0xB5, ByteBuffer.allocate(8).putDouble(format.getInteger(MediaFormat.KEY_SAMPLE_RATE)).array()),
                                        element(0x9F, number(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT))))));
            }
            out.write(element(0x1654AE6B, entries.toByteArray()));
            long first = times.stream().mapToLong(time -> time[1]).min().getAsLong();
            for (int i = 0; i < times.size(); i++) { // one cluster per sample: its time, then the block
                long[] time = times.get(i);
                out.write(element(0x1F43B675, element(0xE7, number(time[1] - first)), element(0xA3,
                        new byte[]{(byte) (0x81 + time[0]), 0, 0, (byte) (time[2] != 0 ? 0x80 : 0)}, data.get(i))));
            }
        }
    }

    /** An EBML element: its id, its size in 8 bytes, then its content. */
    private static byte[] element(int id, byte[]... content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int shift = 24; shift >= 0; shift -= 8) if ((id >>> shift) != 0) out.write(id >>> shift);
        long size = 0;
        for (byte[] part : content) size += part.length;
        out.write(1);
        for (int shift = 48; shift >= 0; shift -= 8) out.write((int) (size >>> shift));
        for (byte[] part : content) out.write(part);
        return out.toByteArray();
    }

    private static byte[] number(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }
}

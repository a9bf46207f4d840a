/*
 * Reads a real media file for MediaExtractor calls under Robolectric. setDataSource runs ffprobe
 * once to build each audio or video track's MediaFormat and a per-track list of packet positions,
 * sizes, times and sync flags, and the sample calls then read packet bytes straight from the file
 * at those positions. Each track has a cursor, next, and only selected tracks take part, so the
 * selected track with the earliest pending time is the one reported, read or advanced, and seekTo
 * resets each selected cursor to a sync sample. For H.264 with avcC codec data, length prefixes
 * become four-byte start codes, both in csd-0/csd-1 and in each sample.
 */
package com.obralix.host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the device's media extractor (MediaExtractor's native MPEG-4 and audio parsers) under Robolectric, which
 * reads nothing from real files. This one lists a real file's audio and video tracks and their packets with Debian's
 * ffprobe and reads the samples from the file's bytes. Track formats carry the mime, duration, width and height or
 * sample rate and channel count, the largest sample size (max-input-size) and the codec data: H.264 SPS and PPS with
 * start codes in csd-0/csd-1, as a device gives them, other codecs' codec data in csd-0. Samples come as on a device:
 * H.264 NAL units with start codes instead of lengths, the selected tracks interleaved by time, and seekTo() moves
 * every selected track to its sync sample before, after or nearest to the time.
 */
@Implements(MediaExtractor.class)
public class FfprobeMediaExtractor {
    private static final byte[] START_CODE = {0, 0, 0, 1};
    private static final Map<String, String> MIMES = new HashMap<>();
    static {
        MIMES.put("h264", MediaFormat.MIMETYPE_VIDEO_AVC);
        MIMES.put("hevc", MediaFormat.MIMETYPE_VIDEO_HEVC);
        MIMES.put("aac", MediaFormat.MIMETYPE_AUDIO_AAC);
        MIMES.put("mp3", MediaFormat.MIMETYPE_AUDIO_MPEG);
    }

    private final List<MediaFormat> formats = new ArrayList<>();
    private final List<List<long[]>> samples = new ArrayList<>(); // per track, in file order: {pos, size, timeUs, sync}
    private int[] nalLengthSize, next;
    private boolean[] selected;
    private RandomAccessFile file;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        String out = FfmpegMediaRecorder.run(Arrays.asList(FfprobeMetadataRetriever.ffprobe, "-v", "error", "-show_data",
                "-show_entries", "stream=codec_type,codec_name,width,height,sample_rate,channels,duration,extradata"
                        + ":packet=stream_index,pts_time,size,pos,flags", "-of", "json", path));
        try {
            JSONObject probe = new JSONObject(out);
            JSONArray streams = probe.getJSONArray("streams");
            Map<Integer, Integer> trackOf = new HashMap<>();
            List<Integer> nal = new ArrayList<>();
            for (int i = 0; i < streams.length(); i++) {
                JSONObject stream = streams.getJSONObject(i);
                String type = stream.getString("codec_type"), codec = stream.optString("codec_name");
                if (!type.equals("video") && !type.equals("audio")) continue;
                MediaFormat format = new MediaFormat();
                format.setString(MediaFormat.KEY_MIME, MIMES.getOrDefault(codec, type + "/x-" + codec));
                if (stream.has("duration")) format.setLong(MediaFormat.KEY_DURATION, Math.round(stream.getDouble("duration") * 1e6));
                if (type.equals("video")) {
                    format.setInteger(MediaFormat.KEY_WIDTH, stream.getInt("width"));
                    format.setInteger(MediaFormat.KEY_HEIGHT, stream.getInt("height"));
                } else {
                    format.setInteger(MediaFormat.KEY_SAMPLE_RATE, stream.getInt("sample_rate"));
                    format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, stream.getInt("channels"));
                }
                byte[] extradata = hex(stream.optString("extradata"));
                nal.add(codec.equals("h264") && extradata.length > 6 && extradata[0] == 1 ? (extradata[4] & 3) + 1 : 0);
                if (nal.get(nal.size() - 1) > 0) { // avcC: SPS list, then PPS list
                    for (int k = 0, n = extradata[5] & 31, p = 6; k < 2; k++) {
                        ByteArrayOutputStream csd = new ByteArrayOutputStream();
                        for (int j = 0; j < n; p += 2 + ((extradata[p] & 255) << 8 | extradata[p + 1] & 255), j++) {
                            csd.write(START_CODE);
                            csd.write(extradata, p + 2, (extradata[p] & 255) << 8 | extradata[p + 1] & 255);
                        }
                        format.setByteBuffer("csd-" + k, ByteBuffer.wrap(csd.toByteArray()));
                        if (k == 0) n = extradata[p++] & 255;
                    }
                } else if (extradata.length > 0) {
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(extradata));
                }
                trackOf.put(i, formats.size());
                formats.add(format);
                samples.add(new ArrayList<>());
            }
            JSONArray packets = probe.getJSONArray("packets");
            for (int i = 0; i < packets.length(); i++) {
                JSONObject packet = packets.getJSONObject(i);
                Integer track = trackOf.get(packet.getInt("stream_index"));
                if (track == null) continue;
                samples.get(track).add(new long[]{packet.getLong("pos"), packet.getLong("size"),
                        Math.round(packet.getDouble("pts_time") * 1e6), packet.getString("flags").indexOf('K') >= 0 ? 1 : 0});
                MediaFormat format = formats.get(track);
                int size = packet.getInt("size"), n = nal.get(track);
                if (n > 0) size += (4 - n) * size / (n + 1); // start codes outgrow NAL lengths shorter than 4 bytes
                if (size > (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 0)) {
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, size);
                }
            }
            nalLengthSize = nal.stream().mapToInt(Integer::intValue).toArray();
        } catch (JSONException e) {
            throw new IOException("Failed to instantiate extractor.", e);
        }
        next = new int[formats.size()];
        selected = new boolean[formats.size()];
        file = new RandomAccessFile(path, "r");
    }

    /** The bytes of ffprobe's hex dump ("00000000: 0164 000b ffe1 ...  .d......"). */
    private static byte[] hex(String dump) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (String line : dump.split("\n")) {
            if (line.length() < 10) continue;
            String digits = line.substring(10, Math.min(50, line.length())).replace(" ", "");
            for (int i = 0; i + 1 < digits.length(); i += 2) bytes.write(Integer.parseInt(digits.substring(i, i + 2), 16));
        }
        return bytes.toByteArray();
    }

    @Implementation
    protected int getTrackCount() { return formats.size(); }

    @Implementation
    protected MediaFormat getTrackFormat(int index) { return new MediaFormat(formats.get(index)); }

    @Implementation
    protected void selectTrack(int index) { selected[index] = true; }

    /** The selected track whose next sample has the earliest time, or -1 at the end. */
    @Implementation
    protected int getSampleTrackIndex() {
        int best = -1;
        for (int t = 0; t < formats.size(); t++) {
            if (selected[t] && next[t] < samples.get(t).size()
                    && (best < 0 || samples.get(t).get(next[t])[2] < samples.get(best).get(next[best])[2])) best = t;
        }
        return best;
    }

    private long[] current() {
        int track = getSampleTrackIndex();
        return track < 0 ? null : samples.get(track).get(next[track]);
    }

    @Implementation
    protected long getSampleTime() {
        long[] sample = current();
        return sample == null ? -1 : sample[2];
    }

    @Implementation
    protected int getSampleFlags() {
        long[] sample = current();
        return sample == null ? -1 : sample[3] != 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected int readSampleData(ByteBuffer byteBuf, int offset) {
        int track = getSampleTrackIndex();
        if (track < 0) return -1;
        long[] sample = samples.get(track).get(next[track]);
        byte[] data = new byte[(int) sample[1]];
        try {
            file.seek(sample[0]);
            file.readFully(data);
        } catch (IOException e) {
            return -1;
        }
        if (nalLengthSize[track] > 0) { // NAL lengths -> start codes
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int p = 0; p < data.length; ) {
                int len = 0;
                for (int i = 0; i < nalLengthSize[track]; i++) len = len << 8 | data[p++] & 255;
                out.write(START_CODE, 0, 4);
                out.write(data, p, len);
                p += len;
            }
            data = out.toByteArray();
        }
        byteBuf.clear();
        byteBuf.position(offset);
        byteBuf.put(data);
        byteBuf.limit(offset + data.length).position(offset);
        return data.length;
    }

    @Implementation
    protected boolean advance() {
        int track = getSampleTrackIndex();
        if (track < 0) return false;
        next[track]++;
        return getSampleTrackIndex() >= 0;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        for (int t = 0; t < formats.size(); t++) {
            if (!selected[t]) continue;
            List<long[]> trackSamples = samples.get(t);
            int before = -1, after = -1;
            for (int i = 0; i < trackSamples.size(); i++) {
                if (trackSamples.get(i)[3] == 0) continue;
                if (trackSamples.get(i)[2] <= timeUs) before = i;
                if (trackSamples.get(i)[2] >= timeUs && after < 0) after = i;
            }
            if (before < 0) before = after;
            if (after < 0) after = before;
            boolean useBefore = mode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC || mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC
                    && before >= 0 && timeUs - trackSamples.get(before)[2] <= trackSamples.get(after)[2] - timeUs;
            next[t] = before < 0 ? trackSamples.size() : useBefore ? before : after;
        }
    }

    @Implementation
    protected void release() {
        try {
            if (file != null) file.close();
        } catch (IOException ignored) {
        }
        file = null;
    }
}

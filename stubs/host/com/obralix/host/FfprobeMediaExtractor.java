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
                JSONObject s = streams.getJSONObject(i);
                String type = s.getString("codec_type"), codec = s.optString("codec_name");
                if (!type.equals("video") && !type.equals("audio")) continue;
                MediaFormat f = new MediaFormat();
                f.setString(MediaFormat.KEY_MIME, MIMES.getOrDefault(codec, type + "/x-" + codec));
                if (s.has("duration")) f.setLong(MediaFormat.KEY_DURATION, Math.round(s.getDouble("duration") * 1e6));
                if (type.equals("video")) {
                    f.setInteger(MediaFormat.KEY_WIDTH, s.getInt("width"));
                    f.setInteger(MediaFormat.KEY_HEIGHT, s.getInt("height"));
                } else {
                    f.setInteger(MediaFormat.KEY_SAMPLE_RATE, s.getInt("sample_rate"));
                    f.setInteger(MediaFormat.KEY_CHANNEL_COUNT, s.getInt("channels"));
                }
                byte[] x = hex(s.optString("extradata"));
                nal.add(codec.equals("h264") && x.length > 6 && x[0] == 1 ? (x[4] & 3) + 1 : 0);
                if (nal.get(nal.size() - 1) > 0) { // avcC: SPS list, then PPS list
                    for (int k = 0, n = x[5] & 31, p = 6; k < 2; k++) {
                        ByteArrayOutputStream csd = new ByteArrayOutputStream();
                        for (int j = 0; j < n; p += 2 + ((x[p] & 255) << 8 | x[p + 1] & 255), j++) {
                            csd.write(START_CODE);
                            csd.write(x, p + 2, (x[p] & 255) << 8 | x[p + 1] & 255);
                        }
                        f.setByteBuffer("csd-" + k, ByteBuffer.wrap(csd.toByteArray()));
                        if (k == 0) n = x[p++] & 255;
                    }
                } else if (x.length > 0) {
                    f.setByteBuffer("csd-0", ByteBuffer.wrap(x));
                }
                trackOf.put(i, formats.size());
                formats.add(f);
                samples.add(new ArrayList<>());
            }
            JSONArray packets = probe.getJSONArray("packets");
            for (int i = 0; i < packets.length(); i++) {
                JSONObject p = packets.getJSONObject(i);
                Integer t = trackOf.get(p.getInt("stream_index"));
                if (t == null) continue;
                samples.get(t).add(new long[]{p.getLong("pos"), p.getLong("size"),
                        Math.round(p.getDouble("pts_time") * 1e6), p.getString("flags").indexOf('K') >= 0 ? 1 : 0});
                MediaFormat f = formats.get(t);
                int size = p.getInt("size"), n = nal.get(t);
                if (n > 0) size += (4 - n) * size / (n + 1); // start codes outgrow NAL lengths shorter than 4 bytes
                if (size > (f.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? f.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 0)) {
                    f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, size);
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
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (String line : dump.split("\n")) {
            if (line.length() < 10) continue;
            String h = line.substring(10, Math.min(50, line.length())).replace(" ", "");
            for (int i = 0; i + 1 < h.length(); i += 2) b.write(Integer.parseInt(h.substring(i, i + 2), 16));
        }
        return b.toByteArray();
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
        int t = getSampleTrackIndex();
        return t < 0 ? null : samples.get(t).get(next[t]);
    }

    @Implementation
    protected long getSampleTime() {
        long[] s = current();
        return s == null ? -1 : s[2];
    }

    @Implementation
    protected int getSampleFlags() {
        long[] s = current();
        return s == null ? -1 : s[3] != 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected int readSampleData(ByteBuffer byteBuf, int offset) {
        int t = getSampleTrackIndex();
        if (t < 0) return -1;
        long[] s = samples.get(t).get(next[t]);
        byte[] data = new byte[(int) s[1]];
        try {
            file.seek(s[0]);
            file.readFully(data);
        } catch (IOException e) {
            return -1;
        }
        if (nalLengthSize[t] > 0) { // NAL lengths -> start codes
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int p = 0; p < data.length; ) {
                int len = 0;
                for (int i = 0; i < nalLengthSize[t]; i++) len = len << 8 | data[p++] & 255;
                b.write(START_CODE, 0, 4);
                b.write(data, p, len);
                p += len;
            }
            data = b.toByteArray();
        }
        byteBuf.clear();
        byteBuf.position(offset);
        byteBuf.put(data);
        byteBuf.limit(offset + data.length).position(offset);
        return data.length;
    }

    @Implementation
    protected boolean advance() {
        int t = getSampleTrackIndex();
        if (t < 0) return false;
        next[t]++;
        return getSampleTrackIndex() >= 0;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        for (int t = 0; t < formats.size(); t++) {
            if (!selected[t]) continue;
            List<long[]> s = samples.get(t);
            int before = -1, after = -1;
            for (int i = 0; i < s.size(); i++) {
                if (s.get(i)[3] == 0) continue;
                if (s.get(i)[2] <= timeUs) before = i;
                if (s.get(i)[2] >= timeUs && after < 0) after = i;
            }
            if (before < 0) before = after;
            if (after < 0) after = before;
            boolean useBefore = mode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC || mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC
                    && before >= 0 && timeUs - s.get(before)[2] <= s.get(after)[2] - timeUs;
            next[t] = before < 0 ? s.size() : useBefore ? before : after;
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

package com.obralix.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Stands for the device's media metadata service (MediaMetadataRetriever's native extractor and frame decoder)
 * under Robolectric, which answers only values a test registered. This one reads real files with Debian's
 * ffprobe/ffmpeg: duration (ms), video width, height and rotation, and frames at a time (the key frame before,
 * after or nearest to it for the *_SYNC options, the exact frame for OPTION_CLOSEST; upright, as on a device).
 * Values registered through addMetadata/addFrame still win.
 */
@Implements(MediaMetadataRetriever.class)
public class FfprobeMetadataRetriever extends ShadowMediaMetadataRetriever {
    static String ffprobe = "ffprobe";
    private String path;
    private Map<Integer, String> probed;

    @Override @Implementation
    protected void setDataSource(String path) {
        super.setDataSource(path);
        if (!new File(path).isFile()) throw new IllegalArgumentException("setDataSource failed: no file " + path);
        this.path = path;
        probed = null;
    }

    @Override @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        super.setDataSource(fd, offset, length);
        try { // copy the bytes out; the fd stays open (the app owns it)
            File tmp = File.createTempFile("mmr", ".media");
            tmp.deleteOnExit();
            FileChannel in = new FileInputStream(fd).getChannel();
            try (FileChannel out = FileChannel.open(tmp.toPath(), StandardOpenOption.WRITE)) {
                in.transferTo(offset, Math.min(length, in.size() - offset), out);
            }
            path = tmp.getPath();
            probed = null;
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override @Implementation
    protected String extractMetadata(int key) {
        String value = super.extractMetadata(key);
        // A registered rotation of "0" does not win here: the probed rotation replaces it, so a
        // test that adds rotation "0" for a clip whose stream carries a display matrix still reads
        // the probed value, e.g. "90".
        if (value != null && !(key == MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION && value.equals("0"))) return value;
        if (path == null) return value;
        if (probed == null) probed = probe(path);
        return probed.getOrDefault(key, value);
    }

    @Override @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        Bitmap bitmap = super.getFrameAtTime(timeUs, option);
        return bitmap != null ? bitmap : frame(timeUs, option);
    }

    @Override @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
        // The BitmapParams are ignored in this stub, so the frame always comes back in the config
        // BitmapFactory decodes the PNG into; Android honours the preferred config set on the
        // params.
        return getFrameAtTime(timeUs, option);
    }

    @Override @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
        Bitmap frame = getFrameAtTime(timeUs, option);
        if (frame == null) return null;
        float scale = Math.min(dstWidth / (float) frame.getWidth(), dstHeight / (float) frame.getHeight());
        return Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale), Math.round(frame.getHeight() * scale), true);
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
            MediaMetadataRetriever.BitmapParams params) {
        // The BitmapParams are dropped here as in the three-argument form, so a preferred bitmap
        // config set by the caller has no effect, unlike Android.
        return getScaledFrameAtTime(timeUs, option, dstWidth, dstHeight);
    }

    private Bitmap frame(long timeUs, int option) {
        if (path == null) return null;
        try {
            double seconds = Math.max(timeUs, 0) / 1e6;
            if (option != MediaMetadataRetriever.OPTION_CLOSEST) seconds = syncFrameTime(seconds, option);
            if (Double.isNaN(seconds)) return null;
            File png = File.createTempFile("frame", ".png");
            // -seek_timestamp: -ss in stream time, as ffprobe's pts_time; just before it, so the frame at that time is kept
            FfmpegMediaRecorder.run(Arrays.asList(FfmpegMediaRecorder.ffmpeg, "-hide_banner", "-loglevel", "error", "-y",
                    "-seek_timestamp", "1", "-ss", String.format(Locale.ROOT, "%.6f", Math.max(seconds - 0.0005, 0)),
                    "-i", path, "-frames:v", "1", "-c:v", "png", png.getPath()));
            Bitmap frame = png.length() > 0 ? BitmapFactory.decodeFile(png.getPath()) : null;
            png.delete();
            return frame;
        } catch (IOException e) {
            return null;
        }
    }

    /** The time of the key frame at or before (PREVIOUS_SYNC), at or after (NEXT_SYNC) or nearest to seconds; NaN if none. */
    private double syncFrameTime(double seconds, int option) throws IOException {
        String out = FfmpegMediaRecorder.run(Arrays.asList(ffprobe, "-v", "error", "-select_streams", "v:0",
                "-skip_frame", "nokey", "-show_entries", "frame=pts_time", "-of", "csv=p=0", path));
        double prev = Double.NaN, next = Double.NaN;
        for (String line : out.split("\n")) {
            double keyTime;
            try { keyTime = Double.parseDouble(line.trim().replace(",", "")); } catch (NumberFormatException e) { continue; }
            if (keyTime <= seconds + 1e-6) prev = keyTime;
            if (keyTime >= seconds - 1e-6 && Double.isNaN(next)) next = keyTime;
        }
        if (option == MediaMetadataRetriever.OPTION_PREVIOUS_SYNC) return prev;
        if (option == MediaMetadataRetriever.OPTION_NEXT_SYNC || Double.isNaN(prev)) return next;
        return Double.isNaN(next) || seconds - prev <= next - seconds ? prev : next;
    }

    private static Map<Integer, String> probe(String path) {
        Map<Integer, String> metadata = new HashMap<>();
        String out;
        try {
            out = FfmpegMediaRecorder.run(Arrays.asList(ffprobe, "-v", "error", "-show_entries",
                    "format=duration:stream=codec_type,width,height:stream_side_data=rotation", "-of", "flat", path));
        } catch (IOException e) {
            return metadata; // not media: every key answers null
        }
        Map<String, String> fields = new HashMap<>();
        for (String line : out.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) fields.put(line.substring(0, eq), line.substring(eq + 1).replace("\"", ""));
        }
        String duration = fields.get("format.duration");
        if (duration != null && !duration.equals("N/A")) {
            metadata.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(Math.round(Double.parseDouble(duration) * 1000)));
        }
        for (int i = 0; fields.containsKey("streams.stream." + i + ".codec_type"); i++) {
            String video = "streams.stream." + i + ".";
            if (!fields.get(video + "codec_type").equals("video")) continue;
            metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, fields.get(video + "width"));
            metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, fields.get(video + "height"));
            int rotation = 0;
            for (Map.Entry<String, String> field : fields.entrySet()) { // display matrix: -90 means "rotate 90 clockwise"
                if (field.getKey().startsWith(video + "side_data_list.") && field.getKey().endsWith(".rotation")) {
                    rotation = Math.floorMod(-(int) Math.round(Double.parseDouble(field.getValue())), 360);
                }
            }
            metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(rotation));
            break;
        }
        return metadata;
    }
}

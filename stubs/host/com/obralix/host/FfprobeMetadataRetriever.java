package com.obralix.host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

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
 * Stands for the device's media metadata reader (host stand-in, test class path only).
 * Answers MediaMetadataRetriever from the file itself: duration, video size and rotation from ffprobe, frames
 * from ffmpeg -> PNG -> BitmapFactory (real pixels under NATIVE graphics).
 * Values registered with ShadowMediaMetadataRetriever.addMetadata/addFrame still win.
 */
@Implements(MediaMetadataRetriever.class)
public class FfprobeMetadataRetriever extends ShadowMediaMetadataRetriever {
    public static String ffprobe = "ffprobe", ffmpeg = "ffmpeg";
    private String path;
    private Map<Integer, String> probed;

    @Override @Implementation
    protected void setDataSource(String p) {
        super.setDataSource(p);
        if (!new File(p).isFile()) throw new IllegalArgumentException("setDataSource failed: no file " + p);
        path = p;
        probed = null;
    }

    @Override @Implementation
    protected void setDataSource(Context context, Uri uri) {
        super.setDataSource(context, uri);
        if ("file".equals(uri.getScheme())) { path = uri.getPath(); probed = null; }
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
        String v = super.extractMetadata(key);
        if (v != null && !(key == MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION && v.equals("0"))) return v;
        if (path == null) return v;
        if (probed == null) probed = probe(path);
        return probed.getOrDefault(key, v);
    }

    @Override @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        Bitmap b = super.getFrameAtTime(timeUs, option);
        if (b != null || path == null) return b;
        try {
            File png = File.createTempFile("frame", ".png");
            boolean exact = option == MediaMetadataRetriever.OPTION_CLOSEST;
            FfmpegMediaRecorder.run(Arrays.asList(ffmpeg, "-hide_banner", "-loglevel", "error", "-y",
                    exact ? "-accurate_seek" : "-noaccurate_seek",
                    "-ss", String.format(Locale.ROOT, "%.6f", Math.max(timeUs, 0) / 1e6), "-i", path,
                    "-frames:v", "1", "-f", "image2", "-c:v", "png", png.getPath()));
            Bitmap frame = png.length() > 0 ? BitmapFactory.decodeFile(png.getPath()) : null;
            png.delete();
            return frame;
        } catch (IOException e) {
            return null;
        }
    }

    static Map<Integer, String> probe(String path) {
        Map<Integer, String> m = new HashMap<>();
        String out;
        try {
            out = FfmpegMediaRecorder.run(Arrays.asList(ffprobe, "-v", "error", "-show_entries",
                    "format=duration:stream=index,codec_type,width,height:stream_tags=rotate:stream_side_data=rotation",
                    "-of", "flat", path));
        } catch (IOException e) {
            return m; // not media: every key answers null
        }
        Map<String, String> kv = new HashMap<>();
        for (String line : out.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) kv.put(line.substring(0, eq), line.substring(eq + 1).replace("\"", ""));
        }
        String d = kv.get("format.duration");
        if (d != null && !d.equals("N/A")) {
            m.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(Math.round(Double.parseDouble(d) * 1000)));
        }
        String video = null;
        for (int i = 0; video == null && kv.containsKey("streams.stream." + i + ".codec_type"); i++) {
            if (kv.get("streams.stream." + i + ".codec_type").equals("video")) video = "streams.stream." + i + ".";
        }
        if (video != null) {
            m.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, kv.get(video + "width"));
            m.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, kv.get(video + "height"));
            int rotation = 0;
            for (Map.Entry<String, String> e : kv.entrySet()) { // display matrix: -90 means "rotate 90 clockwise"
                if (e.getKey().startsWith(video + "side_data_list.") && e.getKey().endsWith(".rotation")) {
                    rotation = Math.floorMod(-(int) Math.round(Double.parseDouble(e.getValue())), 360);
                }
            }
            if (rotation == 0 && kv.containsKey(video + "tags.rotate")) rotation = Integer.parseInt(kv.get(video + "tags.rotate"));
            m.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(rotation));
        }
        m.values().removeIf(v -> v == null);
        return m;
    }
}

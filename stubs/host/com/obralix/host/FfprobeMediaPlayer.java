package com.obralix.host;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stands for the device's media player service (MediaPlayer's native decoders and audio output) under Robolectric,
 * whose ShadowMediaPlayer plays only sources a test registered with a duration. This one plays real files: the data
 * source (a path, or a file:// or content:// Uri) gets its duration from Debian's ffprobe, so prepare(), getDuration(),
 * start(), pause(), seekTo(), getCurrentPosition() (moving with Robolectric's clock), isPlaying() and the completion
 * at the end answer as for that file. A missing file fails with FileNotFoundException and a file that is not media
 * with an IOException, as on a device. Durations registered through addMediaInfo still win.
 */
@Implements(MediaPlayer.class)
public class FfprobeMediaPlayer extends ShadowMediaPlayer {

    @Override @Implementation
    protected void setDataSource(String path) throws IOException {
        Uri uri = Uri.parse(path); // a file:// string plays as its path, as on a device
        probe("file".equals(uri.getScheme()) ? uri.getPath() : path, DataSource.toDataSource(path));
        super.setDataSource(path);
    }

    @Override @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers, List<HttpCookie> cookies)
            throws IOException {
        String path = uri.getPath();
        if ("content".equals(uri.getScheme())) { // read through the resolver, as the device's player does
            File copy = File.createTempFile("player", ".media");
            copy.deleteOnExit();
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null) throw new FileNotFoundException(uri.toString());
                Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            path = copy.getPath();
        }
        probe(path, DataSource.toDataSource(context, uri, headers, cookies));
        super.setDataSource(context, uri, headers, cookies);
    }

    private static void probe(String path, DataSource source) throws IOException {
        if (getMediaInfo(source) != null) return;
        if (path == null || !new File(path).isFile()) throw new FileNotFoundException(path);
        double seconds;
        try {
            seconds = Double.parseDouble(FfmpegMediaRecorder.run(Arrays.asList(FfprobeMetadataRetriever.ffprobe, "-v", "error",
                    "-show_entries", "format=duration", "-of", "csv=p=0", path)).trim());
        } catch (IOException | NumberFormatException e) {
            throw new IOException("Prepare failed.: status=0x1", e); // not media
        }
        addMediaInfo(source, new MediaInfo((int) Math.round(seconds * 1000), 0));
    }
}

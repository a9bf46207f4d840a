package lib.utils.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Hands a finished file to the system media scanner so galleries list it.
 */
public class MediaScanner {

    public static void scan(Context context, Uri uri) {
        if (uri == null || uri.getPath() == null) {
            return;
        }
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{uri.getPath()}, null, null);
    }
}

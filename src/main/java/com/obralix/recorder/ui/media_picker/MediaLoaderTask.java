/*
 * Loads entries from the device media store on a background thread and hands each one to a
 * listener on the main thread. doInBackground picks the query by mediaType: 1 reads images and
 * then videos, 0 reads audio, and any other value reads nothing. Each row becomes a MediaObj sent
 * through publishProgress, so onProgressUpdate delivers items one at a time as they are read, and
 * onPostExecute then signals the end. The listener must be set before execution for items to be
 * seen; with none set, results are dropped without error.
 */
package com.obralix.recorder.ui.media_picker;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

public class MediaLoaderTask extends AsyncTask<Void, MediaObj, Void> {
    private final Context context;
    private final int mediaType;
    private MediaLoadListener listener;

    public MediaLoaderTask(Context context, int mediaType) {
        this.context = context;
        this.mediaType = mediaType;
    }


    /**
     * Queries every column of external audio sorted by title key, then walks the cursor from the
     * last row to the first, so items are published in reverse title-key order. Rows whose display
     * name fails isAudioFile are skipped, and kept rows get type 1. The cursor is closed only
     * after the loop has finished.
     */
    private void loadAudioFiles() {

        String[] projection = null;
        Cursor audiocursor = context.getContentResolver()
                .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                        MediaStore.Audio.Media.TITLE_KEY);
        // An empty result gives max -1, so the loop body never runs and only the cursor is closed.
        int max = audiocursor.getCount() - 1;
        for (int i = max; i >= 0; i--) {
            audiocursor.moveToPosition(i);
            String fileName = audiocursor.getString(audiocursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
            if (isAudioFile(fileName)) {
                MediaObj mediaObj = new MediaObj();
                mediaObj.setType(1);
                mediaObj.setPath(audiocursor.getString(audiocursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
                mediaObj.setName(fileName);
                mediaObj.setSize(audiocursor.getLong(audiocursor.getColumnIndex(MediaStore.MediaColumns.SIZE)));
                mediaObj.setDate(audiocursor.getLong(audiocursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED)));
                publishProgress(mediaObj);
            }
        }
        audiocursor.close();
    }

    public void setListener(MediaLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Runs on the main thread once per publishProgress call, and each call in this class passes
     * exactly one MediaObj, so only values[0] is read.
     */
    @Override
    protected void onProgressUpdate(MediaObj... values) {
        super.onProgressUpdate(values);
        if (listener != null) {
            listener.onMediaLoaded(values[0]);
        }

    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Also runs when doInBackground returned early for a null context or an unknown mediaType,
        // so the listener still gets onLoadFinished with no items before it.
        super.onPostExecute(aVoid);
        if (listener != null)
            listener.onLoadFinished();
    }

    @Override
    protected Void doInBackground(Void... param) {
        // Without a context the content resolver cannot be reached, so the task ends with nothing
        // loaded.
        if (context == null)
            return null;
        if (mediaType == 1) {
            loadMediaFiles();
        } else if (mediaType == 0) {
            loadAudioFiles();
        }

        return null;
    }


    /**
     * Runs two passes on the calling thread: images first, published with type 0, then videos with
     * type 1, each cursor walked from its last row to its first. Only videos get a thumbnail,
     * decoded from the file path before publishing, so every image reaches the listener before any
     * video does and each video row costs a frame decode.
     */
    public void loadMediaFiles() {
        String[] imageProjection = {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_ADDED
        };
        Cursor imageCursor = context.getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection, null, null, null);
        int max = imageCursor.getCount() - 1;
        for (int i = max; i >= 0; i--) {
            imageCursor.moveToPosition(i);
            MediaObj mediaObj = new MediaObj();
            mediaObj.setType(0);
            mediaObj.setPath(imageCursor.getString(imageCursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
            mediaObj.setName(imageCursor.getString(imageCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
            mediaObj.setSize(imageCursor
                    .getLong(imageCursor.getColumnIndex(MediaStore.MediaColumns.SIZE)));
            mediaObj.setDate(imageCursor.getLong(imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED)));
            publishProgress(mediaObj);
        }
        imageCursor.close();

        String[] videoProjection = {MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATE_ADDED
        };
        Cursor videoCursor = context.getContentResolver()
                .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, null, null, null);
        int maxV = videoCursor.getCount() - 1;
        for (int i = maxV; i >= 0; i--) {
            videoCursor.moveToPosition(i);
            MediaObj mediaObj = new MediaObj();
            mediaObj.setType(1);
            mediaObj.setPath(videoCursor.getString(videoCursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
            mediaObj.setName(videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)));
            mediaObj.setSize(videoCursor
                    .getLong(videoCursor.getColumnIndex(MediaStore.MediaColumns.SIZE)));
            mediaObj.setDate(videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED)));

            //create thumbnail
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(mediaObj.getPath(),
                    MediaStore.Images.Thumbnails.MINI_KIND);
            // createVideoThumbnail can return null when no frame can be read; the item is
            // published either way, so a video's thumbnail may be null.
            mediaObj.setThumbnail(bitmap);
            publishProgress(mediaObj);
        }
        videoCursor.close();


    }


    /**
     * Matches on the file name's extension only, not on the file's content. A null or empty name
     * gives false, "track.mp3" gives true and "notes.txt" gives false.
     */
    public static boolean isAudioFile(String fileName) {

        if (TextUtils.isEmpty(fileName)) return false;

        boolean isAudio = false;
        if (fileName.toLowerCase().endsWith(".mp3") || fileName.toLowerCase().endsWith(".aac") ||
                fileName.endsWith(".ogg") || fileName.endsWith(".m4a")) {
            isAudio = true;
        }
        return isAudio;
    }


    public interface MediaLoadListener {
        void onMediaLoaded(MediaObj mediaObj);

        void onLoadFinished();
    }
}

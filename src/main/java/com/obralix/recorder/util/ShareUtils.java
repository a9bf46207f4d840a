/*
 * Opens the system share chooser for one file or several, turning each path into a shareable Uri
 * with toShareUri. Below Android N that is a file Uri; from N on it is a content Uri from
 * FileProvider. Each share method catches any exception, logs it, retries once with a rebuilt
 * intent, and prints a second failure instead of throwing. shareMediaItems and shareRecordItems
 * only collect paths and hand them to shareFiles.
 */
package com.obralix.recorder.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.obralix.recorder.model2.CropEffect;
import com.obralix.recorder.model2.MediaItem;
import com.obralix.screen.recorder.R;

import lib.util.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareUtils {
    public static void shareFile(Context pContext, String path, boolean hasBackToHome) {
        // With hasBackToHome false only the read-grant flag is kept, and the chooser then has no
        // NEW_TASK flag, so pContext has to be an Activity.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
        if (!hasBackToHome) {
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
        }
        // An empty or null path returns without showing anything.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("*/*");
            // toShareUri returns null when it can't build a Uri, and that null is put into the
            // extra as is.
            Uri screenshotUri = toShareUri(pContext, path);
            // setFlags replaces any flags already on the intent; the read grant lets the receiving
            // app open a content Uri.
            sharingIntent.setFlags(flags);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
            Intent shareIntent = Intent.createChooser(sharingIntent, pContext.getString(R.string.lbl_share));
            shareIntent.setFlags(flags);
            pContext.startActivity(shareIntent);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("*/*");
                sharingIntent.setFlags(flags);
                Uri screenshotUri = toShareUri(pContext, path);
                sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                Intent shareIntent = Intent.createChooser(sharingIntent, pContext.getString(R.string.lbl_share));
                shareIntent.setFlags(flags);
                pContext.startActivity(shareIntent);
            } catch (Exception e2) {
                e.printStackTrace();
            }
        }
    }

    public static void shareMediaItems(Context mContext, List<MediaItem> selectedImages) {
        List<String> filePaths = new ArrayList<>();
        for (MediaItem image : selectedImages) {
            filePaths.add(image.getPath());
        }
        shareFiles(mContext, filePaths);
    }

    public static void shareRecordItems(Context context, List<CropEffect> selectList) {
        List<String> filePaths = new ArrayList<>();
        for (CropEffect item : selectList) {
            filePaths.add(item.getPath());
        }
        shareFiles(context, filePaths);
    }

    /**
     * Same as shareFile without NEW_TASK, so it needs an Activity context.
     */
    public static void shareFileDefault(Context mContext, String pic) {
        shareFile(mContext, pic, false);
    }

    /**
     * The chooser always gets NEW_TASK and the read grant, so any Context works; a null or empty
     * path does nothing. The retry reuses the same sharingIntent and sets its type and stream
     * again.
     */
    public static void shareSingleFile(Context mContext, String pic) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        if (!TextUtils.isEmpty(pic)) {
            try {
                sharingIntent.setType("*/*");
                Uri screenshotUri = toShareUri(mContext, pic);
                sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                Intent shareIntent = Intent.createChooser(sharingIntent, mContext.getString(R.string.lbl_share));
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mContext.startActivity(shareIntent);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    sharingIntent.setType("*/*");
                    Uri screenshotUri = toShareUri(mContext, pic);
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                    Intent shareIntent = Intent.createChooser(sharingIntent, mContext.getString(R.string.lbl_share));
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mContext.startActivity(shareIntent);
                } catch (Exception er) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The inner ACTION_SEND_MULTIPLE intent carries the read grant and the chooser has no NEW_TASK
     * flag, so context should be an Activity. The retry rebuilds the Uri list without adding the
     * grant flag.
     */
    public static void shareFiles(Context context, List<String> filePaths) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            sharingIntent.setType("*/*");
            ArrayList<Uri> files = new ArrayList<>();

            for (String path : filePaths) {
                // Each path adds exactly one entry, null where conversion failed, so the list
                // keeps the order and size of filePaths.
                files.add(toShareUri(context, path));
            }

            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.lbl_share)));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                sharingIntent.setType("*/*");
                ArrayList<Uri> files = new ArrayList<>();

                for (String path : filePaths) {
                    files.add(toShareUri(context, path));
                }

                sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.lbl_share)));
            } catch (Exception er) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null for a null Context or a null or empty path. From Android N on, apps can't share
     * file Uris, so a content Uri is built through FileProvider under the authority
     * "<package>.provider". That provider has to be declared in the manifest with paths that cover
     * the file; a file outside them makes getUriForFile throw, which is logged and turned into
     * null.
     */
    public static Uri toShareUri(Context context, String pic) {
        if (context == null || pic == null || pic.isEmpty())
            return null;
        Uri uri;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(new File(pic));
            } else {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(pic));
            }
        } catch (Exception e) {
            AppLogger.logException(e);
            uri = null;
        }
        return uri;
    }
}

/*
 * Static helpers shared by the screens for dialogs, Glide image loading, dp conversion, storage
 * queries, screen sizes, the storage permission check and RecyclerView setup. Both storage checks
 * build on getAvailableStorageBytes, so each check queries the filesystem again instead of caching
 * a value. All three image loaders start from defaultImageOptions and swap in their own
 * placeholder. Every method is stateless, so calls can come in any order.
 */
package com.obralix.recorder.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.obralix.screen.recorder.R;

import java.io.File;

/**
 * Screen sizes, storage space, image loading and list setup used across the screens.
 */
public class DeviceUtils {
    /**
     * Below this much free space the recorder and the picture editor refuse to start.
     */
    private static final long LOW_STORAGE_BYTES = 100L * 1024 * 1024;

    /**
     * Built, not shown; the caller sets its content before showing it.
     */
    public static MaterialDialog buildOkDialog(Context context) {
        return new MaterialDialog.Builder(context)
                .positiveText(R.string.action_ok)
                .build();
    }

    public static RequestOptions defaultImageOptions() {
        // A fresh RequestOptions is built on each call, so a caller that chains placeholder() onto
        // it changes only its own copy. centerCrop fills the ImageView and trims the overflow, and
        // the gray color shows until the image arrives.
        return new RequestOptions().centerCrop().placeholder(android.R.color.darker_gray);
    }

    public static int dpToPixels(Context context, int dp) {
        // applyDimension returns a float scaled by the display density, and the cast truncates
        // toward zero: 5 dp at density 1.5 gives 7.5, which becomes 7 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Free bytes on the storage that holds the recordings.
     */
    public static long getAvailableStorageBytes() {
        // StatFs reads the filesystem under the external storage directory at the moment it is
        // built.
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        // Counts the bytes available to apps, which can be fewer than the blocks that are
        // physically free.
        return statFs.getAvailableBytes();
    }

    public static long getTotalStorage() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        return statFs.getTotalBytes();
    }

    public static boolean isStorageLow() {
        // LOW_STORAGE_BYTES is 104,857,600 bytes and the test is strict: 100,000,000 free counts
        // as low, and exactly 104,857,600 free does not.
        return getAvailableStorageBytes() < LOW_STORAGE_BYTES;
    }

    /**
     * True when at least the given number of bytes is free.
     */
    public static boolean hasEnoughStorage(long bytes) {
        // The bound is inclusive, so hasEnoughStorage(0) is true whenever the available count is
        // non-negative.
        return getAvailableStorageBytes() >= bytes;
    }

    public static int getScreenWidth(Context context) {
        // widthPixels follows the current orientation, so the value changes when the device
        // rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The height apps can use, without the system bars the display reserves.
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The full panel height, system bars included.
     */
    public static int getRealScreenHeight(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics overwrites dm with the full size of the default display.
        wm.getDefaultDisplay().getRealMetrics(dm);
        return dm.heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        // The platform dimension is looked up by name at runtime. getIdentifier returns 0 when the
        // name is not found, and the method then reports 0 instead of failing.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static boolean hasStoragePermission(Context context) {
        // Any result other than PERMISSION_GRANTED, a denial included, returns false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void loadImage(Context context, String path, int placeholderRes, ImageView imageView) {
        // The caller's placeholder replaces the gray default on this request's copy of the
        // options. The Uri overload below works the same way.
        Glide.with(context).load(path).apply(defaultImageOptions().placeholder(placeholderRes)).into(imageView);
    }

    public static void loadImage(Context context, Uri uri, int placeholderRes, ImageView imageView) {
        Glide.with(context).load(uri).apply(defaultImageOptions().placeholder(placeholderRes)).into(imageView);
    }

    /**
     * Shows the first frame of the video file.
     */
    public static void loadThumbnail(Context context, String videoPath, int placeholderRes, ImageView imageView) {
        // asBitmap together with frame(0) asks Glide's video decoder for the frame at time 0. The
        // path is wrapped as a file Uri first.
        Glide.with(context).asBitmap().load(Uri.fromFile(new File(videoPath)))
                .apply(defaultImageOptions().frame(0).placeholder(placeholderRes)).into(imageView);
    }

    public static void setupGridList(Context context, RecyclerView recyclerView, int spanCount) {
        // Tells the RecyclerView that adapter changes never alter its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
    }

    public static void setupVideoList(Context context, RecyclerView recyclerView) {
        recyclerView.setHasFixedSize(true);
        // A vertical list, not reversed, so the first item is at the top.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
    }
}

package com.obralix.photoeditor.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class BitmapUtils {

    /**
     * Draws the whole source view into an ARGB_8888 bitmap, then crops it to region's left, top,
     * width and height. Those bounds are relative to region's parent, so they must fall inside
     * source's size or the crop throws.
     */
    public static Bitmap captureViewRegion(View source, View region) {
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable bgDrawable = source.getBackground();
        // With no background the canvas is filled white first, so transparent areas come out
        // white, not clear.
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        source.draw(canvas);
        return Bitmap.createBitmap(bitmap, region.getLeft(), region.getTop(), region.getWidth(), region.getHeight());
    }

    public static boolean isPortrait(Bitmap bitmap) {
        if (bitmap == null) return false;
        // A square bitmap returns false, as does null.
        return bitmap.getWidth() < bitmap.getHeight();
    }

    // Pixelates the bitmap by shrinking it and scaling it back up, off the main thread
    public static Observable<Bitmap> pixelateAsync(Bitmap bitmap) {
        return Observable.just(bitmap)
                .map(new Function<Bitmap, Bitmap>() {
                    @Override
                    public Bitmap apply(Bitmap input) {
                        // Every input is squeezed to 100x100 whatever its aspect ratio, so a
                        // 400x200 image ends up with blocks 4 by 2 pixels.
                        int thumbnailSize = 100;
                        // Filtering is off in both scalings, so block edges stay hard.
                        Bitmap thumbnail = Bitmap.createScaledBitmap(input, thumbnailSize, thumbnailSize, false);
                        return Bitmap.createScaledBitmap(thumbnail, input.getWidth(), input.getHeight(), false);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }
}

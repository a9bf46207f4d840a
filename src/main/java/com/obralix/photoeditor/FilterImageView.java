package com.obralix.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The editor's image view. It keeps the original bitmap for a reset and hands out the bitmap it
 * shows now.
 */
public class FilterImageView extends AppCompatImageView {
    private Bitmap originBitmap;

    public FilterImageView(Context context) {
        super(context);
    }

    /**
     * The bitmap shown now, or null when no bitmap is shown.
     */
    public Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return null;
    }

    public Bitmap getOriginBitmap() {
        return originBitmap;
    }

    /**
     * Keeps the bitmap as the original and shows it.
     */
    public void setOriginBitmap(Bitmap originBitmap) {
        this.originBitmap = originBitmap;
        setImageBitmap(originBitmap);
    }
}

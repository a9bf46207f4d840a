/*
 * A font's path, name and Typeface; two FontInfo objects compare equal by typeface alone, and two
 * null typefaces count as equal.
 */
package com.obralix.recorder.util;

import android.graphics.Typeface;

public class FontInfo {
    public String path;
    public String name;
    public Typeface typeface;


    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FontInfo))
            return super.equals(obj);
        FontInfo desFont = (FontInfo) obj;
        if (typeface != null)
            return typeface.equals(desFont.typeface);
        return desFont.typeface == null;
    }

}

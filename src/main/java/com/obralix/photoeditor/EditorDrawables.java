package com.obralix.photoeditor;

/**
 * Drawables the editor sets, from the app's resources.
 */
public final class EditorDrawables {
    public static final int rounded_border_tv = R.drawable.rounded_border_tv;

    private EditorDrawables() {
    }
}

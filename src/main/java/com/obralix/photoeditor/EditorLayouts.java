package com.obralix.photoeditor;

/**
 * Layouts the editor inflates, from the app's resources.
 */
public final class EditorLayouts {
    public static final int view_photo_editor_text = R.layout.view_photo_editor_text;

    private EditorLayouts() {
    }
}

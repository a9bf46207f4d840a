package com.obralix.photoeditor;

/**
 * Styleable attributes of PhotoEditorView, from the app's resources.
 */
public final class EditorStyleables {
    public static final int[] PhotoEditorView = R.styleable.PhotoEditorView;
    public static final int PhotoEditorView_photo_src = R.styleable.PhotoEditorView_photo_src;

    private EditorStyleables() {
    }
}

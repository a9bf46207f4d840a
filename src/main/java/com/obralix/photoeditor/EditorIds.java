package com.obralix.photoeditor;

/**
 * View ids of the text layer layout (view_photo_editor_text), from the app's resources.
 */
public final class EditorIds {
    public static final int frmBorder = R.id.frmBorder;
    public static final int imgPhotoEditorClose = R.id.imgPhotoEditorClose;
    public static final int imgPhotoEditorEdit = R.id.imgPhotoEditorEdit;
    public static final int tvPhotoEditorText = R.id.tvPhotoEditorText;

    private EditorIds() {
    }
}

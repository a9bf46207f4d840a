package com.obralix.photoeditor;

/**
 * The editor's tools. Used as the key of PhotoEditor.toolStates and as the tag of text views.
 */
public enum ItemType {
    TEXT,
    BRUSH_DRAWING,
    CROP,
    MOSAIACS
}

/*
 * Single callback that receives the selected text layer.
 */
package com.obralix.photoeditor;

public interface TextSelectListener {
    void onTextSelected(TextLayer textLayer);
}

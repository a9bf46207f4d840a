/*
 * Callbacks for taps, rotation, movement, long presses and scaling of a text layer, each given
 * that layer.
 */
package com.obralix.photoeditor;

public interface TextGestureListener {
    void onTextTap(TextLayer textLayer);

    void onTextRotate(TextLayer textLayer, float rotation);

    void onTextMove(TextLayer textLayer, float x, float y);

    void onTextLongPress(TextLayer textLayer);

    void onTextScale(TextLayer textLayer, float scale);
}

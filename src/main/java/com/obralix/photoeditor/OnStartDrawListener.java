/*
 * Callback fired when a drawing view starts a new stroke.
 */
package com.obralix.photoeditor;

public interface OnStartDrawListener {
    void onStartDraw();
}

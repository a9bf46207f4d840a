/*
 * Marker interface with no members; RatioFrameLayout implements it.
 */
package com.obralix.recorder.ui.base.view;

public interface Ratioable {
}

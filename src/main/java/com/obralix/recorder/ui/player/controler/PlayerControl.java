package com.obralix.recorder.ui.player.controler;

/**
 * Marker interface for player control views.
 */
public interface PlayerControl {
}

/*
 * Text overlay for a video: the string, its font info, a time window, position, alignment, size
 * and track. Effect passes a list of these to VideoUtils.buildDrawTextArgs.
 */
package com.obralix.recorder.edit.model;

import com.obralix.photoeditor.PhotoEditorView;
import com.obralix.recorder.util.FontInfo;

public class TextEffect {
    public String text;
    public FontInfo caption;
    public long startTime;
    public long endTime;
    public float positionX;
    public float positionY;
    public int alignment = 0;
    public float fontSize = PhotoEditorView.DEFAULT_TEXT_SIZE;
    public int trackIndex;

    public long clipId;

    /**
     * Starts the track at -1, while the no-arg constructor leaves it at 0.
     */
    public TextEffect(String text) {
        this.trackIndex = -1;
        this.text = text;
    }

    /**
     * Font path, or an empty string when no font is set.
     */
    public String getSubtitle() {
        return caption == null ? "" : caption.path;
    }

    /**
     * Returns this so that calls can be chained.
     */
    public TextEffect setClipId(long id) {
        this.clipId = id;
        return this;
    }

    public long getClipId() {
        return clipId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Font name, or empty when the font or its name is missing.
     */
    public CharSequence getTitle() {
        return caption == null || caption.name == null ? "" : caption.name;
    }

    public TextEffect() {
    }
}

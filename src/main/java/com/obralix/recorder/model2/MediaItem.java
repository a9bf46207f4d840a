/*
 * Plain list entry for a media file: name, path, size, creation time, video id, type, a sequence
 * number and a selection flag. All of these are set through the constructor or setters with no
 * checks. getId returns the fixed value 2000 for every instance, so it cannot tell items apart.
 */
package com.obralix.recorder.model2;

import com.obralix.recorder.common.Identifiable;

public class MediaItem implements Identifiable<MediaItem> {

    /**
     * Stays 0 until setSequence is called.
     */
    private long sequence = 0L;

    private String name;
    private String path;
    private long timeCreate;
    private long size;
    private long videoId;
    private boolean selected;
    private int type;

    public MediaItem(String name, long timeCreate, String path, long size) {
        this.name = name;
        this.timeCreate = timeCreate;
        this.path = path;
        this.size = size;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public long getSequence() {
        return sequence;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public long getTimeCreate() {
        return timeCreate;
    }

    public int getType() {
        return type;
    }

    public long getVideoId() {
        return videoId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTimeCreate(long timeCreate) {
        this.timeCreate = timeCreate;
    }

    public void setVideoId(long videoId) {
        this.videoId = videoId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Leaves the strings null and every number and flag at its default.
     */
    public MediaItem() {
    }

    @Override
    public int getId() {
        return 2000;
    }
}

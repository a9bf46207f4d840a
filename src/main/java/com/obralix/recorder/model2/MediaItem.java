package com.obralix.recorder.model2;

import com.obralix.recorder.common.Identifiable;

/**
 * A media entry; sequence starts at 0 and selected at false until set.
 */
public class MediaItem implements Identifiable<MediaItem> {

    private long sequence = 0L;

    private String name;
    private String path;
    private long duration;
    private long size;
    private long lastPlayed;
    private boolean selected;
    private int frameCount;

    public MediaItem(String name, long duration, String path, long size) {
        this.name = name;
        this.duration = duration;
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

    public long getDuration() {
        return duration;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public long getLastPlayed() {
        return lastPlayed;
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

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setLastPlayed(long lastPlayed) {
        this.lastPlayed = lastPlayed;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Leaves all fields at defaults: null name and path, zero sizes.
     */
    public MediaItem() {
    }

    /**
     * Every MediaItem returns 2000 whatever its fields, so all items share one id.
     */
    @Override
    public int getId() {
        return 2000;
    }
}

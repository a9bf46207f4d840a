package com.obralix.recorder.ui.ui.tool.base;

/**
 * One item on a track of the multi-track bar: an id (the effect's clipId) and a time span in ms.
 * The span is changed in place while the item is dragged or resized.
 */
public class TrackItem {
    public final long id;
    public final long clipId;
    public long startTime;
    public long endTime;
    private String text;

    public TrackItem(long id, long startTime, long endTime) {
        this.id = id;
        this.clipId = id;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getId() {
        return id;
    }

    public long getClipId() {
        return clipId;
    }

    public long getStart() {
        return startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEnd() {
        return endTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return "TrackItem{id=" + id + ", startTime=" + startTime + ", endTime=" + endTime + ", text=" + text + "}";
    }
}

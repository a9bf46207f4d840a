package com.obralix.recorder.ui.ui.tool.base;

/**
 * A piece placed on one track. Its two resize handles are sliderDuration ms wide, inside the
 * piece at each end.
 */
public class Piece extends TrackItem implements Comparable<Piece> {
    /**
     * Width of a resize handle, in ms.
     */
    public static long sliderDuration = 500;
    private int trackIndex;

    public Piece(long id, long startTime, long endTime) {
        super(id, startTime, endTime);
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    public boolean contains(long time) {
        return time >= startTime && time <= endTime;
    }

    public boolean isOnLeftHandle(long time) {
        return time >= startTime && time < startTime + sliderDuration;
    }

    public boolean isOnRightHandle(long time) {
        return time <= endTime && time > endTime - sliderDuration;
    }

    @Override
    public int compareTo(Piece other) {
        return Long.compare(startTime, other.startTime);
    }
}

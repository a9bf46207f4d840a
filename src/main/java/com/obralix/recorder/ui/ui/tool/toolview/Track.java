/*
 * Holds the pieces placed on one timeline track and the track's duration, and answers time queries
 * over them. It reports which piece covers a time, the free gap around a time, and whether a new
 * item may start at a time. Pieces stay in insertion order; findNeighbours sorts a copy.
 */
package com.obralix.recorder.ui.ui.tool.toolview;

import android.util.Pair;

import com.obralix.recorder.ui.ui.tool.base.Piece;
import com.obralix.recorder.ui.ui.tool.base.TrackItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Track {
    private List<Piece> pieces = new ArrayList<Piece>();
    private long duration;

    public long getDuration() {
        return duration;
    }

    /**
     * Returns the live list, so a caller that changes it changes this track.
     */
    public List<Piece> getPieces() {
        return pieces;
    }

    /** finds a piece intersecting a certain time */
    public TrackItem pieceAt(long timeMs) {
        // Scans in list order, and the first match wins.
        for (final Piece it : pieces) {
            // Both ends are inclusive, so a time equal to one piece's end and another's start
            // returns whichever comes first in the list.
            if (timeMs >= it.startTime
                    && timeMs <= it.endTime) {
                return it;
            }
        }
        return null;
    }

    /** find the neighbour pieces to a given time */
    public Pair<Long, Long> findNeighbours(long timeMs) {
        // With no piece before or after the time, the gap runs from 0 to duration.
        long previousMs = 0;
        long nextMs = duration;
        List<Piece> allPieces = new ArrayList<>(pieces);
        // Sorting uses Piece's own ordering and leaves the stored list untouched.
        Collections.sort(allPieces);
        for (final TrackItem it : allPieces) {
            // A piece containing the time moves neither bound. Example: pieces 1000..2000 and
            // 5000..6000 with duration 10000 and time 3000 give (2000, 5000).
            if (it.endTime <= timeMs) {
                previousMs = Math.max(previousMs, it.endTime);
            }
            if (it.startTime >= timeMs) {
                nextMs = Math.min(nextMs, it.startTime);
            }
        }
        return new Pair<>(previousMs, nextMs);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\n");
        for (TrackItem trackItem : pieces) {
            stringBuilder.append(trackItem).append("\n");
        }
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    /** check if the track can place an item at a certain time in milliseconds */
    public boolean canPlaceAt(long newTimeMs) {
        long nextTimeMs = duration;
        for (TrackItem piece : pieces) {
            // The end is exclusive here, so a new item may start exactly where a piece ends.
            boolean isIn = newTimeMs >= piece.startTime && newTimeMs < piece.endTime;
            if (isIn) {
                return false;
            } else if (newTimeMs <= piece.endTime && newTimeMs < piece.startTime) {
                // nearest start of a piece after the given time
                nextTimeMs = Math.min(nextTimeMs, piece.startTime);
            }
        }
        // At least one second must remain before the next piece start or the track end. Example:
        // with one piece 2000..3000 and duration 10000, time 1500 gets next 2000 and a gap of 500,
        // so false. Time 3000 keeps next at 10000 for a gap of 7000, so true.
        long gapMs = nextTimeMs - newTimeMs;
        if (gapMs < 1000) {
            return false;
        }
        return true;
    }

    public Piece pieceById(long id) {
        for (Piece piece : pieces) {
            if (piece.id == id) {
                return piece;
            }
        }
        return null;
    }

    public void addPiece(Piece piece) {
        // Appends without checking for overlap or order.
        pieces.add(piece);
    }
}

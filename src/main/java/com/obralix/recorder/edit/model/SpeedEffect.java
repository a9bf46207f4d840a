/*
 * Parcelable span of the timeline, positionLeft..positionRight, played at a speed factor, with a
 * clip id and a track index. Effect sorts lists of these by left edge and adds their scaled
 * lengths to the gaps between them to get the output duration. The Parcel constructor reads the
 * fields in the same order writeToParcel writes them, so a field added to one must be added to the
 * other at the same place.
 */
package com.obralix.recorder.edit.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SpeedEffect implements Parcelable {
    public long clipId;
    public long positionLeft;
    public long positionRight;
    /**
     * Divides the span length: 1 keeps it, values above 1 shorten it, and values below 1 lengthen
     * it.
     */
    public float speed = 1f;
    public int trackIndex;

    public SpeedEffect(long id) {
        this.clipId = id;
    }

    /**
     * Divides the span by speed and truncates: speed 1.5 over 1000..2000 gives 666.
     */
    public long getScaledDuration() {
        float scaledLength = (positionRight - positionLeft) / speed;
        return (long) scaledLength;
    }

    public float getSpeed() {
        return speed;
    }

    public long getPositionRight() {
        return positionRight;
    }

    public long getPositionLeft() {
        return positionLeft;
    }

    @Override
    public String toString() {
        return "SpeedEffect{" +
                "id=" + clipId +
                ", positionLeft=" + positionLeft +
                ", positionRight=" + positionRight +
                ", speed=" + speed +
                ", trackIndex=" + trackIndex +
                '}';
    }

    public static final Creator<SpeedEffect> CREATOR = new Creator<SpeedEffect>() {
        @Override
        public SpeedEffect createFromParcel(Parcel in) {
            return new SpeedEffect(in);
        }

        @Override
        public SpeedEffect[] newArray(int size) {
            return new SpeedEffect[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.clipId);
        dest.writeLong(this.positionLeft);
        dest.writeLong(this.positionRight);
        dest.writeFloat(this.speed);
        dest.writeInt(this.trackIndex);
    }

    /**
     * Leaves clipId and both positions at 0 and speed at 1.
     */
    public SpeedEffect() {
    }

    public SpeedEffect(Parcel in) {
        this.clipId = in.readLong();
        this.positionLeft = in.readLong();
        this.positionRight = in.readLong();
        this.speed = in.readFloat();
        this.trackIndex = in.readInt();
    }
}

/*
 * Parcelable record of one music clip on the timeline: the part of the music file
 * (musicStartTime..musicEndTime) that plays over a span of the video
 * (positionLeft..positionRight), with volumes, looping and track. fitToDuration and clampEndTime
 * shorten the music range to fit the span. equals compares the placement fields but not clipId,
 * audioVolume or duration. writeToParcel and the Parcel constructor handle the same fields in the
 * same order, and that order must stay matched.
 */
package com.obralix.recorder.edit.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.obralix.recorder.util.FloatUtils;

public class MusicSnippet implements Parcelable {
    public long clipId;
    public String musicPath;
    public String musicName;
    public long musicStartTime;
    public long musicEndTime;
    public long positionLeft;
    public long positionRight;
    public float musicVolume = 1f;
    public float audioVolume = 1f;
    public boolean looper = false;

    public int trackIndex;
    /**
     * Length that fitToDuration compares the music range and the span against.
     */
    public long duration;

    public MusicSnippet(long id) {
        this.clipId = id;
    }

    /**
     * Returns true when the music range is already trimmed (it starts after 0 or ends before
     * duration). Otherwise, when the span is shorter than duration, it sets musicEndTime so the
     * range matches the span and returns true. Example: start 0, end 0, span 2000..5000, duration
     * 8000 gives end 3000 and true. A span of 8000 or more returns false and changes nothing.
     */
    public boolean fitToDuration() {
        if (musicStartTime > 0 || (musicEndTime > 0 && musicEndTime < duration)) {
            return true;
        }
        // abs makes a span with swapped edges count the same.
        long length = Math.abs(positionRight - positionLeft);
        if (length < duration) {
            musicEndTime = musicStartTime + Math.abs(length);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Cuts the end so the music range is no longer than the span; a range already shorter is left
     * as is. Example: range 1000..6000 and span 0..3000 give intended 5000 and desired 3000, so
     * the end becomes 4000.
     */
    public long clampEndTime() {
        long intendedDuration = musicEndTime - musicStartTime;
        long desiredDuration = positionRight - positionLeft;
        if (desiredDuration < intendedDuration) {
            musicEndTime = musicEndTime - (intendedDuration - desiredDuration);
        }
        return musicEndTime;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also makes null compare unequal.
        if (!(obj instanceof MusicSnippet)) {
            return false;
        }
        MusicSnippet other = (MusicSnippet) obj;
        return TextUtils.equals(this.musicPath, other.musicPath)
                && TextUtils.equals(this.musicName, other.musicName)
                && this.musicStartTime == other.musicStartTime
                && this.musicEndTime == other.musicEndTime
                && this.positionLeft == other.positionLeft
                && this.positionRight == other.positionRight
                && FloatUtils.isFloatEqual(this.musicVolume, other.musicVolume)
                && this.looper == other.looper
                && this.trackIndex == other.trackIndex;
    }

    @Override
    public String toString() {
        return "MusicSnippetInfo{" +
                "id=" + clipId +
                ", musicPath='" + musicPath + '\'' +
                ", musicName='" + musicName + '\'' +
                ", musicStartTime=" + musicStartTime +
                ", musicEndTime=" + musicEndTime +
                ", positionLeft=" + positionLeft +
                ", positionRight=" + positionRight +
                ", musicVolume=" + musicVolume +
                ", audioVolume=" + audioVolume +
                ", looper=" + looper +
                ", trackIndex=" + trackIndex +
                ", duration=" + duration +
                '}';
    }

    public static final Creator<MusicSnippet> CREATOR = new Creator<MusicSnippet>() {
        @Override
        public MusicSnippet createFromParcel(Parcel in) {
            return new MusicSnippet(in);
        }

        @Override
        public MusicSnippet[] newArray(int size) {
            return new MusicSnippet[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.clipId);
        dest.writeString(this.musicPath);
        dest.writeString(this.musicName);
        dest.writeLong(this.musicStartTime);
        dest.writeLong(this.musicEndTime);
        dest.writeLong(this.positionLeft);
        dest.writeLong(this.positionRight);
        dest.writeFloat(this.musicVolume);
        dest.writeFloat(this.audioVolume);
        // Written as one byte, and read back with any nonzero value meaning true.
        dest.writeByte(this.looper ? (byte) 1 : (byte) 0);
        dest.writeInt(this.trackIndex);
        dest.writeLong(this.duration);
    }

    protected MusicSnippet(Parcel in) {
        this.clipId = in.readLong();
        this.musicPath = in.readString();
        this.musicName = in.readString();
        this.musicStartTime = in.readLong();
        this.musicEndTime = in.readLong();
        this.positionLeft = in.readLong();
        this.positionRight = in.readLong();
        this.musicVolume = in.readFloat();
        this.audioVolume = in.readFloat();
        this.looper = in.readByte() != 0;
        this.trackIndex = in.readInt();
        this.duration = in.readLong();
    }
}

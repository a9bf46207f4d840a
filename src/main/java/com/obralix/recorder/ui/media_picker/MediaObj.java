/*
 * Holds one media entry's path, name, size, date, type, selection flag and optional thumbnail;
 * MediaLoaderTask fills it with type 0 for images and 1 for videos and audio. It can be serialized
 * and it orders by date, newest first.
 */
package com.obralix.recorder.ui.media_picker;

import android.graphics.Bitmap;

import java.io.Serializable;

public class MediaObj implements Serializable, Comparable<MediaObj> {
    private String path;
    /**
     * Transient because a Bitmap is not serializable, so a deserialized copy has a null thumbnail.
     */
    private transient Bitmap thumbnail;
    private String name;
    private long size;
    private int type;
    /**
     * Set only from outside; loaded objects start unselected.
     */
    private boolean selected;
    private long date;

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public int getType() {
        return type;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public String toString() {
        return "MediaObj{" +
                "path='" + path + '\'' +
                ", thumbnail=" + thumbnail +
                ", name='" + name + '\'' +
                ", size=" + size +
                ", typeFile=" + type +
                ", isSelect=" + selected +
                ", date=" + date +
                '}';
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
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

    public void setDate(long date) {
        this.date = date;
    }

    public long getDate() {
        return date;
    }

    /**
     * Orders by descending date: with dates 200 and 100, the 200 object returns -1 and sorts
     * first, and equal dates return 0.
     */
    @Override
    public int compareTo(MediaObj mediaObj) {

        if (this.date > mediaObj.getDate()) {
            return -1;
        } else if (this.date < mediaObj.getDate()) {
            return 1;
        } else {
            return 0;
        }
    }

}

package com.obralix.recorder.edit.model;

/**
 * The crop rectangle of a crop effect, in video pixels: its size and its top-left corner.
 */
public class CropParams {
    private long width;
    private long height;
    private long left;
    private long top;

    public CropParams() {
    }

    public long getWidth() {
        return width;
    }

    public void setWidth(long width) {
        this.width = width;
    }

    public long getHeight() {
        return height;
    }

    public void setHeight(long height) {
        this.height = height;
    }

    /**
     * The left edge.
     */
    public long getX() {
        return left;
    }

    public void setLeft(long left) {
        this.left = left;
    }

    /**
     * The top edge.
     */
    public long getY() {
        return top;
    }

    public void setTop(long top) {
        this.top = top;
    }

    @Override
    public String toString() {
        return "CropParams{width=" + width + ", height=" + height + ", left=" + left + ", top=" + top + "}";
    }
}

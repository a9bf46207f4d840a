/*
 * Models one caption box as a center point, a size, a padding and a rotation in degrees, and
 * answers geometry questions about it. Bounds, rotated bounds, hit tests and the text origin are
 * computed fresh from those fields on each call, so moving or scaling an item leaves nothing
 * stale. Width and height start at 0, and this class changes them only by scaling. The wall
 * surface calls the per-axis scale methods when it is resized and scaleAll when a handle drag
 * resizes one item.
 */
package com.obralix.recorder.ui.ui.tool.sub.caption;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.obralix.recorder.app.AppManager;
import com.obralix.screen.recorder.R;

public class CaptionItem {
    long itemId;
    float centerX;
    float centerY;
    float width;
    float height;
    boolean visible = true;
    private float padding;
    float rotation;
    private Paint paint;

    public CaptionItem(float centerX, float centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
        paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setAntiAlias(true);
        // Padding comes from a dimension resource, so it is in pixels for the current density.
        // scaleAll scales it together with the box, while the per-axis scale methods leave it
        // unchanged.
        padding = AppManager.getInstance().getResources().getDimension(R.dimen.text_decor_default_space_size);
    }
    public void setItemId(long id) {
        itemId = id;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public float getPadding() {
        return padding;
    }

    public float getHeight() {
        return height;
    }

    public void setPadding(float padding) {
        this.padding = padding;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Returns the axis-aligned box that encloses the item after rotating it about its own center.
     * At 0 or 180 degrees this equals getBounds, at 90 degrees width and height swap, and at other
     * angles the box is larger than the item.
     */
    public RectF getRotatedBounds() {
        Matrix matrix = new Matrix();
        matrix.setRotate(getRotation(), centerX, centerY);
        RectF rotatedBounds = new RectF(getBounds());
        matrix.mapRect(rotatedBounds);
        return rotatedBounds;
    }

    public void scaleCenterY(float factor) {
        this.centerY *= factor;
    }

    public void scaleHeight(float factor) {
        this.height *= factor;
    }

    public void scaleAll(float factor) {
        this.width *= factor;
        this.height *= factor;
        this.padding *= factor;
    }

    public void scaleCenterX(float factor) {
        this.centerX *= factor;
    }

    public void scaleWidth(float factor) {
        this.width *= factor;
    }

    public long getItemId() {
        return itemId;
    }

    /**
     * The text anchor is one padding in from the left edge and two paddings down from the top.
     * Example: center (100,50), size 80x40 and padding 4 give (64, 38).
     */
    public float[] getTextOrigin() {
        return new float[]{centerX - width / 2 + padding, centerY - height / 2 + padding * 2};
    }

    public float getRotation(){
        return rotation;
    }

    public float getWidth(){
        return width;
    }

    public void setVisible(boolean value) {
        visible = value;
    }

    public void draw(Canvas canvas) {
        // save and restore keep this translation from carrying over to items drawn after this one.
        canvas.save();
        canvas.translate(centerX - width / 2 + padding, centerY - height / 2 + padding);
        drawBounds(canvas);
        canvas.restore();
    }

    public void drawBounds(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    public RectF getBounds() {
        return new RectF(centerX - width / 2, centerY - height / 2, centerX + width / 2, centerY + height / 2);
    }

    /**
     * Rotates the point backwards about the item's center into the item's own frame, so a hit
     * follows the rotated shape rather than its enclosing box. Example: center (0,0), size 200x20,
     * rotation 90: the point (0,50) maps to (50,0), which lies inside.
     */
    public boolean contains(float x, float y) {
        RectF bounds = getBounds();
        Matrix matrix = new Matrix();
        matrix.setRotate(-getRotation(), bounds.centerX(), bounds.centerY());
        float[] point = new float[2];
        matrix.mapPoints(point, new float[]{x, y});
        return bounds.contains(point[0], point[1]);
    }
}

/*
 * Draws a white stroked border and up to three corner icons (top-left, top-right, bottom-right)
 * around one caption item, rotated with the item about its center, and reports where those icons
 * sit on screen for touch hit testing. Icons come from drawable resources and are scaled to a
 * square of handleSize pixels, with a normal and a pressed bitmap per corner chosen at draw time
 * by the pressed flags. A target must be set through setTarget before drawHandles paints anything
 * or the rect getters return a non-empty rect. The hit rects rotate each corner point with the
 * same angle and pivot that drawHandles applies to the canvas, so they follow the drawn icons.
 */
package com.obralix.recorder.ui.ui.tool.sub.caption;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.blankj.utilcode.util.SizeUtils;
import com.obralix.recorder.app.AppManager;

/*
 * Border and corner handle icons drawn around the selected caption item.
 */
public class ItemHandles {

	/**
	 * Item whose bounds, rotation and center drive both drawing and hit rects; while null, nothing
	 * is drawn and every rect getter returns an empty rect.
	 */
	private CaptionItem target;
	private Bitmap topLeftIcon, topRightIcon;
	private Bitmap topLeftPressedIcon, topRightPressedIcon;
	private Bitmap bottomRightIcon;
	private Bitmap bottomRightPressedIcon;
	private Paint borderPaint = new Paint();
	private Paint iconPaint;

	private Resources resources = AppManager.getInstance()
			.getResources();
	/**
	 * Side of every scaled icon in pixels, set from 18dp in the constructor before any load method
	 * runs, e.g. 36px at density 2.
	 */
	private int handleSize;
	private boolean showHandles = true;
	private boolean bottomRightPressed = false;
	private boolean topRightPressed = false;
	private boolean topLeftPressed = false;
	private boolean topLeftEnabled = true;
	private boolean topRightEnabled = true;
	private boolean bottomRightEnabled = true;

	public ItemHandles() {
		borderPaint.setColor(Color.parseColor("#ffffff"));
		borderPaint.setStyle(Paint.Style.STROKE);
		// Stroke width is 1.3dp converted by screen density, e.g. 3.9px at density 3.
		borderPaint.setStrokeWidth(1.3f * resources.getDisplayMetrics().density);
		borderPaint.setAntiAlias(true);

		iconPaint = new Paint();
		iconPaint.setAntiAlias(true);

		handleSize = SizeUtils.dp2px(18);
	}

	/**
	 * The drawable must be a BitmapDrawable or the cast throws; both bitmaps are scaled without
	 * filtering to handleSize square.
	 */
	public void loadTopLeftIcons(int resId, int pressedResId) {
		Bitmap bitmap = ((BitmapDrawable) resources.getDrawable(resId)).getBitmap();
		topLeftIcon = Bitmap.createScaledBitmap(bitmap, handleSize, handleSize, false);

		bitmap = ((BitmapDrawable) resources.getDrawable(pressedResId)).getBitmap();
		topLeftPressedIcon = Bitmap.createScaledBitmap(bitmap, handleSize, handleSize, false);
		if (topLeftPressedIcon == null)
			topLeftPressedIcon = topLeftIcon;
	}

	public void loadTopRightIcons(int resId, int pressedResId) {
		Bitmap bitmap = ((BitmapDrawable) resources.getDrawable(resId)).getBitmap();
		topRightIcon = Bitmap.createScaledBitmap(bitmap, handleSize, handleSize, false);

		bitmap = ((BitmapDrawable) resources.getDrawable(pressedResId)).getBitmap();
		topRightPressedIcon = Bitmap.createScaledBitmap(bitmap, handleSize, handleSize, false);
		if (topRightPressedIcon == null)
			topRightPressedIcon = topRightIcon;
	}

	public void loadBottomRightIcons(int resId, int pressedResId) {
		Bitmap bitmap = ((BitmapDrawable) resources.getDrawable(resId)).getBitmap();
		bottomRightIcon = Bitmap.createScaledBitmap(bitmap, handleSize, handleSize, false);

		bitmap = ((BitmapDrawable) resources.getDrawable(pressedResId)).getBitmap();
		bottomRightPressedIcon = Bitmap.createScaledBitmap(bitmap, handleSize, handleSize, false);
		if (bottomRightPressedIcon == null)
			bottomRightPressedIcon = bottomRightIcon;
	}

	public RectF getBottomRightRect() {
		// An empty RectF contains no point, so a disabled, unloaded or untargeted handle can never
		// be hit.
		if (target == null || bottomRightIcon == null || !bottomRightEnabled) return new RectF();

		RectF dst = target.getBounds();
		return getRotatedIconRect(dst.right, dst.bottom, bottomRightIcon);
	}

	public void setTopRightEnabled(boolean enabled) {
		this.topRightEnabled = enabled;
	}

	public void setTarget(CaptionItem item) {
		this.target = item;
	}

	public RectF getTopLeftRect() {
		if (target == null || topLeftIcon == null || !topLeftEnabled) return new RectF();

		RectF dst = target.getBounds();
		return getRotatedIconRect(dst.left, dst.top, topLeftIcon);
	}

	public RectF getTopRightRect() {
		if (target == null || topRightIcon == null || !topRightEnabled) return new RectF();

		RectF dst = target.getBounds();
		return getRotatedIconRect(dst.right, dst.top, topRightIcon);
	}

	public void setBottomRightPressed(boolean pressed) {
		bottomRightPressed = pressed;
	}

	public void setShowHandles(boolean value) {
		showHandles = value;
	}

	/**
	 * Handles show only when the flag is on, a target is set and that target reports itself
	 * visible.
	 */
	public boolean isShowingHandles() {
		return showHandles && target != null && target.isVisible();
	}

	public void drawHandles(Canvas canvas) {
		if (isShowingHandles()) {
			RectF dst = target.getBounds();

			// The canvas is rotated by the item's rotation about its center so the border and
			// icons can be drawn in the item's unrotated bounds; restore undoes the rotation for
			// later drawing.
			canvas.save();
			canvas.rotate(target.getRotation(), target.centerX, target.centerY);
			canvas.drawRect(dst, borderPaint);
			drawAllIcons(canvas, dst);
			canvas.restore();
		}
	}

	public void setTopLeftPressed(boolean pressed) {
		topLeftPressed = pressed;
	}

	public void setTopRightPressed(boolean pressed) {
		topRightPressed = pressed;
	}

	private void drawIcon(Canvas canvas, float centerX, float centerY, Bitmap icon) {
		if (icon != null) {
			// Centers the icon on the given corner point, e.g. a 36px icon at corner (100, 50) is
			// drawn from (82, 32); half sizes use integer division.
			canvas.drawBitmap(icon, centerX - icon.getWidth() / 2, centerY - icon.getHeight() / 2, iconPaint);
		}
	}

	private void drawAllIcons(Canvas canvas, RectF dst) {

		// Order matters only where icons overlap: bottom-right is drawn first, then top-left, then
		// top-right on top.
		if (bottomRightEnabled) {
			drawIcon(canvas, dst.right, dst.bottom, bottomRightPressed ? bottomRightPressedIcon : bottomRightIcon);
		}

		if (topLeftEnabled) {
			drawIcon(canvas, dst.left, dst.top, topLeftPressed ? topLeftPressedIcon : topLeftIcon);
		}

		if (topRightEnabled) {
			drawIcon(canvas, dst.right, dst.top, topRightPressed ? topRightPressedIcon : topRightIcon);
		}
	}

	/**
	 * Maps the corner through the target's rotation so the returned rect is centered where
	 * drawHandles puts the icon; the rect itself stays axis-aligned. Example: rotation 90 about
	 * (100, 100) maps corner (150, 150) to (50, 150), giving (32, 132, 68, 168) for a 36px icon.
	 */
	private RectF getRotatedIconRect(float x, float y, Bitmap icon) {
		float[] pointXY = new float[2];

		Matrix matrix = new Matrix();
		matrix.setRotate(target.getRotation(), target.centerX, target.centerY);
		matrix.mapPoints(pointXY, new float[]{x, y});

		float halfWidth = icon.getWidth() / 2;
		float halfHeight = icon.getHeight() / 2;
		float left = pointXY[0] - halfWidth;
		float top = pointXY[1] - halfHeight;
		float right = left + icon.getWidth();
		float bottom = top + icon.getHeight();
		return new RectF(left, top, right, bottom);
	}
}

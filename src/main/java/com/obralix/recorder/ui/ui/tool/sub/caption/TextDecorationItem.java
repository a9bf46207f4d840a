/*
 * Caption item that renders one text string as a StaticLayout and sizes itself to that layout plus
 * padding on every side. The text size lives in a TextPaint, and setText, setFont, the scale
 * overrides and setFontSizeChecked change the text or paint and then call rebuildLayout, which
 * recomputes the inherited width and height. Default, minimum and maximum sizes are read from
 * dimension resources on the first construction and shared by all instances. Drawing runs the base
 * drawBounds first and then paints the layout over it.
 */
package com.obralix.recorder.ui.ui.tool.sub.caption;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.obralix.recorder.app.AppManager;
import com.obralix.recorder.util.FontInfo;
import com.obralix.screen.recorder.R;

/**
 * A text decoration on the video,
 * describing its text, text size, color, typeface and so on
 */

public class TextDecorationItem extends CaptionItem{
	private FontInfo font;
	private StaticLayout layout; // container with the laid-out text lines
	private TextPaint textPaint;
	private String text;
	/**
	 * Zero means the shared size limits are not loaded yet; the first constructor fills all three.
	 */
	private static int defaultTextSize = 0;
	private static int minTextSize;
	private static int maxTextSize;

	public TextDecorationItem(int centerX, int centerY) {
		super(centerX, centerY);

		if (defaultTextSize == 0) {
			Resources resources = AppManager.getInstance().getResources();
			defaultTextSize = resources.getDimensionPixelSize(R.dimen.text_decor_default_text_size);
			minTextSize = resources.getDimensionPixelSize(R.dimen.text_decor_min_text_size);
			maxTextSize = resources.getDimensionPixelSize(R.dimen.text_decor_max_text_size);
		}

		textPaint = new TextPaint();
		textPaint.setTextSize(defaultTextSize);
		textPaint.setAntiAlias(true);
	}

	/**
	 * Scales the current size by sx, e.g. 40px times 1.5 gives 60px; with keepProportional, a
	 * result outside [min, max] rejects the whole step, leaving item and text unchanged. Without
	 * it there is no bound check, and the base scaleAll is still applied.
	 */
	private void applyFontScale(float sx, boolean keepProportional){
		float fontSize = textPaint.getTextSize() * sx;
		//Only handle on the case keepProportional is true
		if (keepProportional && !(fontSize <= maxTextSize && fontSize >= minTextSize)) {
			Log.d("TextDecorationItem", "the font size is not rightful which must between maxTextSize and minTextSize");
			return;
		}
		super.scaleAll(sx);
		textPaint.setTextSize(fontSize);
		rebuildLayout();
	}

	/**
	 * Layout width is the desired width of the whole string, so lines break only at explicit
	 * newlines; item size is layout size plus twice the padding. A null text keeps the previous
	 * layout and size.
	 */
	private void rebuildLayout() {
		if (text != null) {
			float textWidth = Layout.getDesiredWidth(text, textPaint);
			layout = new StaticLayout(text, textPaint, (int) textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0.0F, true);
			width = layout.getWidth() + this.getPadding() * 2;
			height = layout.getHeight() + this.getPadding() * 2;
		}
	}

	/**
	 * A null font is stored but leaves the current typeface and layout as they are.
	 */
	public void setFont(FontInfo font) {
		this.font = font;
		if (this.font!=null){
		 	textPaint.setTypeface(font.typeface);
			rebuildLayout();
		}
	}

	@Override
	public void scaleAll(float sx) {
		applyFontScale(sx, true);
	}

	@Override
	public void scaleWidth(float sx) {
		applyFontScale(sx, false);
	}

	public String getText() {
		return text;
	}

	public int getTextColor() {
		return textPaint.getColor();
	}

	public float getTextSize() {
		return textPaint.getTextSize();
	}

	public FontInfo getFont(){
		return font;
	}

	@Override
	public String toString() {
		return "TextDecorationItem{" +
				"id=" + itemId + ", isShow=" + visible +
				'}';
	}

	private void drawLayout(Canvas canvas) {
		if (layout != null) {
			layout.draw(canvas);
		}
	}

	public void setText(String text) {
		this.text = text;
		rebuildLayout();
	}

	/**
	 * Padding scales by the same ratio as the text, e.g. 20px to 30px gives sx 1.5 and padding 8
	 * becomes 12; when keepInBounds is false any size is accepted.
	 */
	public void setFontSizeChecked(float textSizeInPixel, boolean keepInBounds) {
		if (keepInBounds) {
			// Only sizes within [min, max] are applied.
			if (textSizeInPixel > maxTextSize || textSizeInPixel < minTextSize) {
				return;
			}
		}

		float sx = (textSizeInPixel / textPaint.getTextSize());
		textPaint.setTextSize(textSizeInPixel);
		setPadding(getPadding() * sx);

		rebuildLayout();
	}

	/**
	 * No rebuild is needed because the layout draws with this same paint object.
	 */
	public void setTextColor(int color) {
		textPaint.setColor(color);
	}

	@Override
	public void drawBounds(Canvas canvas) {
		super.drawBounds(canvas);
		drawLayout(canvas);
	}
}

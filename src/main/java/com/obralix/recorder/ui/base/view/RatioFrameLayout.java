/*
 * Frame layout that keeps one side's measured size and forces the other side to a fixed ratio of
 * it. The XML constructors read the fixed side and the two ratio parts in readAttributes, and
 * onMeasure applies them on each pass. Built from code alone, the fields keep WIDTH and 1:1. When
 * inflated without fixedAttribute, the default 0 selects HEIGHT.
 */
package com.obralix.recorder.ui.base.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.obralix.screen.recorder.R;

public class RatioFrameLayout extends FrameLayout implements Ratioable {
	private float verticalRatio = 1.0f;
	private float horizontalRatio = 1.0f;
	private FixedSide fixedAttribute = FixedSide.WIDTH;

	public RatioFrameLayout(Context context) {
		super(context);
	}

	private void readAttributes(AttributeSet attrs) {
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RatioLayout);
		// Any value other than 0 or 1 makes fromValue throw.
		fixedAttribute = FixedSide.fromValue(typedArray.getInt(R.styleable.RatioLayout_fixedAttribute, 0));
		horizontalRatio = typedArray.getFloat(R.styleable.RatioLayout_horizontalRatio, 1f);
		verticalRatio = typedArray.getFloat(R.styleable.RatioLayout_verticalRatio, 1f);
		typedArray.recycle();
	}

	public FixedSide getFixedAttribute() {
		return fixedAttribute;
	}

	public float getHorizontalRatio() {
		return horizontalRatio;
	}

	public float getVerticalRatio() {
		return verticalRatio;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only the size of each spec is read, whatever its mode. Example with WIDTH fixed, width
		// 1080, verticalRatio 16 and horizontalRatio 9: height becomes EXACTLY (int)(1080 × 16 /
		// 9) = 1920. With HEIGHT fixed, the width is height × horizontal / vertical instead.
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		if (fixedAttribute == FixedSide.WIDTH) {
			super.onMeasure(
					widthMeasureSpec,
					MeasureSpec.makeMeasureSpec((int) (width * (verticalRatio / horizontalRatio)), MeasureSpec.EXACTLY));
		} else {
			super.onMeasure(
					MeasureSpec.makeMeasureSpec((int) (height * (horizontalRatio / verticalRatio)), MeasureSpec.EXACTLY),
					heightMeasureSpec);
		}
	}

	public RatioFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	public RatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributes(attrs);
	}

}

/*
 * Draws a drawable mark at each boundary between sections on a SeekBar, before super.onDraw, so
 * the track and thumb paint over the marks. Sections are given as lengths in progress units, and
 * each mark sits at the running sum of those lengths. The range 0..getMax() is scaled onto the
 * distance the thumb centre can travel. The mark drawable comes from the sectionMark style
 * attribute or from setSectionMark.
 */
package com.obralix.recorder.ui.player.controler;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.obralix.screen.recorder.R;

import java.util.List;

/**
 * A SeekBar that displays section marks.
 */
public class SectionMarkSeekBar extends AppCompatSeekBar {
    /**
     * Holds section lengths, not positions. setSectionList stores the caller's list without
     * calling invalidate, so the marks change only at the next redraw.
     */
    private List<Integer> sectionList;
    private Drawable sectionMark;

    public SectionMarkSeekBar(Context context) {
        this(context, null);
    }

    public SectionMarkSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.seekBarStyle);
    }

    public SectionMarkSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The attribute array must be recycled after use. sectionMark is the only attribute read,
        // and it becomes the mark drawable.
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.SectionMarkSeekBar);
        setSectionMark(a.getDrawable(R.styleable.SectionMarkSeekBar_sectionMark));
        a.recycle();
    }

    private void drawSectionMarks(Canvas canvas) {
        if (this.sectionMark == null) return;

        if (this.sectionList == null || this.sectionList.isEmpty()) return;

        int max = getMax();
        if (max <= 0) return;

        int sectionMarkWidth = this.sectionMark.getIntrinsicWidth();
        int sectionMarkHeight = this.sectionMark.getIntrinsicHeight();
        // The bounds are centred on the origin, so each translate below puts a mark's centre on
        // its position. A negative intrinsic size, which a drawable reports when it has none,
        // falls back to a 2x2 box from -1 to 1.
        int px = (sectionMarkWidth >= 0) ? sectionMarkWidth / 2 : 1;
        int py = (sectionMarkHeight >= 0) ? sectionMarkHeight / 2 : 1;
        this.sectionMark.setBounds(-px, -py, px, py);

        // The canvas state is restored after the loop, so the translations do not shift what
        // super.onDraw draws afterwards.
        int saveCount = canvas.save();

        int thumbWidth = getThumb() != null ? getThumb().getIntrinsicWidth() : 0;
        // The x-offset of the thumb centre at progress 0, which is where a section sum of 0 would
        // be drawn.
        float startX = getPaddingLeft() - getThumbOffset() + thumbWidth / 2;
        canvas.translate(
                startX,
                getHeight() / 2f
        );

        // The distance the thumb centre travels from progress 0 to max.
        float width = getWidth() - getPaddingLeft() - getPaddingRight() + getThumbOffset() * 2 - thumbWidth;
        // Pixels per progress unit. For example, a width of 500 and a max of 100 give 5 px per
        // unit.
        float spacing = width / max;

        int section = 0;
        // Each translate is relative, so the canvas moves by one section's length each time. With
        // lengths [30, 40, 50], max 100 and 5 px per unit, the loop moves 150 px and draws, then
        // moves 200 px and draws. The third sum is 120, which is at least max, so no mark is drawn
        // at or past the end.
        for (Integer sectionLength : this.sectionList) {
            section += sectionLength;
            if (section >= max) break;
            canvas.translate(sectionLength * spacing, 0);
            this.sectionMark.draw(canvas);
        }

        canvas.restoreToCount(saveCount);
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        drawSectionMarks(canvas);
        super.onDraw(canvas);
    }

    public void setSectionList(List<Integer> list) {
        this.sectionList = list;
    }

    public void setSectionMark(Drawable d) {
        this.sectionMark = d;
        invalidate();
    }
}

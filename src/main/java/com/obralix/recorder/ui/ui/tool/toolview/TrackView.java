/*
 * Shows one Track as a row of PieceSliderView children, each placed by converting piece times to
 * pixels with timeRatio. All touch handling is handed to a PieceSliderDragHelper. Instances come
 * from create, which binds the track and ratio and sets a full-width layout of the given height.
 * setPieceSliderDragHelper must be called before touch events arrive. rebuildPieces must be called
 * to create or refresh the child views.
 */
package com.obralix.recorder.ui.ui.tool.toolview;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obralix.recorder.ui.ui.tool.base.Piece;

import java.util.List;

public class TrackView extends FrameLayout {
    private PieceSliderDragHelper dragHelper;
    private Track track;
    /**
     * Pixels per millisecond. setPieceSliderDragHelper treats 0 as not yet set.
     */
    private double timeRatio;

    private TrackView(Context context) {
        super(context);
    }

    public static TrackView create(Context context, Track track, double timeRatio, int height) {
        TrackView trackView = new TrackView(context);
        trackView.bindTrack(track, timeRatio);
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                height
        );
        trackView.setLayoutParams(layoutParams);
        return trackView;
    }

    public Track getTrack() {
        return track;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The helper is pointed at this view's track on every event before it is asked anything.
        dragHelper.setDataSource(track);
        return dragHelper.shouldIntercept(event, this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.setDataSource(track);
        this.dragHelper.handleTouch(event, this);
        // Returning true keeps the rest of the gesture coming to this view whatever the helper
        // did.
        return true;
    }

    public void setPieceSliderDragHelper(PieceSliderDragHelper dragHelper) {
        this.dragHelper = dragHelper;
        // Pushes the ratio only once one is set, so a helper attached earlier keeps its own scale.
        if (this.timeRatio != 0)
            this.dragHelper.setScale(timeRatio);
    }

    public void setTimeRatio(double scale) {
        this.timeRatio = scale;
        // Keeps the helper's scale in step with this view. The children are not laid out again
        // until rebuildPieces runs.
        if (dragHelper != null)
            dragHelper.setScale(timeRatio);
    }

    private void bindTrack(Track track, double scale) {
        this.track = track;
        this.timeRatio = scale;
    }

    public void setPieceText(long pieceId, String text) {
        // Null or empty text leaves the current label unchanged.
        if (!TextUtils.isEmpty(text)) {
            TextView textView = findPieceView(pieceId);
            if (textView != null)
                textView.setText(text);
        }
    }

    public PieceSliderView findPieceView(long pieceId) {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof PieceSliderView) {
                PieceSliderView pieceView = (PieceSliderView) view;
                // Children are matched by the piece id that rebuildPieces stores as the tag,
                // unboxed for the comparison.
                if (pieceView.getTag() instanceof Long && (Long) pieceView.getTag() == pieceId) {
                    return pieceView;
                }
            }
        }
        return null;
    }

    public void rebuildPieces() {
        List<Piece> pieces = track.getPieces();
        // Every child is recreated from scratch each call, so state on the old slider views is
        // lost.
        removeAllViews();
        for (Piece piece : pieces) {
            // Example: a timeRatio of 0.1 and a piece 2000..5000 ms give a left margin of 200 px
            // and a width of 300 px. The casts drop fractions.
            int left = (int) ((piece.startTime) * timeRatio);
            int width = (int) ((piece.endTime - piece.startTime) * timeRatio);
            Log.d("TrackBar", "left:" + left + ", width:" + width);
            PieceSliderView sliderView = new PieceSliderView(getContext());
            if (!TextUtils.isEmpty(piece.getText())) sliderView.setText(piece.getText());
            // Each slider's handle width is the fixed slider duration converted to pixels.
            sliderView.setSlideWidth((int) (Piece.sliderDuration * timeRatio));
            sliderView.setTag(piece.getId());
            sliderView.invalidate();
            LayoutParams layoutParams = new LayoutParams(
                    width,
                    LayoutParams.MATCH_PARENT
            );
            layoutParams.setMargins(left, 0, 0, 0);
            addView(sliderView, layoutParams);
        }
    }
}

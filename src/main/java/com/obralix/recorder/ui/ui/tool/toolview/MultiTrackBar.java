/*
 * Timeline of stacked caption tracks: a vertical ScrollView holding a horizontal RecyclerView of
 * exactly three items, a spacer, one item stacking a TrackView per Track, and another spacer,
 * above an optional wall view. Time maps to pixels through timeRatio, and every horizontal scroll
 * adds its dx to centerX, so the current time under the playhead is centerX divided by timeRatio.
 * Each scroll mirrors dx onto the wall view and recomputes which pieces lie under the playhead,
 * notifying the update and space-check listeners. Piece changes go to the Track models and then
 * through notifyDataSetChanged, whose bind of the track item applies trackWidth and rebuilds each
 * TrackView. A drag helper per TrackView forwards drag, move and release events to the listeners
 * set on the bar.
 */
package com.obralix.recorder.ui.ui.tool.toolview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obralix.recorder.ui.ui.tool.base.Piece;
import com.obralix.recorder.ui.ui.tool.base.TrackItem;
import com.obralix.screen.recorder.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MultiTrackBar extends ScrollView {
    /**
     * Height of all tracks with spacing, e.g. 3 tracks, padding 10, margin 4 and bar 40 give 20 +
     * 8 + 120 = 148px.
     */
    private int totalHeight;
    private ScrollGuardRecyclerView recyclerView;
    private List<Track> tracks = new ArrayList<>();
    private TrackAdapter adapter;
    private int trackWidth;
    /**
     * Pixels per time unit; every time-to-pixel conversion in this class multiplies or divides by
     * it.
     */
    private double timeRatio;
    /**
     * Running sum of horizontal scroll deltas; because the leading spacer is half the bar width,
     * time 0 starts under the bar's middle.
     */
    private int centerX;
    private TrackUpdateListener multiTrackMoveListener;
    private int barHeight;
    /**
     * Created in onCreateViewHolder; until then setRatio and findTrackView skip the track views.
     */
    private LinearLayout trackContainer;
    private LinearLayout container;
    private PieceSliderDragHelper.ReleaseListener selectListener;
    /**
     * Reused list: each update clears and refills it, and the listener receives this same object.
     */
    private List<TrackItem> visiblePieces = new ArrayList<>();
    private PieceSliderDragHelper.DragListener dragListener;
    private PieceSliderDragHelper.SegmentListener moveListener;

    public MultiTrackBar(Context context) {
        super(context);
        init(context, null);
    }

    public List<TrackItem> getAllPieces() {
        List<TrackItem> list = new ArrayList<>();
        for (Track track : tracks) {
            list.addAll(track.getPieces());
        }
        return list;
    }

    public int getCenterX() {
        return centerX;
    }

    public long getCurrentTime() {
        return (long) (centerX / timeRatio);
    }

    public double getTimeRatio() {
        return timeRatio;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public void setDragListener(PieceSliderDragHelper.DragListener dragListener) {
        this.dragListener = dragListener;
    }

    /**
     * Track width is computed from the current ratio, e.g. 10000 times 0.1 gives 1000px, so
     * setRatio must come first.
     */
    public void setMaxDuration(long maxDuration) {
        for (Track track : tracks) {
            track.setDuration(maxDuration);
        }
        setTrackWidth((int) (maxDuration * timeRatio));
    }

    public void setMoveListener(PieceSliderDragHelper.SegmentListener moveListener) {
        this.moveListener = moveListener;
    }

    public void setMultiTrackMoveListener(TrackUpdateListener multiTrackMoveListener) {
        this.multiTrackMoveListener = multiTrackMoveListener;
    }

    /**
     * Only the track views get the new ratio; centerX and trackWidth keep their pixel values.
     */
    public void setRatio(double ratio) {
        this.timeRatio = ratio;
        if (trackContainer != null) {
            int count = trackContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = trackContainer.getChildAt(i);
                if (child instanceof TrackView) {
                    ((TrackView) child).setTimeRatio(ratio);
                }
            }
        }
    }

    public void setSelectListener(PieceSliderDragHelper.ReleaseListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setSpaceCheckListener(SpaceCheckListener spaceCheckListener) {
        this.spaceCheckListener = spaceCheckListener;
    }

    /**
     * The width reaches the view only when the adapter rebinds position 1.
     */
    public void setTrackWidth(int trackWidth) {
        this.trackWidth = trackWidth;
        adapter.notifyDataSetChanged();
    }

    /**
     * Collects at most one piece per track at the playhead time, then reports space as available
     * when at least one track accepts a placement at that time.
     */
    public void updateVisiblePieces(boolean move) {
        long time = (long) (centerX / timeRatio);
        visiblePieces.clear();
        for (Track track : tracks) {
            TrackItem piece = track.pieceAt(time);
            if (piece != null) {
                visiblePieces.add(piece);
            }
        }
        if (multiTrackMoveListener != null) {
            multiTrackMoveListener.onPiecesUpdated(time, visiblePieces, move);
        }
        if (spaceCheckListener != null) {
            // Reports whether any track passes the space check at the current time
            int count = 0;
            for (Track track : tracks) {
                if (track.canPlaceAt(time)) {
                    count++;
                }
            }
            spaceCheckListener.onSpaceCheckChanged(count > 0);
        }
    }

    public MultiTrackBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * False until armed; the first scroll after suppression reports move as false and then
     * re-arms.
     */
    private boolean scrollArmed;
    private int itemPadding;
    private int itemMarginBottom;

    public void setScrollSuppressed(boolean suppressed) {
        this.scrollArmed = !suppressed;
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiTrackBar);
        // Track count from the first styleable attribute, three when unset.
        int count = a.getInteger(0, 3);
        a.recycle();

        itemMarginBottom = context.getResources().getDimensionPixelOffset(R.dimen.caption_multi_track_item_margin_bottom);
        itemPadding = context.getResources().getDimensionPixelOffset(R.dimen.caption_multi_track_item_padding);

        barHeight = getResources().getDimensionPixelSize(R.dimen.caption_multi_track_bar_height);

        // Sums outer padding on both ends, margins between neighbouring tracks and the bars
        // themselves.
        totalHeight = itemPadding * 2 + itemMarginBottom * (count - 1) + barHeight * count;

        for (int i = 0; i < count; ++i) {
            tracks.add(new Track());
        }
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.BOTTOM);

        recyclerView = new ScrollGuardRecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        adapter = new TrackAdapter();
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(scrollListener);

        // Recycler first; setWallView appends the wall view below it in the bottom-aligned column.
        container.addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, totalHeight));
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setFillViewport(true);
    }

    public MultiTrackBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void scrollVertically(int dy) {
        this.scrollBy(0, dy);
    }

    private SnippetStripView wallView;

    public void setWallView(SnippetStripView wallView, ViewGroup.LayoutParams params) {
        this.wallView = wallView;
        container.addView(wallView, params);
    }

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView view, int newState) {
            super.onScrollStateChanged(view, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            centerX += dx;
            if (wallView == null) {
                throw new NullPointerException("wallRecyclerView í null");
            }
            wallView.scrollBy(dx, dy);
            updateVisiblePieces(scrollArmed);
            if (!scrollArmed) scrollArmed = true;
        }
    };

    /**
     * Matches a view to a track by Track.equals against each stacked child.
     */
    private TrackView findTrackView(Track track) {
        if (trackContainer != null) {
            int count = trackContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = trackContainer.getChildAt(i);
                if (child instanceof TrackView) {
                    TrackView trackView = (TrackView) child;
                    if (trackView.getTrack().equals(track)) return trackView;
                }
            }
        }
        return null;
    }

    /**
     * Ignores empty text and ids below 1; only the first track holding the id is updated, in the
     * model and then in its view.
     */
    public void setPieceText(long pieceId, String text) {
        if (TextUtils.isEmpty(text) || pieceId <= 0) return;
        Track targetTrack = null;
        for (Track track : tracks) {
            TrackItem piece = track.pieceById(pieceId);
            if (piece != null) {
                piece.setText(text);
                targetTrack = track;
                break;
            }
        }
        if (targetTrack != null) {
            TrackView trackView = findTrackView(targetTrack);
            if (trackView != null) {
                trackView.setPieceText(pieceId, text);
            }
        }
    }

    /**
     * Converts the target time to pixels and scrolls by the gap, e.g. time 2000 at ratio 0.1 is
     * 200px, so with centerX 150 it scrolls by 50; centerX changes only when onScrolled reports
     * the actual delta.
     */
    public void scrollToTime(long time, boolean smoothly) {
        int dx = (int) (time * timeRatio) - centerX;
        if (smoothly) {
            recyclerView.smoothScrollBy(dx, 0);
        } else {
            recyclerView.scrollBy(dx, 0);
        }
    }

    public void scrollByPixels(int dx) {
        recyclerView.scrollBy(dx, 0);
    }

    private SpaceCheckListener spaceCheckListener;

    /**
     * Returns the new piece id, or 0 when the index is not below the track count; a negative index
     * reaches tracks.get and throws.
     */
    public long addPiece(int trackIndex, long clipId, String name, long startTime, long endTime) {
        if (trackIndex < tracks.size()) {
            Piece piece = new Piece(clipId, startTime, endTime);
            piece.setText(name);
            tracks.get(trackIndex).addPiece(piece);
            piece.setTrackIndex(trackIndex);
            adapter.notifyDataSetChanged();
            return piece.id;
        }
        return 0;
    }

    /**
     * Removes only the first piece with this id, through the iterator so the loop can continue
     * safely until it returns.
     */
    public void removePiece(long id) {
        for (Track track : tracks) {
            Iterator<Piece> iterator = track.getPieces().iterator();
            while (iterator.hasNext()) {
                Piece piece = iterator.next();
                if (piece.id == id) {
                    iterator.remove();
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    public interface TrackUpdateListener {
        void onPiecesUpdated(long time, List<TrackItem> visiblePieces, boolean move);
    }

    public interface SpaceCheckListener {
        void onSpaceCheckChanged(boolean space);
    }

    public class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private void updateTrackViews() {
            for (Track track : tracks) {
                TrackView trackView = findTrackView(track);
                if (trackView != null) {
                    trackView.rebuildPieces();
                }
            }
        }

        /**
         * When the selected piece is not under the playhead, scrolls so the playhead lands 50 time
         * units past its start.
         */
        public final void onPieceSelected(TrackItem piece) {
            if (selectListener != null) {
                selectListener.onRelease(piece);
            }
            if (!visiblePieces.contains(piece)) {
                scrollToTime(piece.getStart() + 50, true);
            }
        }

        private static final int TYPE_SPACER = 1;
        private static final int TYPE_TRACK = 2;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Uses the bar's own size, so the spacers are half the bar width as measured when the
            // holder is created.
            int height = getHeight(), width = getWidth(), padding = itemPadding, margin = itemMarginBottom;
            if (viewType == TYPE_SPACER) {
                View view = new View(parent.getContext());
                view.setLayoutParams(new LayoutParams(width / 2, totalHeight));
                return new SpacerViewHolder(view);
            } else if (viewType == TYPE_TRACK) {
                // Replaced on each track holder creation, so later lookups see only the newest
                // stack.
                trackContainer = new LinearLayout(getContext());
                trackContainer.setVerticalGravity(Gravity.BOTTOM);
                trackContainer.setOrientation(LinearLayout.VERTICAL);
                trackContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                // Each view is inserted at index 0, so track 0 ends at the bottom; it gets bottom
                // padding, every track but the last gets the inter-track margin on top, and the
                // last gets top padding.
                for (int i = 0; i < tracks.size(); i++) {
                    TrackView trackView = TrackView.create(getContext(), tracks.get(i), timeRatio, barHeight);
                    PieceSliderDragHelper dragHelper = new PieceSliderDragHelper();
                    dragHelper.setDragListener(new PieceSliderDragHelper.DragListener() {
                        @Override
                        public void onPieceCommitted(TrackItem piece) {
                            updateVisiblePieces(true);
                            if (dragListener != null) {
                                dragListener.onPieceCommitted(piece);
                            }
                        }

                        @Override
                        public void onRightEdgeMoved(TrackItem piece, long pts) {
                            if (dragListener != null) {
                                dragListener.onRightEdgeMoved(piece, pts);
                            }
                        }

                        @Override
                        public void onLeftEdgeMoved(TrackItem piece, long pts) {
                            if (dragListener != null) {
                                dragListener.onLeftEdgeMoved(piece, pts);
                            }
                        }
                    });
                    dragHelper.setReleaseListener(new PieceSliderDragHelper.ReleaseListener() {
                        @Override
                        public void onRelease(TrackItem selected) {
                            onPieceSelected(selected);
                        }
                    });
                    dragHelper.setBarWidth(width);
                    dragHelper.setSegmentListener(new PieceSliderDragHelper.SegmentListener() {
                        @Override
                        public void onDragEnd() {
                            if (moveListener != null) {
                                moveListener.onDragEnd();
                            }
                        }

                        @Override
                        public void onPieceMoved(TrackItem piece) {
                            updateVisiblePieces(true);
                            if (moveListener != null) {
                                moveListener.onPieceMoved(piece);
                            }
                        }
                    });
                    dragHelper.setTrackBar(MultiTrackBar.this);
                    trackView.setBackgroundColor(Color.WHITE);
                    trackView.setPieceSliderDragHelper(dragHelper);
                    LayoutParams params = new LayoutParams(trackView.getLayoutParams());
                    if (i == 0) params.bottomMargin = padding;
                    if (i < tracks.size() - 1) {
                        params.topMargin = margin;
                    } else {
                        params.topMargin = padding;
                    }
                    trackContainer.addView(trackView, 0, params);
                }

                return new TrackHolder(trackContainer);
            } else {
                throw new IllegalStateException();
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            View view = holder.itemView;
            // Position 1 is the track stack: it takes trackWidth, nudges the vertical scroll and
            // rebuilds every track view's pieces.
            if (position == 1) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = trackWidth;
                view.setLayoutParams(params);
                scrollBy(0, getResources().getDimensionPixelSize(R.dimen.caption_multi_track_bar_scroll_y));
                updateTrackViews();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The first and last of the three positions are spacers; only the middle one is the
            // track stack.
            if (position == 0 || position == getItemCount() - 1) return TYPE_SPACER;
            return TYPE_TRACK;
        }

        @Override
        public int getItemCount() {
            return 3;
        }
    }

    static class SpacerViewHolder extends RecyclerView.ViewHolder {
        public SpacerViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        public TrackHolder(View itemView) {
            super(itemView);
        }
    }
}

package com.obralix.recorder.ui.ui.tool.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obralix.recorder.ui.player.playvideo.TOHGLPlayer;
import com.obralix.recorder.ui.player.playvideo.TimedPlayer;
import com.obralix.recorder.ui.ui.tool.toolview.MultiTrackBar;
import com.obralix.recorder.ui.ui.tool.toolview.PieceSliderDragHelper;
import com.obralix.recorder.ui.ui.tool.toolview.SnippetStripView;
import com.obralix.recorder.util.VideoUtils;
import com.obralix.screen.recorder.R;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the tools that place pieces on a time line under the video (music, captions, speed).
 * The time line shows one video frame per second; the time under its center line is the
 * playhead, kept in step with the player both ways. Subclasses hear of selections, moves and
 * resizes of the pieces through the hooks below.
 */
public abstract class EditVideoWithMultiTrack extends EditView implements TimedPlayer.PositionListener {
    /**
     * Time line length of one frame of the strip, in ms.
     */
    private static final long FRAME_DURATION = 1000;

    @BindView(R.id.multi_track_bar)
    protected MultiTrackBar multiTrackBar;
    @BindView(R.id.bgm_point_line)
    protected View mBgmPointLine;
    @BindView(R.id.bgm_center_time)
    protected TextView mBgmCenterTime;
    @BindView(R.id.bgm_pointer)
    protected View mBgmPointer;
    @BindView(R.id.merge_bgm_add_btn)
    protected View mBgmAddBtn;

    /**
     * Id of the selected piece, -1 when none; selectedClipId always holds the same value.
     */
    protected long selectedId = -1;
    protected long selectedClipId = -1;
    /**
     * The video duration in ms; videoDuration always holds the same value.
     */
    protected long totalDuration;
    protected long videoDuration;
    private boolean active;
    private TimedPlayer listenedPlayer;
    private SnippetStripView snippetStrip;
    private String previewPath;
    private final SparseArray<Bitmap> frames = new SparseArray<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService frameLoader;

    public EditVideoWithMultiTrack(Context context) {
        super(context);
    }

    protected abstract int getLayoutView();

    @Override
    public void inflateLayout() {
        View.inflate(getContext(), getLayoutView(), this);
        ButterKnife.bind(this, this);
        // The strip must be in place before the bar's first layout, which already reports a
        // scroll.
        snippetStrip = new SnippetStripView(getContext());
        multiTrackBar.setWallView(snippetStrip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.edit_video_snippet_bg_height)));
        setupListeners();
    }

    @Override
    public void setPreview(String path) {
        super.setPreview(path);
        totalDuration = duration;
        videoDuration = duration;
        int frameWidth = getResources().getDimensionPixelSize(R.dimen.edit_video_snippet_bg_frame_width);
        multiTrackBar.setRatio(frameWidth / (double) FRAME_DURATION);
        multiTrackBar.setMaxDuration(duration);
        if (!path.equals(previewPath)) {
            previewPath = path;
            frames.clear();
            snippetStrip.setSnippetSource(new FrameSource(path, (int) ((duration + FRAME_DURATION - 1) / FRAME_DURATION)));
        }
        multiTrackBar.updateVisiblePieces(false);
    }

    private void setupListeners() {
        multiTrackBar.setSelectListener(piece -> {
            selectedId = piece.id;
            selectedClipId = piece.id;
            onSelect(piece);
        });
        multiTrackBar.setDragListener(new PieceSliderDragHelper.DragListener() {
            @Override
            public void onLeftEdgeMoved(TrackItem piece, long startTime) {
                onDragLeft(piece, startTime);
            }

            @Override
            public void onRightEdgeMoved(TrackItem piece, long endTime) {
                onDragRight(piece, endTime);
            }

            @Override
            public void onPieceCommitted(TrackItem piece) {
                onDrag(piece);
            }
        });
        multiTrackBar.setMoveListener(new PieceSliderDragHelper.SegmentListener() {
            @Override
            public void onPieceMoved(TrackItem piece) {
                onMove(piece);
            }

            @Override
            public void onDragEnd() {
            }
        });
        multiTrackBar.setMultiTrackMoveListener((time, visiblePieces, move) -> {
            mBgmCenterTime.setText(formatTime(time));
            TrackItem piece = multiTrackBar.getTracks().get(0).pieceAt(time);
            selectedId = piece != null ? piece.id : -1;
            selectedClipId = selectedId;
            if (move && player != null && player.getPlayer() != null) {
                player.getPlayer().seekNotifying(time, this);
            }
        });
        multiTrackBar.setSpaceCheckListener(this::updateButtonColors);
    }

    private static String formatTime(long timeMs) {
        long seconds = timeMs / 1000;
        return String.format(Locale.US, "%02d:%02d.%d", seconds / 60, seconds % 60, (timeMs % 1000) / 100);
    }

    @Override
    public void attachPlayer(TOHGLPlayer player) {
        super.attachPlayer(player);
        if (active) {
            listenToPlayer();
        }
    }

    public void setActive(boolean active) {
        this.active = active;
        if (active) {
            listenToPlayer();
        } else {
            releaseTrack();
        }
    }

    private void listenToPlayer() {
        TimedPlayer timedPlayer = player != null ? player.getPlayer() : null;
        if (timedPlayer != listenedPlayer) {
            releaseTrack();
            if (timedPlayer != null) {
                timedPlayer.addPositionListener(this);
                listenedPlayer = timedPlayer;
            }
        }
    }

    /**
     * Stops following the player; called before the player is released.
     */
    public void releaseTrack() {
        if (listenedPlayer != null) {
            listenedPlayer.removePositionListener(this);
            listenedPlayer = null;
        }
    }

    /**
     * Tears the tool down when it is closed.
     */
    public void resetTool() {
        active = false;
        releaseTrack();
        onReset();
        onRelease();
    }

    /**
     * Same as resetTool.
     */
    public void onStart() {
        resetTool();
    }

    protected void onRelease() {
        releaseTrack();
    }

    protected void onReset() {
    }

    /**
     * The add/edit button's common first step: pause the preview.
     */
    public void onEditClick() {
        pausePreview();
    }

    /**
     * Same first step as onEditClick, for the tools that open an editor dialog.
     */
    public void showEditor() {
        pausePreview();
    }

    private void pausePreview() {
        if (player != null && player.getPlayer() != null) {
            player.getPlayer().setPlayWhenReady(false);
        }
    }

    public void onSelect(TrackItem item) {
    }

    public void onDrag(TrackItem item) {
    }

    protected void onMove(TrackItem item) {
    }

    protected void onDragRight(TrackItem item, long endTime) {
    }

    public void onDragLeft(TrackItem item, long startTime) {
    }

    /**
     * hasSpace: a piece can be added at the playhead. The add button works while there is space
     * or a piece is selected.
     */
    public void updateButtonColors(boolean hasSpace) {
        boolean enable = hasSpace || selectedId > 0;
        mBgmAddBtn.setEnabled(enable);
        mBgmPointer.setEnabled(enable);
    }

    public void onPositionChanged(long timeMs) {
        if (timeMs < 0) return;
        followPlayer(timeMs);
    }

    public void onPlaybackSeek(long timeMs, TimedPlayer.PositionListener source) {
        if (source == this) return;
        followPlayer(timeMs);
    }

    /**
     * Scrolls the time line to the player's time without seeking the player back.
     */
    private void followPlayer(long timeMs) {
        if ((int) (timeMs * multiTrackBar.getTimeRatio()) == multiTrackBar.getCenterX()) return;
        multiTrackBar.setScrollSuppressed(true);
        multiTrackBar.scrollToTime(timeMs, false);
    }

    @Override
    public void onPosition(long position) {
        onPositionChanged(position);
    }

    @Override
    public void onSeek(long position, TimedPlayer.PositionListener source) {
        onPlaybackSeek(position, source);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseTrack();
        if (frameLoader != null) {
            frameLoader.shutdownNow();
            frameLoader = null;
        }
    }

    /**
     * One video frame per second of the time line, read in the background and kept.
     */
    private class FrameSource implements SnippetStripView.SnippetSource {
        private final String path;
        private final int count;

        FrameSource(String path, int count) {
            this.path = path;
            this.count = count;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public void bindSnippet(SnippetStripView.FrameViewHolder holder, int position) {
            int index = position - 1;
            holder.imageView.setTag(index);
            Bitmap cached = frames.get(index);
            holder.imageView.setImageBitmap(cached);
            if (cached != null) return;
            if (frameLoader == null) {
                frameLoader = Executors.newSingleThreadExecutor();
            }
            int width = getResources().getDimensionPixelSize(R.dimen.edit_video_snippet_bg_frame_width);
            int height = getResources().getDimensionPixelSize(R.dimen.edit_video_snippet_bg_height);
            frameLoader.execute(() -> {
                Bitmap frame;
                try {
                    frame = VideoUtils.getFrameAtTime(index * FRAME_DURATION * 1000, path);
                } catch (Exception e) {
                    frame = null;
                }
                if (frame == null) return;
                Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
                mainHandler.post(() -> {
                    if (!path.equals(previewPath)) return;
                    frames.put(index, scaled);
                    if (Integer.valueOf(index).equals(holder.imageView.getTag())) {
                        holder.imageView.setImageBitmap(scaled);
                    }
                });
            });
        }
    }
}

/*
 * Turns touches on piece views into moves and edge resizes of their pieces. shouldIntercept
 * handles the down event: it maps the touch X to a time through pixelsPerUnit, picks the piece
 * containing that time, notes whether a left or right handle was hit, and finds the child view
 * tagged with that piece's id. handleTouch previews each move through dragPiece or resizePiece,
 * which set the view's layout params. Near the edges of the scroll range it drives a repeating
 * handler loop that scrolls trackBar. On up or cancel the same methods run with commit true,
 * listeners are told and the selection is cleared.
 */
package com.obralix.recorder.ui.ui.tool.toolview;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obralix.recorder.ui.ui.tool.base.Piece;
import com.obralix.recorder.ui.ui.tool.base.TouchTracker;
import com.obralix.recorder.ui.ui.tool.base.TrackItem;
import com.obralix.screen.recorder.R;

import java.util.List;

/**
 * Callers set the data source, scale, track bar and bar width before touches arrive, and pass each
 * event to shouldIntercept before handleTouch, because handleTouch acts only while a piece is
 * selected.
 */
public class PieceSliderDragHelper {
    /**
     * Scrolled by the handler loop and by manual scrolls; its getCenterX anchors the auto-scroll
     * borders.
     */
    private MultiTrackBar trackBar;
    private Track dataSource;
    /**
     * Times become pixels by multiplying by this value, and touch X becomes a time by dividing by
     * it.
     */
    private double pixelsPerUnit;
    /**
     * Set by shouldIntercept on down and cleared in handleTouch on up or cancel; move and release
     * handling is skipped while it is null.
     */
    private Piece selectedPiece;
    /**
     * Child view found by tag on down; dragPiece and resizePiece rewrite its layout params.
     */
    private PieceSliderView pieceView;
    /**
     * Left edge of pieceView at down, restored when a committed move overlaps another piece.
     */
    private int pieceLeftOnDown;
    private SegmentListener segmentListener;
    private DragListener dragListener;
    private ReleaseListener releaseListener;
    /**
     * X at down; every drag and resize offset is measured from it against the piece's stored
     * times, not against the previous event.
     */
    private float touchDownX;

    /**
     * Width of the auto-scroll area centered on trackBar's center X.
     */
    private int barWidth;
    /**
     * 是否处于拖动（区别于移动),由{@link #shouldIntercept(MotionEvent, ViewGroup)}设置
     */
    private boolean dragging = false;
    /**
     * 识别条右侧手柄
     */
    private boolean rightHandle = false;
    /**
     * X fed to dragPiece or resizePiece by the handler loop: reset to the touch X on each
     * qualifying move, then shifted by each scroll step so the piece keeps following while the bar
     * scrolls without new touches.
     */
    private float scrollOffset;
    /**
     * Raw screen coordinates of the previous event, saved at the end of handleTouch and used for
     * manual scroll deltas.
     */
    private float lastRawX, lastRawY;
    /**
     * 滚动步长
     */
    private int scrollStep = 0;
    /**
     * Runs on the looper of the constructing thread. what 100 is the auto-scroll loop: arg1 1
     * scrolls left and 2 right by scrollStep, arg2 10 re-applies a move and 20 a resize, and each
     * run reposts itself after 20 ms until handleTouch removes it. what 200 is a one-shot scroll,
     * arg1 30 horizontal and 40 vertical, by arg2 pixels.
     */
    private Handler scrollHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                // Dropping queued 100 messages keeps a single loop alive, even though each move
                // event near an edge posts another one.
                removeMessages(100);
                int direction = 0;

                if (msg.arg1 == 1) {
                    direction = -scrollStep;
                } else if (msg.arg1 == 2) {
                    direction = scrollStep;
                }
                trackBar.scrollByPixels(direction);
                // Example: scrollStep 12 scrolling left moves scrollOffset from 30 to 18; with
                // touchDownX 100 the offset passed on goes from -70 to -82, so the piece moves 12
                // pixels further each tick.
                scrollOffset += direction;
                if (msg.arg2 == 10) {
                    dragPiece(scrollOffset, false);
                } else if (msg.arg2 == 20) {
                    resizePiece(scrollOffset, false);
                }

                Message message = Message.obtain();
                message.what = 100;
                message.arg1 = msg.arg1;
                message.arg2 = msg.arg2;
                sendMessageDelayed(message, 20);

            } else if (msg.what == 200) {

                if (msg.arg1 == 30) {
                    trackBar.scrollByPixels(msg.arg2);
                } else if (msg.arg1 == 40) {
                    trackBar.scrollVertically(msg.arg2);
                }
            }
        }
    };
    /**
     * Fed each down and move event and the release event; its long-press and moving flags choose
     * between moving the piece and scrolling.
     */
    private TouchTracker touchTracker = new TouchTracker();
    private Resources resources;

    public PieceSliderDragHelper() {

    }

    /**
     * The move and release handling below works only while shouldIntercept has left a piece
     * selected.
     */
    public void handleTouch(MotionEvent event, ViewGroup parent) {
        float x = event.getX();
        int action = event.getAction();
        if (resources == null) {
            resources = parent.getResources();
        }

        // The edge zone width is read on every event, while scrollStep is read once and cached,
        // with 0 meaning not yet loaded.
        int scrollRecognizeRangeWidth = (int) resources.getDimension(R.dimen.caption_multi_track_scroll_recognized_width);
        if (scrollStep == 0) {
            scrollStep = resources.getDimensionPixelSize(R.dimen.caption_multi_track_scroll_delta_x);
        }

        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN: {
                touchTracker.track(parent.getContext(), event);
                if (selectedPiece != null) {
                    // Keeps the grandparent from taking the gesture while a piece is held.
                    parent.getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                touchTracker.track(parent.getContext(), event);
                // A handle hit resizes on every move; a body hit moves the piece only once the
                // tracker reports a long press, tinting the bar as feedback.
                if (selectedPiece != null) {
                    if (dragging) {
                        resizePiece(x, false);
                    } else {
                        if (touchTracker.isLongPressed()) {
                            pieceView.setBarColor(R.color.piece_long_press_bg_color);
                            dragPiece(x, false);
                        }
                    }
                    // 移动处理滚动条滚动,如果处于拖动状态，不管触摸方式
                    if ((dragging || !touchTracker.isMoving()) && (dragging || touchTracker.isLongPressed())) {
                        // A fresh X restarts the handler loop from the current finger position.
                        scrollOffset = x;
                        //识别条中心X坐标
                        int trackBarCenterX = trackBar.getCenterX();
                        //识别条可滚动范围左右边界
                        int scrollLeftBorder = trackBarCenterX - barWidth / 2;
                        int scrollRightBorder = trackBarCenterX + barWidth / 2;
                        if (x < scrollLeftBorder + scrollRecognizeRangeWidth) {
                            //识别条滚动范围左边界，往左继续滑动识别条，
                            Message message = Message.obtain();
                            message.what = 100;
                            message.arg1 = 1;
                            if (dragging) {
                                message.arg2 = 20;
                            } else {
                                message.arg2 = 10;
                            }
                            // arg2 tells the loop whether to re-apply a resize (20) or a move
                            // (10).
                            scrollHandler.sendMessageDelayed(message, 20);
                        } else if (x > scrollRightBorder - scrollRecognizeRangeWidth) {
                            //识别条滚动范围右边界，往右继续滑动识别条，
                            Message message = Message.obtain();
                            message.what = 100;
                            message.arg1 = 2;
                            if (dragging) {
                                message.arg2 = 20;
                            } else {
                                message.arg2 = 10;
                            }
                            scrollHandler.sendMessageDelayed(message, 20);
                        } else {
                            // 在滚动范围内，停止自动滚动
                            scrollHandler.removeMessages(100);
                        }
                    } else {
                        //非拖动状态，在X轴移动处理itemView滚动，Y轴移动处理竖直方向滚动
                        float deltaMoveX = lastRawX - event.getRawX();
                        float deltaMoveY = lastRawY - event.getRawY();
                        Message message = Message.obtain();
                        message.what = 200;
                        if (Math.abs(deltaMoveX) > Math.abs(deltaMoveY)) {
                            message.arg1 = 30;
                            message.arg2 = (int) deltaMoveX;
                        } else {
                            message.arg1 = 40;
                            message.arg2 = (int) deltaMoveY;
                        }
                        scrollHandler.sendMessage(message);
                    }
                }
                break;
            }
            // ACTION_UP and ACTION_POINTER_UP fall through to the cancel handling.
            case MotionEvent.ACTION_UP: {
            }

            case MotionEvent.ACTION_POINTER_UP: {
            }
            case MotionEvent.ACTION_CANCEL: {
                parent.getParent().requestDisallowInterceptTouchEvent(true);
                if (selectedPiece != null) {
                    // Release commits with the same branch choice as move: resizes always, moves
                    // only after a long press, which also resets the tint.
                    if (dragging) {
                        resizePiece(x, true);
                    } else {
                        if (touchTracker.isLongPressed()) {
                            dragPiece(x, true);
                            pieceView.setBarColor(R.color.piece_normal_bg_color);
                        }
                    }
                    // The release listener is skipped only for a body gesture that the tracker
                    // reports as moving.
                    if (!dragging && touchTracker.isMoving()) {
                        Log.d("PieceSliderDragHelper", "action up: Non-drag and move");
                    } else if (releaseListener != null && selectedPiece != null) {
                        releaseListener.onRelease(selectedPiece);
                    }
                    // Pending loop and scroll messages are dropped so nothing moves after release,
                    // and clearing selectedPiece turns later events into no-ops until the next
                    // intercepted down.
                    touchTracker.track(parent.getContext(), event);
                    scrollHandler.removeMessages(100);
                    scrollHandler.removeMessages(200);
                    selectedPiece = null;
                }
                break;
            }
        }
        // Saved for every event, down included, so the first move delta is measured from the down
        // point.
        lastRawX = event.getRawX();
        lastRawY = event.getRawY();
    }

    /**
     * Sets how many pixels one time unit of a piece takes.
     *
     * @param scale pixels per time unit
     */
    public void setScale(double scale) {
        this.pixelsPerUnit = scale;
    }

    /**
     * Must be set before shouldIntercept, which reads its pieces on every call.
     */
    public void setDataSource(Track dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Claims the gesture on down when the touch falls inside a piece, and on up or cancel only
     * while a piece is still selected.
     */
    public boolean shouldIntercept(MotionEvent event, ViewGroup parent) {
        List<Piece> pieces = dataSource.getPieces();
        int action = event.getAction();
        float x = event.getX();
        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                return this.selectedPiece != null;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                // Touch X to time, truncated: with pixelsPerUnit 0.1 an X of 250 gives 2500.
                long touchTime = (long) (x / pixelsPerUnit);
                boolean found = false;
                // found is reassigned for every piece, so if several pieces contain the time the
                // last one wins; a left handle hit is checked before a right one.
                for (Piece piece : pieces) {
                    if (found = piece.contains(touchTime)) {
                        dragging = false;
                        if (piece.isOnLeftHandle(touchTime)) {
                            rightHandle = false;
                            dragging = true;
                        } else if (piece.isOnRightHandle(touchTime)) {
                            rightHandle = true;
                            dragging = true;
                        }
                    }
                    if (found) {
                        selectedPiece = piece;
                        touchDownX = x;
                    }
                }
                if (selectedPiece != null) {
                    // Find the child view showing the selected piece
                    int childCount = parent.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        // Each child is cast to PieceSliderView and its tag read as a Long, so
                        // every child must be such a view tagged with its piece id.
                        PieceSliderView view = (PieceSliderView) parent.getChildAt(i);
                        if (((Long) view.getTag()).longValue() == selectedPiece.id) {
                            pieceView = view;
                            pieceLeftOnDown = pieceView.getLeft();
                            break;
                        }
                    }
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Moves the whole piece along the track.
     *
     * @param x      the coordinate X comes from onTouch
     * @param commit true to commit on motion up, false for preview
     */
    private void dragPiece(float x, boolean commit) {
        // Shifts both stored ends by x - touchDownX in pixels and clamps to 0 and duration*scale,
        // keeping the width. Example with scale 0.1, piece 1000 to 3000 and touchDownX 200: x 150
        // gives left 50, right 250, width 200; x 50 gives left -50, clamped to 0 and 200.
        final double _pixelsPerUnit = this.pixelsPerUnit;
        long duration = dataSource.getDuration();//总时长
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pieceView.getLayoutParams();
        //offset:拖动前后坐标X的偏移量
        double offset = x - touchDownX;
        //left right 识别条拖动后的左右X坐标
        int left = (int) ((selectedPiece.startTime * _pixelsPerUnit) + offset);
        int right = (int) ((selectedPiece.endTime * _pixelsPerUnit) + offset);
        int width = (int) ((selectedPiece.endTime - selectedPiece.startTime) * _pixelsPerUnit);
        if (left < 0) {
            //Reach the left edge of the track board
            left = 0;
            right = width;
        }
        // With duration 10000 and scale 0.1 the right edge stops at 1000, and left becomes 800 for
        // a 200-wide piece.
        if (right >= duration * _pixelsPerUnit) {
            //Exceed edge of view
            right = (int) (duration * _pixelsPerUnit);
            left = right - width;
        }
        if (commit) {
            // Pixels back to times, truncated: left 50 at scale 0.1 gives 500.
            long from = ((long) (left / _pixelsPerUnit));
            long to = ((long) (right / _pixelsPerUnit));
            //Reject dragging to invalid position
            for (Piece info : dataSource.getPieces()) {
                if (info.id != selectedPiece.id) {
                    // Rejects an end strictly inside another piece, or a span covering one (edges
                    // included). Ends that exactly touch are allowed. On rejection the view returns
                    // to its layout at touch down and the piece data is left unchanged.
                    if ((from > info.startTime && from < info.endTime)
                            || (to > info.startTime && to < info.endTime)
                            || (from <= info.startTime && to >= info.endTime)) {
                        params.leftMargin = pieceLeftOnDown;
                        params.width = pieceView.getWidth();
                        pieceView.setLayoutParams(params);
                        return;
                    }
                }
            }
            // Piece times change only on an accepted commit, and onPieceMoved follows.
            selectedPiece.startTime = from;
            selectedPiece.endTime = to;
            if (segmentListener != null) {
                segmentListener.onPieceMoved(selectedPiece);
            }
        } else {
            // Each preview step calls onDragEnd.
            if (segmentListener != null) {
                segmentListener.onDragEnd();
            }
        }
        // Width comes from the stored times, so the view keeps its size while moving.
        params.width = width;
        params.leftMargin = left;
        pieceView.setLayoutParams(params);
    }

    public void setSegmentListener(SegmentListener segmentListener) {
        this.segmentListener = segmentListener;
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setReleaseListener(ReleaseListener releaseListener) {
        this.releaseListener = releaseListener;
    }

    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
    }

    public void setTrackBar(MultiTrackBar trackBar) {
        this.trackBar = trackBar;
    }

    /**
     * 调整识别条尺寸
     *
     * @param x      触摸点X坐标
     * @param commit 是否触摸按键弹起
     */
    private void resizePiece(float x, boolean commit) {
        // Each call recomputes from the gesture start, since the offset is measured from
        // touchDownX against the stored times. The minimum width is 1000 time units, applied
        // before the duration and neighbour caps, so a neighbour closer than that wins.
        Log.d("PieceSliderDragHelper", selectedPiece.toString());
        long duration = dataSource.getDuration();
        double _pixelsPerUnit = this.pixelsPerUnit;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pieceView.getLayoutParams();
        //触摸偏移量
        float offset = x - touchDownX;
        // Time-unit bounds for the new edge: maxX starts at the duration and minX at 0, then each
        // narrows to the nearest neighbour.
        double maxX = duration;
        double newWidth;
        double newLeft;
        double newRight;
        double minX = 0;

        Log.d("PieceSliderDragHelper", "offset : " + offset + " - commit : " + commit + " - pixelsPerUnit : " + pixelsPerUnit + " - rightHandle: " + rightHandle);
        if (rightHandle) {
            //如果识别条条目为右侧手柄可移动
            newWidth = (selectedPiece.endTime - selectedPiece.startTime) * _pixelsPerUnit + offset;
            newLeft = (selectedPiece.startTime * _pixelsPerUnit);
            if (newWidth < _pixelsPerUnit * 1000) {
                newWidth = _pixelsPerUnit * 1000;
            }
            if (newLeft + newWidth > maxX * _pixelsPerUnit) {
                newWidth = maxX * _pixelsPerUnit - newLeft;
            }
            //Max X
            for (Piece info : dataSource.getPieces()) {
                // Only pieces ending after this one can bound its right edge; the piece itself
                // fails the strict test.
                if (selectedPiece.endTime < info.endTime) {
                    maxX = Math.min(maxX, info.startTime);
                }
            }
            if (newLeft + newWidth > maxX * _pixelsPerUnit) {
                newWidth = maxX * _pixelsPerUnit - newLeft;
            }
            newRight = newLeft + newWidth;
            params.width = (int) newWidth;
            params.leftMargin = (int) newLeft;
        } else {
            //如果识别条条目为左侧手柄可移动
            //整个识别条的宽度-offset位移距离
            newWidth = (selectedPiece.endTime - selectedPiece.startTime) * _pixelsPerUnit - offset;
            newRight = selectedPiece.endTime * _pixelsPerUnit;
            if (newWidth < _pixelsPerUnit * 1000) {
                newWidth = _pixelsPerUnit * 1000;
            }
            newLeft = (newRight - newWidth);
            if (newLeft < 0) {
                newWidth = selectedPiece.endTime * _pixelsPerUnit;
                newLeft = 0;
            }
            //Min X 如果有条目在 selectedPiece 左侧，则限制 selectedPiece 左侧最移动的位置
            for (Piece info : dataSource.getPieces()) {
                // Only pieces starting before this one can bound its left edge.
                if (selectedPiece.startTime > info.startTime) {
                    minX = Math.max(minX, info.endTime);
                }
            }
            if (newLeft < minX * _pixelsPerUnit) {
                newLeft = minX * _pixelsPerUnit;
                newWidth = (selectedPiece.endTime * _pixelsPerUnit - newLeft);
            }
            newRight = newLeft + newWidth;
            params.width = (int) newWidth;
            params.leftMargin = (int) newLeft;
        }
        pieceView.setLayoutParams(params);
        // Pixel edges back to time, clamped into minX to maxX.
        newLeft = newLeft / _pixelsPerUnit;
        if (newLeft < minX) {
            newLeft = minX;
        }
        newRight = newRight / _pixelsPerUnit;
        if (newRight > maxX) {
            newRight = maxX;
        }
        if (dragListener == null) {
            Log.e("PieceSliderDragHelper", "dragListener==null");
        }
        // Listeners get the clamped edge time on every step, preview or commit.
        if (dragListener != null) {
            if (rightHandle) {
                //如果识别条条目为右侧手柄可移动，则调整右侧数据
                dragListener.onRightEdgeMoved(selectedPiece, (long) newRight);
            } else {
                //如果识别条条目为左侧手柄可移动，则调整左侧数据
                dragListener.onLeftEdgeMoved(selectedPiece, (long) newLeft);
            }
        }
        // On commit both stored ends are rewritten from the converted pixel edges, then
        // onPieceCommitted is sent.
        if (commit) {
            //触摸按键弹起时提交数据
            selectedPiece.startTime = (long) newLeft;
            selectedPiece.endTime = (long) newRight;
            if (dragListener != null) dragListener.onPieceCommitted(selectedPiece);
        }
    }

    /**
     * onPieceMoved follows an accepted committed move; onDragEnd is sent on each move preview
     * step.
     */
    public interface SegmentListener {
        void onPieceMoved(TrackItem infoForDragging);

        void onDragEnd();
    }

    /**
     * Edge callbacks fire on each resize step with the clamped time; onPieceCommitted fires on
     * release, after the piece's times are written.
     */
    public interface DragListener {
        void onLeftEdgeMoved(TrackItem infoForDragging, long startTime);

        void onRightEdgeMoved(TrackItem infoForDragging, long endTime);

        void onPieceCommitted(TrackItem infoForDragging);
    }

    /**
     * Called on up or cancel for a selected piece, unless it was a non-resize gesture that the
     * tracker reports as moving.
     */
    public interface ReleaseListener {
        void onRelease(TrackItem infoForDragging);
    }
}

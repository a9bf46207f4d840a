/*
 * Lets the user mark time ranges of the video and give each one a playback speed. It keeps a list
 * of SpeedEffect objects in step with pieces on track 0 of multiTrackBar, matched by clipId. The
 * add button opens the speed dialog through showEditor, and the dialog's onConfirm either rewrites
 * the piece under the playhead or adds a new one. onMove and the drag callbacks copy edited piece
 * bounds back into the matching effect. confirm hands the list to the listener inside an Effect of
 * type 7 and refuses an empty list, while close reports only whether any effect exists.
 */
package com.obralix.recorder.ui.ui.tool.speed;

import android.content.Context;
import android.util.Pair;

import butterknife.OnClick;

import com.blankj.utilcode.util.ToastUtils;
import com.obralix.recorder.base.BaseActivity;
import com.obralix.recorder.edit.model.Effect;
import com.obralix.recorder.edit.model.SpeedEffect;
import com.obralix.recorder.ui.ui.dailog.SpeedDialogEdit;
import com.obralix.recorder.ui.ui.tool.base.EditVideoWithMultiTrack;
import com.obralix.recorder.ui.ui.tool.base.TrackItem;
import com.obralix.recorder.ui.ui.tool.toolview.Track;
import com.obralix.screen.recorder.R;

import lib.util.ListUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ChangeSpeedTool extends EditVideoWithMultiTrack implements SpeedDialogEdit.SpeedEditListener {

    /**
     * Each entry's clipId is also the id of its piece on track 0, and this list is the state that
     * confirm hands out.
     */
    private List<SpeedEffect> speedEffects = new ArrayList<>();

    @Override
    protected int getLayoutView() {
        return R.layout.layout_bgm_tool;
    }

    public ChangeSpeedTool(Context context) {
        super(context);
    }

    @Override
    public int getType() {
        return 7;
    }

    @Override
    protected void onReset() {
    }

    /**
     * Linear search by clipId. An empty list, or an id of zero or below, gives null without
     * scanning, so an unselected id such as -1 never matches.
     */
    private SpeedEffect findSpeedEffect(long id) {
        if (ListUtils.isEmpty(speedEffects)) return null;
        if (id <= 0) return null;
        for (SpeedEffect effect : speedEffects) {
            if (effect.clipId == id) return effect;
        }
        return null;
    }

    @Override
    public void updateButtonColors(boolean hasSpace) {
        // Controls stay enabled while a piece is selected, even with no space.
        boolean isEnable = selectedId > 0 || hasSpace;
        // The anchor line, centre time label, pointer and add button all follow one flag: they
        // take the enabled colours and state when a piece is selected or there is space, and the
        // no-space colours otherwise.
        int lineColor = isEnable ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.no_space_to_add_anchor_line_color);
        mBgmPointLine.setBackgroundColor(lineColor);

        int centerTimeColor = isEnable ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.no_space_to_add_center_time_color);
        mBgmCenterTime.setTextColor(centerTimeColor);
        mBgmPointer.setEnabled(isEnable);
        mBgmAddBtn.setEnabled(isEnable);
    }

    /**
     * The dialog range defaults to the free gap around the playhead on track 0. When
     * findNeighbours gives null, it falls back to the whole video, from 0 to totalDuration.
     */
    private void showSpeedDialog(long selectedId) {
        long currentTime = multiTrackBar.getCurrentTime();
        Pair<Long, Long> neighbours = multiTrackBar.getTracks().get(0).findNeighbours(currentTime);
        if (neighbours == null) {
            neighbours = new Pair<>(0L, totalDuration);
        }

        TrackItem trackItem = multiTrackBar.getTracks().get(0).pieceAt(currentTime);
        float speed = 1;
        // If the playhead sits on a piece with a stored effect, the dialog opens on that effect's
        // own speed and bounds, with the time moved to its left edge. For example, a x2 effect
        // over 3000 to 6000 opens at speed 2 with range 3000 to 6000 and time 3000.
        if (trackItem != null) {
            SpeedEffect speedEffect = findSpeedEffect(trackItem.id);
            if (speedEffect != null) {
                speed = speedEffect.getSpeed();
                neighbours = new Pair<>(speedEffect.positionLeft, speedEffect.positionRight);
                currentTime = speedEffect.positionLeft;
            }
        }
        // The first argument tells the dialog whether a piece is selected. The dialog reports back
        // to this tool through onConfirm or onCancel.
        SpeedDialogEdit.newInstance(selectedId != -1, speed, neighbours.first, neighbours.second, currentTime, ChangeSpeedTool.this)
                .show(((BaseActivity) getContext()).getSupportFragmentManager(), "");
    }

    @Override
    protected void onMove(TrackItem trackItem) {
        // Keeps the effect's bounds equal to the moved piece's start and end; pieces without a
        // stored effect are ignored.
        if (trackItem == null) return;
        SpeedEffect speedEffect = findSpeedEffect(trackItem.getId());
        if (speedEffect != null) {
            speedEffect.positionLeft = trackItem.getStart();
            speedEffect.positionRight = trackItem.getEnd();
            android.util.Log.d("ChangeSpeedTool", "onMove :" + speedEffect.toString());
        }
    }

    @Override
    public void close() {
        // Reports only whether effects exist, under the same type code 7 that getType returns,
        // without packaging them.
        if (listener != null) {
            listener.onEditFinished(7, hasSpeedEffects());
        }
    }

    @Override
    public void confirm() {
        // An empty list shows a warning and keeps the tool open. Otherwise the list goes into an
        // Effect together with the full video length totalDuration.
        if (speedEffects == null || speedEffects.isEmpty()) {
            ToastUtils.showShort(getContext().getString(R.string.warning_add_speed_before_save));
        } else {
            android.util.Log.e("ChangeSpeedTool", Arrays.toString(speedEffects.toArray()));
            Effect effect = new Effect(7);
            effect.setLength(totalDuration);
            effect.setSpeedEffects(speedEffects);
            listener.onEditFinished(7, effect);
        }
    }

    @Override
    public void showEditor() {
        super.showEditor();
        // The base editor setup runs first, then the speed dialog opens for the current selection.
        showSpeedDialog(selectedId);
    }

    public List<SpeedEffect> getSpeedEffects() {
        return speedEffects;
    }

    public boolean hasSpeedEffects() {
        return speedEffects != null && !speedEffects.isEmpty();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @OnClick(R.id.merge_bgm_add_btn)
    public void showEditSpeed() {
        showEditor();
    }

    @Override
    protected void onDragRight(TrackItem item, long rightPos) {

        android.util.Log.d("ChangeSpeedTool", "onDragRight :" + item.toString());
        SpeedEffect speedEffect = findSpeedEffect(item.id);
        if (speedEffect != null) {
            // A negative rightPos leaves the stored end unchanged, and only the effect whose
            // clipId matches item.id is touched.
            if (rightPos > -1) {
                speedEffect.positionRight = rightPos;
            }
            android.util.Log.d("ChangeSpeedTool", "onDragRight :" + speedEffect.toString());
        }
    }

    @Override
    public void onDrag(TrackItem item) {
        // A whole-piece drag copies both edges, so the effect keeps the piece's new start and end.
        SpeedEffect speedEffect = findSpeedEffect(item.id);
        if (speedEffect != null) {
            speedEffect.positionLeft = item.getStart();
            speedEffect.positionRight = item.getEnd();

            android.util.Log.d("ChangeSpeedTool", "onDrag :" + speedEffect.toString());
        }
    }

    @Override
    public void onDragLeft(TrackItem item, long leftPos) {
        android.util.Log.d("ChangeSpeedTool", "onDragLeft :" + item.toString());
        SpeedEffect speedEffect = findSpeedEffect(item.id);
        if (speedEffect != null) {
            // A negative leftPos leaves the stored start unchanged.
            if (leftPos > -1) {
                speedEffect.positionLeft = leftPos;
            }
            android.util.Log.d("ChangeSpeedTool", "onDragLeft :" + speedEffect.toString());
        }
    }

    @Override
    public void onCancel(long cancelId) {
        // Removes the piece for selectedId and its effect. The track refresh is posted to run 50
        // ms later rather than at once.
        multiTrackBar.removePiece(selectedId);
        postDelayed(() -> multiTrackBar.updateVisiblePieces(true), 50);
        for (Iterator<SpeedEffect> iterator = speedEffects.iterator(); iterator.hasNext(); ) {
            SpeedEffect next = iterator.next();
            // Only the first effect with a matching clipId is removed.
            if (next.clipId == selectedId) {
                iterator.remove();
                break;
            }
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
    }

    @Override
    public void onConfirm(long start, long end, float speed) {
        android.util.Log.d("ChangeSpeedTool", "Start : " + start + " - end: " + end + " - " + speed);
        // If a piece lies under the playhead on track 0, the dialog result updates that piece. If
        // there is none, the range becomes a new effect.
        Track track = multiTrackBar.getTracks().get(0);
        TrackItem trackItem = track.pieceAt(multiTrackBar.getCurrentTime());

        if (trackItem != null) {
            updateSpeedEffect(trackItem.id, start, end, speed);
        } else {
            addSpeedEffect(start, end, speed);
        }
    }

    private void addSpeedEffect(long start, long end, float speed) {
        // The clipId comes from the current time in milliseconds and doubles as the piece id on
        // track 0.
        SpeedEffect speedEffect = new SpeedEffect(System.currentTimeMillis());
        speedEffect.positionRight = end;
        speedEffect.positionLeft = start;
        speedEffect.speed = speed;
        speedEffect.trackIndex = 0;
        speedEffects.add(speedEffect);
        // The piece label is "x" followed by the float speed, so a speed of 1.5 shows as "x1.5".
        multiTrackBar.addPiece(speedEffect.trackIndex, speedEffect.clipId, "x" + speedEffect.getSpeed(), start, end);
        multiTrackBar.updateVisiblePieces(true);
    }

    private void updateSpeedEffect(long id, long start, long end, float speed) {
        // The old piece is removed first, then re-added with the same id and the new bounds and
        // label. If no effect matches the id, a new effect with a fresh id is created instead.
        multiTrackBar.removePiece(id);
        SpeedEffect speedEffect = findSpeedEffect(id);
        if (speedEffect == null) {
            addSpeedEffect(start, end, speed);
        } else {
            speedEffect.positionRight = end;
            speedEffect.positionLeft = start;
            speedEffect.speed = speed;
            multiTrackBar.addPiece(speedEffect.trackIndex, speedEffect.clipId, "x" + speedEffect.getSpeed(), start, end);
        }
        multiTrackBar.updateVisiblePieces(true);
    }
}

/*
 * Manages background-music snippets laid on a multi-track timeline over a video. Picking music
 * adds a snippet at the timeline's current time, computes where it must end, draws it as a piece
 * and opens the edit dialog. Editing or deleting through that dialog updates the snippet list and
 * the track bar together. Move and drag callbacks copy new timeline positions back into the
 * snippet found by clipId. confirm passes the snippets and video duration to the listener as an
 * Effect of type 4, while close only reports whether any snippet exists.
 */
package com.obralix.recorder.ui.ui.tool.music;

import android.content.Context;
import android.util.Log;

import butterknife.OnClick;

import com.blankj.utilcode.util.ToastUtils;
import com.obralix.recorder.base.BaseActivity;
import com.obralix.recorder.edit.model.Effect;
import com.obralix.recorder.edit.model.MusicSnippet;
import com.obralix.recorder.ui.media_picker.MediaObj;
import com.obralix.recorder.ui.ui.dailog.AudioDialogEdit;
import com.obralix.recorder.ui.ui.tool.base.EditVideoWithMultiTrack;
import com.obralix.recorder.ui.ui.tool.base.TrackItem;
import com.obralix.recorder.util.MediaPickerLauncher;
import com.obralix.recorder.util.VideoUtils;
import com.obralix.screen.recorder.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lib.util.AppLogger;

public class AddBgmTool extends EditVideoWithMultiTrack {

    /**
     * Snippets in insertion order; clipId, taken from System.currentTimeMillis in pickMusic, links
     * each snippet to its track-bar piece.
     */
    List<MusicSnippet> snippets = new ArrayList<>();

    public AddBgmTool(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutView() {
        return R.layout.layout_bgm_tool;
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    protected void onRelease() {

    }

    @Override
    public void close() {
        if (this.actionListener != null)
            this.actionListener.onAction(4, hasSnippets());
    }

    /**
     * An empty list shows a warning and keeps the tool open; otherwise the list and videoDuration
     * go to the listener as action 4.
     */
    @Override
    public void confirm() {
        if (snippets == null || snippets.isEmpty()) {
            ToastUtils.showShort(getContext().getString(R.string.warning_chose_audio_before_save));
            return;
        }
        Effect effect = new Effect(4);
        effect.setAudioEffects(snippets);
        effect.setLength(videoDuration);
        actionListener.onAction(4, effect);
    }


    /**
     * A selectedClipId of -1 means no piece is selected, so the button adds music; otherwise it
     * opens the dialog for the selected snippet.
     */
    @Override
    public void onEditClick() {
        super.onEditClick();
        if (selectedClipId == -1L) {
            pickMusic();
        } else {
            editSnippet();
        }
    }

    public List<MusicSnippet> getMusicSnippetInfoList() {
        return snippets;
    }

    public boolean hasSnippets() {
        return snippets != null && !snippets.isEmpty();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onSelect(TrackItem item) {
    }

    /**
     * Linear search that returns the first match, or null when no snippet has this id.
     */
    private MusicSnippet findSnippetById(long id) {
        for (MusicSnippet snippet : snippets) {
            if (snippet.clipId == id) {
                return snippet;
            }
        }
        return null;
    }


    /**
     * Does nothing when the selected id matches no snippet. Requires the context to be a
     * BaseActivity, since the dialog is shown on its fragment manager.
     */
    public void editSnippet() {
        MusicSnippet snippet = findSnippetById(selectedClipId);
        if (snippet == null) return;
        AudioDialogEdit dialog = AudioDialogEdit.newInstance(snippet);
        dialog.setListener(new AudioDialogEdit.EditListener() {
            @Override
            public void onDone(int startTime, int endTime, float vol_system, float vol_mic, boolean loop) {
                snippet.musicStartTime = startTime;
                snippet.musicEndTime = endTime;
                snippet.musicVolume = vol_system;
                snippet.audioVolume = vol_mic;
                snippet.looper = loop;
                //compute position
                snippet.positionRight = computeEndTime(snippet);

                multiTrackBar.removePiece(snippet.clipId);
                multiTrackBar.addPiece(0, snippet.clipId, snippet.musicName, snippet.positionLeft,snippet.positionRight);
                //do later, wait previous process
                postDelayed(() -> multiTrackBar.updateVisiblePieces(true), 50);

                Log.e("AddBgmTool","musicSnippetInfo"+snippet.toString());

            }

            @Override
            public void onDelete() {
                multiTrackBar.removePiece(selectedClipId);
                Iterator<MusicSnippet> it = snippets.iterator();
                while (it.hasNext()) {
                    MusicSnippet musicSnippet = it.next();
                    if (musicSnippet.clipId == selectedClipId) {
                        it.remove();

                        //do later, wait previous process
                        postDelayed(() -> multiTrackBar.updateVisiblePieces(true), 50);
                        break;
                    }
                }
            }
        });
        dialog.show(((BaseActivity) getContext()).getSupportFragmentManager(), "");
    }


    @OnClick(R.id.merge_bgm_add_btn)
    public void pickOrEditMusic() {
        onEditClick();
    }

    /**
     * Each picked media becomes its own snippet, gets selected, and has its dialog opened right
     * away. When reading the duration fails, the error is logged and the duration stays 0, so the
     * snippet's range is empty and it ends where it starts.
     */
    public void pickMusic() {
        MediaPickerLauncher.showMediaPicker((BaseActivity) getContext(), 0, medias -> {
            for (MediaObj media : medias) {
                MusicSnippet snippet = new MusicSnippet(System.currentTimeMillis());
                snippet.musicPath = media.getPath();
                snippet.musicName = media.getName();
                long dur = 0;
                try {
                    dur = VideoUtils.getDuration(media.getPath());
                } catch (Exception ex) {
                    AppLogger.log(ex);
                }
                snippet.duration = dur;
                snippet.musicStartTime = 0;
                snippet.musicEndTime = dur;
                snippet.positionLeft = multiTrackBar.getCurrentTime();
                // Only the first snippet, and only when it is shorter than the video, is set to
                // loop; snippets added later do not loop by default.
                if (snippets.isEmpty() && dur < videoDuration) {
                    snippet.looper = true;
                }
                // The snippet is added before computeEndTime runs. It is skipped there anyway,
                // since its start is not after itself.
                snippets.add(snippet);

                //compute position
                snippet.positionRight = computeEndTime(snippet);

                Log.d("AddBgmTool", snippet.toString());
                multiTrackBar.addPiece(0, snippet.clipId, snippet.musicName, snippet.positionLeft,snippet.positionRight);
                multiTrackBar.updateVisiblePieces(true);
                selectedClipId = snippet.clipId;
                editSnippet();
            }
        });
    }

    @Override
    public void setPreview(String path) {
        super.setPreview(path);
    }

    /**
     * Copies both edges from the track item; items with no matching snippet are ignored.
     */
    @Override
    protected void onMove(TrackItem trackItem) {
        if (trackItem == null) return;
        MusicSnippet snippet = findSnippetById(trackItem.getClipId());
        if (snippet == null) {
            return;
        }
        snippet.positionLeft = trackItem.getStartTime();
        snippet.positionRight = trackItem.getEndTime();
        Log.d("AddBgmTool", "onMove :" + snippet.toString());
    }

    /**
     * An endTime below 0 leaves the right edge unchanged; onDragLeft treats startTime the same
     * way.
     */
    @Override
    protected void onDragRight(TrackItem item, long endTime) {
        Log.d("AddBgmTool", "onDragRight :" + item.toString());
        MusicSnippet snippet = findSnippetById(item.clipId);
        if (snippet == null) {
            return;
        }
        if (endTime > -1) {
            snippet.positionRight = endTime;
        }
        Log.d("AddBgmTool", "onDragRight :" + snippet.toString());
    }

    @Override
    public void onDragLeft(TrackItem item, long startTime) {
        Log.d("AddBgmTool", "onDragLeft :" + item.toString());
        MusicSnippet snippet = findSnippetById(item.clipId);
        if (snippet == null) {
            return;
        }
        if (startTime > -1) {
            snippet.positionLeft = startTime;
        }
        Log.d("AddBgmTool", "onDragLeft :" + snippet.toString());
    }


    /**
     * Only snippets that start strictly after current's start can cut it short. Example: a snippet
     * trimmed to 0–20000 and placed at 50000 under a 60000 video would end at 70000. It is capped
     * to 60000, and ends at 55000 if another snippet starts there.
     */
    private long computeEndTime(MusicSnippet current) {

        long newEnd, duration;
        duration = current.musicEndTime - current.musicStartTime;
        // end of the snippet, capped at the video length
        newEnd = current.positionLeft + duration;
        if (newEnd > videoDuration) {
            newEnd = videoDuration;
        }

        // stop at the nearest snippet starting after this one
        for (MusicSnippet snippet : snippets) {
            if (current.positionLeft < snippet.positionLeft && snippet.positionLeft < newEnd) {
                newEnd = snippet.positionLeft;
            }
        }
        return newEnd;
    }


    @Override
    public void resetEditor() {
        super.resetEditor();
    }
}

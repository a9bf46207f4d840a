/*
 * Adds and edits timed text captions on the video. Each TextEffect is tied by clipId to a piece on
 * track 0 of multiTrackBar and to an item on the player's caption wall, and the tool keeps the
 * list, the track and the wall in step. The text dialog creates or changes effects, drag and move
 * callbacks copy piece times back, and caption wall callbacks drive selection, editing and
 * removal. attachPlayer must run before any dialog or playback callback, because captionWall is
 * only set there. confirm packages the list as an Effect of type 5 and refuses an empty one.
 */
package com.obralix.recorder.ui.ui.tool.sub;

import android.graphics.Typeface;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.blankj.utilcode.util.ToastUtils;
import com.obralix.photoeditor.PhotoEditorView;
import com.obralix.photoeditor.TextLayer;
import com.obralix.recorder.edit.model.Effect;
import com.obralix.recorder.edit.model.TextEffect;
import com.obralix.recorder.ui.player.playvideo.TOHGLPlayer;
import com.obralix.recorder.ui.player.playvideo.TimedPlayer;
import com.obralix.recorder.ui.edit_image.AddTextDialog;
import com.obralix.recorder.ui.ui.tool.base.EditVideoWithMultiTrack;
import com.obralix.recorder.ui.ui.tool.base.TrackItem;
import com.obralix.recorder.ui.ui.tool.sub.caption.CaptionWallBase;
import com.obralix.recorder.ui.ui.tool.sub.caption.CaptionWallManager;
import com.obralix.recorder.ui.ui.tool.sub.caption.TextDecorationItem;
import com.obralix.recorder.util.FontInfo;
import com.obralix.recorder.util.FontUtils;
import com.obralix.screen.recorder.R;

import java.util.ArrayList;
import java.util.List;

public class AddSubTool extends EditVideoWithMultiTrack {

    /**
     * Ordered list of captions. The same objects are updated in place by the drag callbacks and
     * the dialog listeners.
     */
    List<TextEffect> textEffects = new ArrayList<>();
    /**
     * Passed to the player in attachPlayer to compute previewBounds, which then scales the caption
     * wall.
     */
    int[] previewSize;
    float[] previewBounds;
    AddTextDialog textDialog;
    AppCompatActivity activity;
    private CaptionWallManager captionWall;
    /**
     * Set after the first too-long-text error dialog, so later ones are not shown while it stays
     * true.
     */
    private boolean errorShown;

    @Override
    protected int getLayoutView() {
        return R.layout.layout_bgm_tool;
    }

    public AddSubTool(AppCompatActivity activity, PhotoEditorView photoEditorView, int[] previewSize) {
        super(activity);
        this.activity = activity;
        this.previewSize = previewSize;
        setup();
    }

    private void setup() {
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    protected void onReset() {
    }

    public void editTextEffect(TextEffect item) {

        // The layer is seeded from the existing caption: its text, the colour from trackIndex and
        // the font code from its title.
        TextLayer textLayer = new TextLayer();
        textLayer.setText(item.text);
        textLayer.setColor(item.trackIndex);
        textLayer.setFontCode(item.getTitle().toString());
        textDialog = AddTextDialog.newInstance(activity, textLayer, true, false);
        // The listener runs when the dialog returns, and align carries the chosen colour.
        textDialog.setListener((fontName, text, align) -> {
            // Clearing the text deletes the caption from the wall instead of saving it.
            if (TextUtils.isEmpty(text)) {
                captionWall.removeItem(item.clipId);
                return;
            }
            // An empty font name resets the caption to a default FontInfo. A different name loads
            // the typeface from the font file found for it, and the same name leaves the font
            // unchanged.
            if (TextUtils.isEmpty(fontName)) {
                item.caption = new FontInfo();
                captionWall.setFocusedStyle(item.caption);
            } else {
                if (!TextUtils.equals(fontName, item.getTitle())) {
                    FontInfo font = new FontInfo();
                    font.name = fontName;
                    font.path = FontUtils.findFontFile(getContext(), fontName);
                    font.typeface = Typeface.createFromFile(font.path);
                    captionWall.setFocusedStyle(font);
                    item.caption = font;
                }
            }
            item.text = text;
            // trackIndex holds the dialog's colour value; pieces are still placed on track 0.
            item.trackIndex = align;
            // The effect is written back at its own index, found by clipId. The track piece label
            // and the wall item are then refreshed to match.
            textEffects.set(indexOfTextEffect(item), item);
            multiTrackBar.updateVisiblePieces(true);
            multiTrackBar.setPieceText(item.clipId, text);
            captionWall.setFocusedColor(align);
            captionWall.updateItem(item);
        });
    }

    @OnClick(R.id.merge_bgm_add_btn)
    public void addOrEditText() {
        showEditor();
    }

    @Override
    protected void onMove(TrackItem trackItem) {
        // Moving a piece copies both its start and end into the caption with the same id.
        if (trackItem == null)
            return;
        TextEffect effect = findTextEffect(trackItem.getId());
        if (effect != null) {
            effect.startTime = trackItem.getStart();
            effect.endTime = trackItem.getEnd();
            android.util.Log.d("ADD TEXT TOOL", "onMove :" + effect.toString());
        }
    }

    @Override
    protected void onDragRight(TrackItem item, long rightPos) {
        android.util.Log.d("ADD TEXT TOOL", "onDragRight :" + item.toString());
        TextEffect textEffect = findTextEffect(item.id);
        if (textEffect != null) {
            // A negative rightPos leaves the stored end time unchanged.
            if (rightPos > -1) {
                textEffect.endTime = rightPos;
            }
            android.util.Log.d("ADD TEXT TOOL", "onDragRight :" + textEffect.toString());
        }
    }

    @Override
    public void onDragLeft(TrackItem item, long leftPos) {
        android.util.Log.d("ADD TEXT TOOL", "onDragLeft :" + item.toString());
        TextEffect textEffect = findTextEffect(item.id);
        if (textEffect != null) {
            // A negative leftPos leaves the stored start time unchanged.
            if (leftPos > -1) {
                textEffect.startTime = leftPos;
            }
            android.util.Log.d("ADD TEXT TOOL", "onDragLeft :" + textEffect.toString());
        }
    }

    @Override
    public void onDrag(TrackItem item) {
    }

    @Override
    public void close() {
        // Reports only whether captions exist, under type code 5, without passing the list.
        if (listener != null) {
            listener.onEditFinished(5, hasTextEffects());
        }
    }

    @Override
    public void confirm() {
        // With no captions the tool shows an error toast and stays open. Otherwise the list goes
        // to the listener inside an Effect of type 5.
        if (textEffects.size() == 0) {
            ToastUtils.showShort(getContext().getString(R.string.error_no_sub));
        } else {
            Effect effect = new Effect(5);
            effect.setTextEffects(textEffects);
            listener.onEditFinished(5, effect);
        }
    }

    @Override
    public void showEditor() {
        super.showEditor();
        // A selectedId of -1 means nothing is selected, so a new caption is started. Otherwise
        // every caption with that clipId is passed to editTextEffect.
        if (selectedId == -1) {
            showTextDialog();
        } else {
            for (TextEffect textEffect : textEffects) {
                if (textEffect.getClipId() == selectedId) {
                    editTextEffect(textEffect);
                }
            }
        }
    }

    public void showTextDialog() {
        textDialog = AddTextDialog.newInstance(activity, true, false);
        textDialog.setListener((font, text, align) -> {
            // Blank text adds nothing, and a caption is built only while a listener is set.
            if (TextUtils.isEmpty(text)) {
                return;
            }
            if (listener != null) {
                TextEffect item = new TextEffect();
                // The current time in milliseconds becomes the id of both the caption and its
                // track piece.
                item.setClipId(System.currentTimeMillis());
                item.trackIndex = align;
                item.text = text;
                // The caption runs from the playhead up to the next caption's start, or to the
                // video's end when no caption starts after the playhead.
                item.startTime = multiTrackBar.getCurrentTime();
                item.endTime = getMaxPositionRightEffect();
                // A FontInfo is built and focused on the wall only when a font name was chosen.
                if (!TextUtils.isEmpty(font)) {
                    item.caption = new FontInfo();
                    item.caption.name = font;
                    item.caption.path = FontUtils.findFontFile(getContext(), font);
                    item.caption.typeface = Typeface.createFromFile(item.caption.path);
                    captionWall.setFocusedStyle(item.caption);
                }
                textEffects.add(item);
                multiTrackBar.addPiece(0, item.clipId, text, item.startTime, item.endTime);
                multiTrackBar.updateVisiblePieces(true);
                multiTrackBar.scrollToTime(multiTrackBar.getCurrentTime() + 50, false);
                captionWall.setFocusedColor(align);
                // The new caption goes onto the wall after its colour is set as the focused one.
                captionWall.addItem(item);
            }
        });
    }


    // End time for a new caption: the start of a caption after the current time, else the total duration
    private long getMaxPositionRightEffect() {
        // The nearest start after the playhead wins.
        long endTime = totalDuration;
        // Example: with totalDuration 10000, playhead 2000 and captions starting at 1000, 5000 and
        // 3000, the 1000 start is skipped as not after the playhead. The 5000 start lowers the end
        // to 5000 and the 3000 start lowers it to 3000, so the new caption ends at 3000.
        for (TextEffect textEffect : textEffects) {
            if (textEffect.getStartTime() > multiTrackBar.getCurrentTime() && textEffect.getStartTime() < endTime) {
                endTime = textEffect.getStartTime();
            }
        }
        return endTime;
    }

    private TextEffect getCurrentTextEffect() {
        if (selectedId != -1) {
            for (int i = 0; i < textEffects.size(); i++) {
                if (textEffects.get(i).getClipId() == selectedId) {
                    return textEffects.get(i);
                }
            }
        }
        return null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public boolean hasTextEffects() {
        return textEffects.size() > 0;
    }

    @Override
    public void setPreview(String previewPath) {
        super.setPreview(previewPath);
    }

    /**
     * Linear search by clipId, returning null when no caption has the id.
     */
    private TextEffect findTextEffect(long id) {
        for (TextEffect effect : textEffects) {
            if (effect.clipId == id) {
                return effect;
            }
        }
        return null;
    }

    /**
     * Keeps the wall's selection matching selectedId after seeks and position changes.
     */
    private void syncCaptionWall(long itemId) {
        captionWall.selectItem(itemId);
    }

    @Override
    public void onPlaybackSeek(long timeMs, TimedPlayer.PositionListener positionListener) {
        super.onPlaybackSeek(timeMs, positionListener);
        syncCaptionWall(selectedId);
    }

    @Override
    public void onPositionChanged(long timeMs) {
        super.onPositionChanged(timeMs);
        syncCaptionWall(selectedId);
    }

    @Override
    public void attachPlayer(TOHGLPlayer player) {
        super.attachPlayer(player);
        // The wall comes from the attached player, so every other use of captionWall depends on
        // this call having run.
        captionWall = player.getCaptionWall();

        captionWall.setEditable(true);
        captionWall.setCaptionListener(new CaptionWallManager.CaptionListener() {
            @Override
            public void onItemTouched(TextDecorationItem item, CaptionWallBase.HandleType htype) {
                // Touching a wall item selects it in this tool too, and fills the wall's info from
                // the matching caption.
                selectedId = item.getItemId();
                captionWall.fillInfo(selectedId, findTextEffect(selectedId));
            }

            @Override
            public void onItemSelected(long id) {

            }

            @Override
            public void onItemRemoved(long id) {
                // A removal on the wall drops the caption and its track piece under the same id.
                textEffects.remove(findTextEffect(id));
                multiTrackBar.removePiece(id);
                multiTrackBar.updateVisiblePieces(true);
            }

            @Override
            public void onFocusChanged(TextDecorationItem focused) {
                // A focus change prepares the edit dialog listener for the newly focused caption.
                editTextEffect(findTextEffect(focused.getItemId()));
            }

            @Override
            public void onError(int code) {
                // Only the too-long-text error produces a dialog, and only while errorShown is
                // still false.
                if (errorShown || code != R.string.error_text_too_long) {
                    return;
                }

                errorShown = true;

                StringBuilder builder = new StringBuilder();
                builder.append(getContext().getString(code));

                MaterialDialog.Builder dialog = new MaterialDialog.Builder(getContext());
                dialog.content(builder);
                dialog.positiveText(R.string.action_ok);
                dialog.build().show();
            }
        });
        captionWall.setModeListener((index, id) -> {});

        // Caption positions are scaled to the preview bounds, which the player normalizes from
        // previewSize.
        previewBounds = player.normalizeCoordinates(previewSize);
        captionWall.setScale(previewBounds);
    }

    /**
     * Returns the position of the caption with the same clipId, or -1 when none matches.
     */
    private int indexOfTextEffect(TextEffect textEffect) {
        for (int i = 0; i < textEffects.size(); i++) {
            if (textEffects.get(i).getClipId() == textEffect.getClipId()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onRelease() {
        // The wall is cleared before the base release runs.
        captionWall.clear();
        super.onRelease();
    }
}

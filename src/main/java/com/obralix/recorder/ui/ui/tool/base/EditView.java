package com.obralix.recorder.ui.ui.tool.base;

import android.content.Context;
import android.widget.LinearLayout;

import com.obralix.recorder.edit.model.Effect;
import com.obralix.recorder.ui.player.playvideo.TOHGLPlayer;
import com.obralix.recorder.util.VideoUtils;

/**
 * Base of the editor tool panels (trim, crop and the multi-track tools). A tool reports to its
 * listener when it closes (whether it holds work) and when it confirms (the effect to export).
 */
public abstract class EditView extends LinearLayout {

    /**
     * The video duration in ms, read in setPreview.
     */
    protected long duration;
    protected EditListener listener;
    protected EditListener actionListener;
    protected TOHGLPlayer player;

    public EditView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        inflateLayout();
    }

    public abstract void close();

    public abstract void confirm();

    public abstract void inflateLayout();

    public abstract int getType();

    public void setPreview(String path) {
        try {
            duration = VideoUtils.getDuration(path);
        } catch (Exception e) {
            duration = 0;
        }
    }

    public void resetRange() {
    }

    public void resetEditor() {
    }

    public void attachPlayer(TOHGLPlayer player) {
        this.player = player;
    }

    public void setOnAction(EditListener listener) {
        this.listener = listener;
        this.actionListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EditListener editListener = listener != null ? listener : actionListener;
        if (editListener != null) editListener.showEditControls(getType());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EditListener editListener = listener != null ? listener : actionListener;
        if (editListener != null) editListener.hideEditControls(getType());
    }

    /**
     * The tool's listener (EditVideoActivity). The tools call its two operations under several
     * names: closing (with whether the tool holds work) and confirming (with the effect).
     */
    public interface EditListener {
        void applyEffect(int id, Effect effect);

        void requestCloseTool(int id, boolean confirmIfNeed);

        void showEditControls(int id);

        void hideEditControls(int id);

        default void onConfirm(int id, Effect effect) {
            applyEffect(id, effect);
        }

        default void onAction(int id, Effect effect) {
            applyEffect(id, effect);
        }

        default void onEditFinished(int id, Effect effect) {
            applyEffect(id, effect);
        }

        default void onClose(int id, boolean confirmIfNeed) {
            requestCloseTool(id, confirmIfNeed);
        }

        default void onAction(int id, boolean confirmIfNeed) {
            requestCloseTool(id, confirmIfNeed);
        }

        default void onEditFinished(int id, boolean confirmIfNeed) {
            requestCloseTool(id, confirmIfNeed);
        }
    }
}

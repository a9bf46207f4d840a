/*
 * Contract the edit-video screen uses to drive its presenter: player setup, binding and
 * pause/resume, rotation and aspect-ratio updates, the effects list, the tool adapter and the
 * export effect.
 */
package com.obralix.recorder.ui.edit_video;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.obralix.recorder.model2.CropEffect;
import com.obralix.recorder.edit.model.Effect;
import com.obralix.recorder.base.Presenter;
import com.obralix.recorder.ui.player.controler.MergeVideoImageController;

public interface EditVideoPresenter<V extends EditVideoView> extends Presenter<V> {
    void bindPlayer(PlayerView playerView, CropEffect mediaItem);

    RecyclerView.Adapter createToolAdapter();

    void rotateVideo(boolean forceStop);

    boolean hasRotation();

    boolean hasEffects();

    int getRotation();

    void attachController(MergeVideoImageController controller);

    void addEffect(Effect effect);

    void releasePlayer();

    /**
     * In the implementation shown, this must run before bindPlayer and attachController, which use
     * the player it creates.
     */
    void initPlayer();

    void clearEffects();

    Effect buildExportEffect();

    void pausePlayer();

    void restoreAspectRatio();

    void resumePlayer();

    void updateAspectRatio(float newAspectRatio, float previousAspectRatio);
}

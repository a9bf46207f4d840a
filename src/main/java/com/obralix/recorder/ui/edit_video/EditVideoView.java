/*
 * Callbacks the presenter makes on the edit screen: opening each tool's picker, closing a tool,
 * flagging whether a rotation is active, showing video info, exposing the player view and passing
 * aspect-ratio changes.
 */
package com.obralix.recorder.ui.edit_video;

import com.google.android.exoplayer2.ui.PlayerView;
import com.obralix.recorder.model2.CropEffect;
import com.obralix.recorder.edit.model.Effect;
import com.obralix.recorder.base.MvpView;

public interface EditVideoView extends MvpView {
  void showTrimPicker();

  void showMusicPicker();

  void showIntroPicker();

  void showTextPicker();

  void showCropPicker();

  void showBackgroundPicker();

  void showSpeedPicker();

  void closeTool(int toolId);

  void setRotationActive(boolean isRotateVideo);

  Effect getExportEffect();

  void showVideoInfo(CropEffect video);

  PlayerView getPlayerView();

  void updateAspectRatio(float newAspectRatio, float previousAspectRatio);
}

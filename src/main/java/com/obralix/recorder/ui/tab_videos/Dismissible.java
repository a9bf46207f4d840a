/*
 * Declares a single operation, dismiss, for objects that can be closed on request.
 */
package com.obralix.recorder.ui.tab_videos;

public interface Dismissible {
  void dismiss();
}

/*
 * Callback that receives the items chosen in the media picker.
 */
package com.obralix.recorder.ui.media_picker;

import java.util.List;

public interface MediaPickerListener {
    void onMediaSelected(List<MediaObj> items);
}

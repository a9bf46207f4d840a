/*
 * Shows the media picker as a fragment added into the activity's R.id.screen container, with
 * numSelect passed to newInstance and the listener set before the add so it is in place once the
 * fragment starts; the last two arguments add it visible and onto the back stack.
 */
package com.obralix.recorder.util;

import androidx.fragment.app.FragmentManager;

import com.blankj.utilcode.util.FragmentUtils;
import com.obralix.recorder.base.BaseActivity;
import com.obralix.recorder.ui.media_picker.MediaPickerFragment;
import com.obralix.recorder.ui.media_picker.MediaPickerListener;
import com.obralix.screen.recorder.R;

public class MediaPickerLauncher {
    public static void showMediaPicker(BaseActivity baseActivity, int numSelect, MediaPickerListener listener) {
        FragmentManager fragmentManager = baseActivity.getSupportFragmentManager();
        MediaPickerFragment fragment = MediaPickerFragment.newInstance(numSelect);
        fragment.setListener(listener);
        FragmentUtils.add(fragmentManager, fragment, R.id.screen, false, true);
    }
}

/*
 * Callbacks for taps, menu taps, check changes and long presses on a list item; a check change
 * carries no position.
 */
package com.obralix.recorder.ui.tab_videos;

import android.view.View;

import com.obralix.recorder.common.Identifiable;

public interface VideoItemListener<V extends Identifiable> {
    void onItemClick(int pos, V item);
    void onItemMenuClick(int pos, V item, View view);
    void onItemCheckChanged(V item, boolean isChecked);
    void onItemLongClick(int pos, V item);
}

/*
 * Butter Knife binding for SwitchButton: the constructor looks up the thumb and track views in
 * source by id and assigns them to its public fields, with findRequiredView failing if either is
 * absent. unbind nulls both fields, and a second unbind throws IllegalStateException.
 */
package com.obralix.recorder.ui.ui.tool.toolview;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obralix.screen.recorder.R;

public class SwitchButton_ViewBinding implements Unbinder {
    private SwitchButton target;

    public SwitchButton_ViewBinding(SwitchButton target, View source) {
        this.target = target;

        target.thumb = Utils.findRequiredView(source, R.id.switch_thumb, "field 'thumb'");
        target.track = Utils.findRequiredView(source, R.id.switch_track, "field 'track'");
    }

    @Override
    public void unbind() {
        SwitchButton target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.thumb = null;
        target.track = null;
    }
}

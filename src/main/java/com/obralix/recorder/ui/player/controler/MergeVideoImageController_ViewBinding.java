/*
 * Connects MergeVideoImageController's five view fields to views found by ID in a source view and
 * clears them again in unbind. Each lookup must find a view of the expected type or fail at once
 * with an error naming the field.
 */
package com.obralix.recorder.ui.player.controler;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obralix.screen.recorder.R;

public class MergeVideoImageController_ViewBinding implements Unbinder {
	private MergeVideoImageController target;
	
	/**
	 * Writes the target's fields directly, so those fields must stay visible within the package.
	 */
	public MergeVideoImageController_ViewBinding(MergeVideoImageController target, View source) {
		this.target = target;
		
		target.ivPlayPause = Utils.findRequiredViewAsType(source, R.id.media_controller_play_btn, "field 'ivPlayPause'", ImageView.class);
		target.tvCurTime = Utils.findRequiredViewAsType(source, R.id.media_controller_cur_time, "field 'tvCurTime'", TextView.class);
		target.sectionMarkSeekBar = Utils.findRequiredViewAsType(source, R.id.media_controller_progress, "field 'sectionMarkSeekBar'", SectionMarkSeekBar.class);
		target.tvTotalTime = Utils.findRequiredViewAsType(source, R.id.media_controller_total_time, "field 'tvTotalTime'", TextView.class);
		target.ivFull = Utils.findRequiredViewAsType(source, R.id.media_controller_full_screen, "field 'ivFull'", ImageView.class);
	}
	
	@Override
	@CallSuper public void unbind() {
		MergeVideoImageController target = this.target;
		// A second unbind finds target already null and throws, so a binding can be cleared only
		// once.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;
		
		target.ivPlayPause = null;
		target.tvCurTime = null;
		target.sectionMarkSeekBar = null;
		target.tvTotalTime = null;
		target.ivFull = null;
	}
}

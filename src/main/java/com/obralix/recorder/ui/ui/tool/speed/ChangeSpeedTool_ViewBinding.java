/*
 * Connects the layout's merge_bgm_add_btn to ChangeSpeedTool.showEditSpeed through a ButterKnife
 * debouncing click listener, on top of the base tool bindings, and undoes that link in unbind.
 */
package com.obralix.recorder.ui.ui.tool.speed;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obralix.recorder.ui.ui.tool.base.EditVideoWithMultiTrack_ViewBinding;
import com.obralix.screen.recorder.R;

public class ChangeSpeedTool_ViewBinding extends EditVideoWithMultiTrack_ViewBinding {
    private ChangeSpeedTool target;

    private View addButton;

    public ChangeSpeedTool_ViewBinding(final ChangeSpeedTool target, View source) {
        super(target, source);

        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.merge_bgm_add_btn, "method 'showEditSpeed'");
        addButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.showEditSpeed();
            }
        });
    }

    @Override
    public void unbind() {
        // A second unbind throws, because target is cleared on the first call. The button's
        // listener is dropped before the base class unbinds.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;

        addButton.setOnClickListener(null);
        addButton = null;

        super.unbind();
    }
}

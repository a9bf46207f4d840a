/*
 * Connects SpeedDialogEdit to its inflated layout in the form ButterKnife.bind(fragment, view)
 * expects. The constructor looks up the title, seek bar, speed labels and both time pickers and
 * stores them in the fragment's fields. It also binds the two buttons both as fields and as click
 * targets for cancel() and confirm(). unbind clears all of these and detaches the handlers, and
 * throws if it is called a second time.
 */
package com.obralix.recorder.ui.ui.dailog;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obralix.recorder.ui.ui.tool.toolview.wheel.TimePickerView;
import com.obralix.screen.recorder.R;

public class SpeedDialogEdit_ViewBinding implements Unbinder {
    private SpeedDialogEdit target;

    /**
     * Kept so unbind can remove the click listeners from the two buttons.
     */
    private View cancelButton;
    private View confirmButton;

    public SpeedDialogEdit_ViewBinding(SpeedDialogEdit target, View source) {
        this.target = target;

        target.title = Utils.findRequiredViewAsType(source, R.id.speed_dialog_title, "field 'title'", TextView.class);
        target.seekBarSpeed = Utils.findRequiredViewAsType(source, R.id.speed_seek_bar, "field 'seekBarSpeed'", SeekBar.class);
        target.minSpeed = Utils.findRequiredViewAsType(source, R.id.min_speed, "field 'minSpeed'", TextView.class);
        target.maxSpeed = Utils.findRequiredViewAsType(source, R.id.max_speed, "field 'maxSpeed'", TextView.class);
        target.curSpeed = Utils.findRequiredViewAsType(source, R.id.cur_speed, "field 'curSpeed'", TextView.class);
        target.startTimePicker = Utils.findRequiredViewAsType(source, R.id.start_time_picker, "field 'startTimePicker'", TimePickerView.class);
        target.endTimePicker = Utils.findRequiredViewAsType(source, R.id.end_time_picker, "field 'endTimePicker'", TimePickerView.class);
        View view;
        // One lookup serves both the field and the click handler; the view is then cast to
        // TextView for the cancel field.
        view = Utils.findRequiredView(source, R.id.neg_btn, "field 'cancel' and method 'cancel'");
        target.cancel = Utils.castView(view, R.id.neg_btn, "field 'cancel'", TextView.class);
        cancelButton = view;
        // Debouncing keeps a fast double tap from calling cancel() twice in a row.
        cancelButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.cancel();
            }
        });
        view = Utils.findRequiredView(source, R.id.pos_btn, "field 'confirm' and method 'confirm'");
        // The confirm button is stored as a plain View, since the fragment only needs it as a
        // click target.
        target.confirm = view;
        confirmButton = view;
        confirmButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.confirm();
            }
        });
    }

    @Override
    public void unbind() {
        SpeedDialogEdit target = this.target;
        // target is cleared before the fields so that a repeated call fails at this check.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.title = null;
        target.seekBarSpeed = null;
        target.minSpeed = null;
        target.maxSpeed = null;
        target.curSpeed = null;
        target.startTimePicker = null;
        target.endTimePicker = null;
        target.cancel = null;
        target.confirm = null;

        cancelButton.setOnClickListener(null);
        cancelButton = null;
        confirmButton.setOnClickListener(null);
        confirmButton = null;
    }
}

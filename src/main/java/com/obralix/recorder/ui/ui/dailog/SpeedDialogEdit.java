/*
 * Dialog fragment for setting a playback speed over a time range, with a seek bar covering 0.5x to
 * 2x and two time pickers for the start and end. newInstance puts the speed and times into the
 * argument bundle and assigns the listener directly. onCreate reads the times back, and
 * onViewCreated uses them to set up the labels, the seek bar and the pickers. Confirm reports the
 * picked start, end and speed once start is more than 100 below end. Cancel reports the current
 * time it was created with.
 */
package com.obralix.recorder.ui.ui.dailog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.blankj.utilcode.util.ToastUtils;
import com.obralix.recorder.ui.ui.tool.toolview.wheel.TimePickerView;
import com.obralix.screen.recorder.R;

public class SpeedDialogEdit extends DialogFragment {
    @BindView(R.id.speed_dialog_title)
    TextView title;
    @BindView(R.id.speed_seek_bar)
    SeekBar seekBarSpeed;
    @BindView(R.id.min_speed)
    TextView minSpeed;
    @BindView(R.id.max_speed)
    TextView maxSpeed;
    @BindView(R.id.cur_speed)
    TextView curSpeed;
    @BindView(R.id.start_time_picker)
    TimePickerView startTimePicker;
    @BindView(R.id.end_time_picker)
    TimePickerView endTimePicker;
    @BindView(R.id.neg_btn)
    TextView cancel;
    @BindView(R.id.pos_btn)
    View confirm;
    /**
     * Chooses the negative button's label: Cancel when false, Delete when true. The same onCancel
     * callback runs for either label.
     */
    public boolean inRangeSpeed;
    /**
     * The start, end and current times come from the arguments in onCreate; confirm overwrites
     * startTime and endTime with the values picked by the user.
     */
    private long startTime;
    private long endTime;
    private long curTime;

    /**
     * Assigned by newInstance outside the argument bundle; with no listener, cancel still
     * dismisses but confirm leaves the dialog open.
     */
    public SpeedEditListener listener;

    public SpeedDialogEdit() {
    }

    @OnClick(R.id.neg_btn)
    public void cancel() {
        if (listener != null) listener.onCancel(curTime);
        dismiss();
    }

    @OnClick(R.id.pos_btn)
    public void confirm() {
        startTime = startTimePicker.getCurTime();
        endTime = endTimePicker.getCurTime();

        // The end must exceed the start by more than 100: start 1000 with end 1100 gives 1100 >=
        // 1100 and is rejected, while end 1101 is accepted.
        if (startTime + 100 >= endTime) {
            ToastUtils.showShort(requireContext().getString(R.string.error_start_time_must_less_than_end));
            return;
        }

        if (listener != null) {
            // The speed is derived from the bar position at the moment of confirming, for example
            // progress 75 gives 1.5.
            listener.onConfirm(startTime, endTime, progressToSpeed(seekBarSpeed.getProgress()));
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.layout_edit_speed_dialog, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        minSpeed.setText(String.format("%.2fx", 0.5f));
        maxSpeed.setText(String.format("%.2fx", 2f));

        // A maximum of 100 matches the range that progressToSpeed and speedToProgress clamp to.
        seekBarSpeed.setMax(100);


            if (!inRangeSpeed){
                cancel.setText(R.string.cancel);
            } else {
                cancel.setText(R.string.delete);
            }

        // Falls back to 1.0x, which puts the bar at its midpoint of 50, when no arguments were
        // supplied.
        float speed = 1.0f;
        if (getArguments() != null) {
            speed = getArguments().getFloat("SPEED", 1.0f);
        }

        curSpeed.setText(String.format("%.2fx", speed));
        seekBarSpeed.setProgress(speedToProgress(speed));

        seekBarSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows every change, whether it comes from the user or from
                // setProgress.
                curSpeed.setText(String.format("%.2fx", progressToSpeed(progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Both pickers are limited to the original start and end; the start picker opens at the
        // current time and the end picker at the end time.
        startTimePicker.setTimeRange(startTime, endTime, curTime);
        endTimePicker.setTimeRange(startTime, endTime, endTime);
    }

    /**
     * Runs before onCreateView and onViewCreated, so the time fields are filled before the pickers
     * are set up; without arguments they stay 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }

        inRangeSpeed = arguments.getBoolean("IN_RANGER_SPEED");
        startTime = arguments.getLong("START_TIME");
        endTime = arguments.getLong("END_TIME");
        curTime = arguments.getLong("CUR_TIME");
    }

    /**
     * The listener cannot go into the Bundle, so it is set on the new instance directly.
     */
    public static SpeedDialogEdit newInstance(boolean inRangeSpeed, float speed, long startTime, long endTime, long curTime, SpeedEditListener listener) {
        Log.d("SpeedDialogEdit", startTime + " : " + endTime + " : " + curTime);
        SpeedDialogEdit dialog = new SpeedDialogEdit();
        Bundle bundle = new Bundle();
        bundle.putBoolean("IN_RANGER_SPEED", inRangeSpeed);
        bundle.putFloat("SPEED", speed);
        bundle.putLong("START_TIME", startTime);
        bundle.putLong("END_TIME", endTime);
        bundle.putLong("CUR_TIME", curTime);
        dialog.listener = listener;
        dialog.setArguments(bundle);
        return dialog;
    }

    // Lower half of the bar maps to 0.5x..1x, upper half to 1x..2x
    private float progressToSpeed(int progress) {
        if (progress > 100) progress = 100;
        if (progress < 0) progress = 0;

        // Worked values: progress 25 gives 0.25 + 0.5 = 0.75x, progress 50 gives 1x, progress 51
        // gives 1.02x, progress 75 gives 1.5x and progress 100 gives 2x.
        float p = progress / 100f;
        if (p == 0.5f) {
            return 1;
        } else if (p < 0.5f) {
            return p + 0.5f;
        } else {
            return p * 2f;
        }
    }

    /**
     * Reverses progressToSpeed after clamping to 0.5x..2x: 0.75x gives 25, 1.5x gives 75 and 2x
     * gives 100. The int cast truncates any fraction.
     */
    private int speedToProgress(float speed) {
        if (speed > 2) speed = 2;
        if (speed < 0.5f) speed = 0.5f;

        if (speed == 1.f) {
            return 50;
        } else if (speed < 1.f) {
            return (int) ((speed - 0.5) * 100);
        } else {
            return (int) (speed * 50);
        }
    }

    /**
     * onConfirm receives the validated range and the chosen speed; onCancel receives the current
     * time passed to newInstance.
     */
    public interface SpeedEditListener {
        void onConfirm(long startTime, long endTime, float speed);

        void onCancel(long curTime);
    }
}

/*
 * Shows a floating overlay window with five switches that turn on-screen features on or off:
 * capture button, camera, brush, touch display and watermark. onCreate inflates the layout and
 * wires the switches and the clickable rows. Each onStart reloads four switch states from app
 * preferences and sets the camera switch from a flag given by the caller. A change to a switch is
 * passed to the ShowSettingListener, which must be set for anything to happen. All switches except
 * the camera are also saved to preferences. Turning any switch on closes the dialog.
 */
package com.obralix.recorder.ui.ui.dailog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import butterknife.ButterKnife;

import com.obralix.recorder.app.AppManager;
import com.obralix.recorder.preferences.AppPreferences;
import com.obralix.recorder.ui.ui.tool.toolview.SwitchButton;
import com.obralix.screen.recorder.R;

public class ShowSettingDialog extends Dialog implements SwitchButton.OnCheckedChangeListener, View.OnClickListener {
    SwitchButton screenShootSwitch, cameraSwitch, brushSwitch, touchSwitch, watermarkSwitch;

    private View rootView;

    /**
     * Supplied through setCameraOn rather than preferences and read in syncSwitches on every
     * onStart, so the caller sets it before show().
     */
    private boolean cameraOn;

    private ShowSettingListener listener;

    /**
     * Assigned in syncSwitches, so it is null until the first onStart; until then saveSetting does
     * nothing.
     */
    private AppPreferences settings;

    public ShowSettingDialog(Context context) {
        super(context);
    }

    /**
     * Runs on each onStart, so every reopening reflects the current stored preferences and camera
     * flag, not the last positions the user left.
     */
    private void syncSwitches() {
        settings = AppManager.getInstance().getStorage();
        screenShootSwitch.setChecked(settings.getBooleanPref("SHOW_CAPTURE"), false);
        if (cameraOn) {
            cameraSwitch.setChecked(true, false);
        } else {
            cameraSwitch.setChecked(false, false);
        }
        // The camera switch gets its listener here instead of in bindViews, so it reports changes
        // only after the first onStart.
        cameraSwitch.setOnCheckedChangeListener(this);
        brushSwitch.setChecked(settings.getBooleanPref("SHOW_BRUSH"), false);
        touchSwitch.setChecked(settings.getBooleanPref("SHOW_TOUCH"), false);
        watermarkSwitch.setChecked(settings.getBooleanPref("SHOW_WATER_MARK"), false);
    }

    private void bindViews() {
        screenShootSwitch = rootView.findViewById(R.id.sw_screen_shoot);
        cameraSwitch = rootView.findViewById(R.id.sw_camera);
        brushSwitch = rootView.findViewById(R.id.sw_brush);
        touchSwitch = rootView.findViewById(R.id.sw_show_touches);
        watermarkSwitch = rootView.findViewById(R.id.sw_watermark);

        screenShootSwitch.setOnCheckedChangeListener(this);
        brushSwitch.setOnCheckedChangeListener(this);
        touchSwitch.setOnCheckedChangeListener(this);
        watermarkSwitch.setOnCheckedChangeListener(this);

        rootView.findViewById(R.id.close).setOnClickListener(view -> {
            closeSelf();
        });
        rootView.findViewById(R.id.btn_capture).setOnClickListener(this);
        rootView.findViewById(R.id.btn_show_camera).setOnClickListener(this);
        rootView.findViewById(R.id.btn_show_brush).setOnClickListener(this);
        rootView.findViewById(R.id.btn_show_touch).setOnClickListener(this);
        rootView.findViewById(R.id.btn_show_watermark).setOnClickListener(this);

    }

    @Override
    public void dismiss() {
        super.dismiss();

    }

    /**
     * Each row button flips its switch from its current status, so tapping anywhere on the row
     * acts like tapping the switch itself.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_capture:
                screenShootSwitch.setChecked(!screenShootSwitch.getCheckStatus(), true);
                break;
            case R.id.btn_show_camera:
                cameraSwitch.setChecked(!cameraSwitch.getCheckStatus(), true);
                break;
            case R.id.btn_show_brush:
                brushSwitch.setChecked(!brushSwitch.getCheckStatus(), true);
                break;
            case R.id.btn_show_touch:
                touchSwitch.setChecked(!touchSwitch.getCheckStatus(), true);
                break;
            case R.id.btn_show_watermark:
                watermarkSwitch.setChecked(!watermarkSwitch.getCheckStatus(), true);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Android 8.0 (API 26) and later require TYPE_APPLICATION_OVERLAY for windows drawn over
        // other apps, and older releases use TYPE_SYSTEM_ALERT. Either type needs the
        // draw-over-other-apps permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else
            getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_show_setting, null);
        setContentView(rootView);

        ButterKnife.bind(rootView, this);

        bindViews();
    }

    @Override
    protected void onStop() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        syncSwitches();
    }

    private void closeSelf() {
        dismiss();
    }

    public void setListener(ShowSettingListener listener) {
        this.listener = listener;
    }

    /**
     * With no listener set, the method returns before saving anything. The camera state is only
     * forwarded, never stored. For example, turning the brush switch on saves SHOW_BRUSH=true,
     * calls onBrushChanged(true) and then dismisses; turning it off saves and notifies but keeps
     * the dialog open.
     */
    @Override
    public void onCheckedChanged(SwitchButton v, boolean isChecked) {
        if (listener == null) return;

        switch (v.getId()) {
            case R.id.sw_screen_shoot:
                saveSetting("SHOW_CAPTURE", isChecked);
                listener.onCaptureChanged(isChecked);
                break;
            case R.id.sw_camera:
                listener.onCameraChanged(isChecked);
                break;
            case R.id.sw_brush:
                saveSetting("SHOW_BRUSH", isChecked);
                listener.onBrushChanged(isChecked);
                break;
            case R.id.sw_show_touches:
                saveSetting("SHOW_TOUCH", isChecked);
                listener.onTouchChanged(isChecked);
                break;
            case R.id.sw_watermark:
                saveSetting("SHOW_WATER_MARK", isChecked);
                listener.onWatermarkChanged(isChecked);
                break;
        }
        if (isChecked) {
            dismiss();
        }
    }

    /**
     * Writes to the preferences object taken in syncSwitches under the same keys that syncSwitches
     * reads.
     */
    private void saveSetting(String key, boolean isChecked) {
        if (settings == null) return;
        settings.putBooleanPref(key, isChecked);
    }

    public void setCameraOn(boolean cameraOn) {
        this.cameraOn = cameraOn;
    }

    /**
     * Each method receives the new state of one switch, after that state has been saved where
     * saving applies.
     */
    public interface ShowSettingListener {
        void onCaptureChanged(boolean isChecked);

        void onCameraChanged(boolean isChecked);

        void onBrushChanged(boolean isChecked);

        void onTouchChanged(boolean isChecked);

        void onWatermarkChanged(boolean isChecked);
    }
}

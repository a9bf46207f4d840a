/*
 * Decides at launch whether to ask for the draw-over-apps permission. A close-app intent action
 * finishes the affinity and posts the same action on EventBus. Below Android M, or when overlays
 * are already allowed, proceedToMain runs at once; otherwise the grant layout is shown. The grant
 * button opens the system overlay settings with request code 842, and onActivityResult checks the
 * permission again on return. proceedToMain either calls postTryOverlay and closes, or relaunches
 * MainActivity through a PendingIntent, depending on isServiceRunning.
 */
package com.obralix.recorder.ui.main;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obralix.recorder.app.AppManager;
import com.obralix.recorder.model.NamedBundle;
import com.obralix.recorder.base.BaseActivity;
import com.obralix.recorder.base.BasePresenter;
import com.obralix.recorder.service.MyService;
import com.obralix.screen.recorder.R;

import org.greenrobot.eventbus.EventBus;

public class Splash extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private String TAG = "Splash";
    @BindView(R.id.btn_gran_per)
    View btnGranOverlay;
    @BindView(R.id.btn_use_notification)
    View btnUseNoti;
    @BindView(R.id.cb_never_show_again)
    CheckBox cbNeverShowAgain;

    /**
     * This activity has neither a banner area nor a presenter, so both hooks return null.
     */
    @Override
    protected ViewGroup getBannerContainer() {
        return null;
    }

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    private void tryOverlayAndClose() {
        postTryOverlay(0);
        closeSplash();
    }

    private void closeSplash() {
        finish();
    }

    private void proceedToMain() {
        // When the service is not running, the splash only calls postTryOverlay(0) and finishes;
        // MainActivity is started only while it runs.
        if (!isServiceRunning()) {
            tryOverlayAndClose();
        } else {
            startMainActivity();
        }
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP hands the intent to an existing MainActivity rather than
        // creating a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT with request code 2 updates any matching pending intent. A canceled
        // one is only logged, and the splash closes either way.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
        closeSplash();
    }

    private void handleOverlayResult(int requestCode) {
        if (requestCode == 842) {
            // Below Android M a result for 842 is ignored; onClick never starts that request
            // there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    Intent intent = new Intent(this, MyService.class);
                    intent.setAction("com.obralix.screen.recorder.ACION_CAN_OVERLAY");
                    startService(intent);
                    onOverlayResult(true);
                } else {
                    onOverlayResult(false);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleLaunch();
    }

    void handleLaunch() {

        if (TextUtils.equals(getIntent().getAction(), "com.obralix.screen.recorder.close.app")) {
            finishAffinity();
            // finishAffinity does not destroy activities on the spot, so EventBus subscribers they
            // registered can still receive this event.
            EventBus.getDefault().post(new NamedBundle("com.obralix.screen.recorder.close.app"));
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            proceedToMain();
        } else {
            if (!Settings.canDrawOverlays(this)) {
                // The three bound fields exist only in this layout, so binding follows
                // setContentView; on the other launch paths they stay null.
                setContentView(R.layout.layout_gran_overlay);
                ButterKnife.bind(this);
                btnGranOverlay.setOnClickListener(this);
                btnUseNoti.setOnClickListener(this);
                cbNeverShowAgain.setOnCheckedChangeListener(this);
            } else {
                proceedToMain();
            }
        }
    }

    /**
     * A false result leaves the splash open on the grant screen.
     */
    public void onOverlayResult(boolean isGranted) {
        if (isGranted) {
            Intent intent = new Intent(this, MyService.class);
            intent.setAction("com.obralix.screen.recorder.ACION_CAN_OVERLAY");
            startService(intent);
            closeSplash();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Logs the result, plus the overlay state on Android M and later, before
        // handleOverlayResult acts on it.
        Log.e(TAG, "requestCode :" + requestCode + "\nresultCode: " + resultCode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            Log.e(TAG, "canDrawOverlays :" + Settings.canDrawOverlays(this));
        handleOverlayResult(requestCode);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Stores the checkbox state under OVERLAY_SETTING; this class never reads it back.
        AppManager.getInstance().getStorage().putBoolean("OVERLAY_SETTING", isChecked);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_gran_per:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The package URI opens this app's own entry in the overlay settings, and the
                    // result returns to onActivityResult with 842.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 842);
                }
                break;
            case R.id.btn_use_notification:
                proceedToMain();
                break;
            default:
                break;
        }
    }
}

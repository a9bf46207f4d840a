/*
 * Handles the screen-capture consent step for both recording and screenshots. start() launches the
 * activity in a new task carrying an action, and onStart reads that action and opens the system
 * MediaProjection consent dialog with the matching request code. onActivityResult forwards the
 * result code and result intent to MyService as a RECORD or CAPTURE action. On consent the start
 * is passed through TimeUtils.scheduleDelayed with 300 ms; on refusal the service is started at
 * once with the refusal result and a toast is shown. The activity finishes after either result.
 */
package com.obralix.recorder.ui.recordactivity;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.obralix.recorder.app.AppManager;
import com.obralix.recorder.core.base.BaseActivity;
import com.obralix.recorder.service.MyService;
import com.obralix.recorder.util.TimeUtils;
import com.obralix.screen.recorder.R;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * DecoyActivity requests the screen capture permission and passes the result to MyService
 * to record the screen or take a screenshot.
 */
public class DecoyActivity extends BaseActivity {
    private MediaProjectionManager projectionManager;
    private boolean recordAudio;

    /**
     * Holds the subscription from the delayed service start so that disposeAll can dispose it.
     */
    CompositeDisposable disposables = new CompositeDisposable();

    private void disposeAll() {
        // Once disposed, a CompositeDisposable also disposes anything added to it later.
        if (disposables == null) return;

        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    private void startRecordService(int requestCode, int resultCode, Intent data) {
        try {
            // Any code other than 10001 (in practice 59706) maps to the CAPTURE action.
            Intent intent = new Intent(this, MyService.class)
                    .setAction(requestCode == 10001 ? "com.obralix.screen.recorder.RECORD" : "com.obralix.screen.recorder.CAPTURE")
                    .putExtra("resultCode", resultCode)
                    .putExtra("resultIntent", data);

            // Only with recording. To the service DATA_IS_SLIENT means "record audio" (recordAudio).
            if (requestCode == 10001) {
                intent.putExtra("DATA_IS_SLIENT", recordAudio);
            }
            // Any exception from building or starting the intent is printed and swallowed, so
            // onActivityResult still goes on to finish.
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void finishActivity() {
        finish();
    }

    private void checkAction(Intent data) {
        Log.e("DecoyActivity", "checkAction");
        if (data != null && data.getAction() != null && !TextUtils.isEmpty(data.getAction())) {
            String action = data.getAction();
            // dispatchAction uses projectionManager, so it must be fetched first.
            projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            dispatchAction(action);
        }
    }

    // Request code 10001 is used for recording, 59706 for a screenshot.
    private void dispatchAction(String action) {
        Log.e("DecoyActivity", "dispatchAction");
        switch (action) {
            case "com.obralix.screen.recorder.RECORD":
                // Example: with the pref true and a DATA_IS_SLIENT extra of true on the launching
                // intent, recordAudio ends false. With the pref false, it stays false whatever the
                // extra says.
                recordAudio = AppManager.getInstance().getStorage().getBooleanPref("IS_RECORD_AUDIO", true);
                if (recordAudio) {
                    boolean isSilent = false;
                    try {
                        isSilent = getIntent().getBooleanExtra("DATA_IS_SLIENT", false);
                    } catch (Exception e) {
                    }
                    if (isSilent) {
                        recordAudio = false;
                    }
                }
                startActivityForResult(projectionManager.createScreenCaptureIntent(), 10001);
                break;
            case "com.obralix.screen.recorder.CAPTURE":
                startActivityForResult(projectionManager.createScreenCaptureIntent(), 59706);
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.e("DecoyActivity", "onActivityResult");
        // Results for any other request code are ignored.
        if (requestCode == 10001 || requestCode == 59706) {
            if (resultCode == RESULT_OK) {
                // The lambda starts the service and then disposes the subscriptions.
                TimeUtils.scheduleDelayed(300L, TimeUnit.MILLISECONDS, () -> {
                    startRecordService(requestCode, resultCode, data);
                    disposeAll();
                }).subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registering the Disposable here is what lets disposeAll reach it.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Object o) {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // If the delayed stream fails, the service is started right away, so the
                        // consent result is still delivered.
                        startRecordService(requestCode, resultCode, data);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            } else {
                // The service still receives the non-OK result code and the result intent.
                startRecordService(requestCode, resultCode, data);
                Toast.makeText(this, R.string.action_reject_grand_record_screen, Toast.LENGTH_SHORT).show();
            }
            // Runs right after the delayed start is scheduled, before the service start itself.
            finishActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("DecoyActivity", "onCreate");
    }

    @Override
    public boolean isStatusBarHidden() {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("DecoyActivity", "onPause");
    }

    @Override
    protected void onResume() {
        Log.e("DecoyActivity", "onResume");
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("DecoyActivity", "onStart");
        // The launching intent's action is read every time onStart runs.
        checkAction(getIntent());
    }

    public static void start(Context context, String action) {
        Intent intent = new Intent(context, DecoyActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed for startActivity when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(action);
        context.startActivity(intent);
    }
}

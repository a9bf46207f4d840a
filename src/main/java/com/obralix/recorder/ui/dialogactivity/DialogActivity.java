/*
 * Activity that exists to show one dialog, picked by the intent action: handleIntent runs from
 * both onCreate and onNewIntent and shows a file preview, an overlay-permission warning or a
 * missing-microphone confirmation. The MaterialDialog lives in the dialog field and is replaced by
 * showDialog or showConfirmDialog. Its cancel and dismiss listeners finish the activity, as does
 * the preview's dismiss listener. onStop cancels whatever is still showing, so leaving the screen
 * closes the dialogs. onActivityResult for request 842 reports the overlay permission result to
 * MyService.
 */
package com.obralix.recorder.ui.dialogactivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.obralix.recorder.base.simple.BaseActivity;
import com.obralix.recorder.capture.CodecHelper;
import com.obralix.recorder.service.MyService;
import com.obralix.recorder.ui.ui.dailog.PreviewDialog;
import com.obralix.recorder.ui.ui.float_view.WindowContainer;
import com.obralix.screen.recorder.R;

import com.afollestad.materialdialogs.MaterialDialog;

public class DialogActivity extends BaseActivity {
    private MaterialDialog dialog;
    private PreviewDialog previewDialog;

    private String tag = "DialogActivity";

    /**
     * Any dialog already showing is dismissed, without finishing the activity, before the new one
     * is built, and the new dialog replaces the field. The listener is attached only when it is
     * non-null.
     */
    public void showDialog(final String message, String positiveText, MaterialDialog.SingleButtonCallback positiveListener) {
        if (dialog != null && dialog.isShowing()) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.canceledOnTouchOutside(true);
        builder.content(message);

        // With auto-dismiss off, pressing the button does not close the dialog; the positive
        // listener has to finish or move on itself, as the overlay listener does with goToSplash
        // or finish.
        builder.autoDismiss(false);
        builder.cancelListener(di -> {
            Log.e(tag, "onCancel");
            finish();
        });
        builder.dismissListener(di -> {
            Log.e(tag, "onDismiss");
            finish();
        });

        builder.positiveText(positiveText);

        if (positiveListener != null) builder.onPositive(positiveListener);

        dialog = builder.build();

        if (!dialog.isShowing()) dialog.show();

    }

    public void handleIntent(Intent intent) {

        // A null argument falls back to the launch intent. Without an action nothing is shown, and
        // the activity is not finished here.
        if (intent == null) intent = getIntent();

        if (intent == null) return;

        String action = intent.getAction();
        if(action == null) return;

        switch (action) {
            case "com.obralix.screen.recorder.CAPTURE":
            case "com.obralix.screen.recorder.RECORD":
                // Capture and record share this path, and the action is handed to the preview
                // together with the file path. An empty or missing path shows nothing.
                String filePath = intent.getStringExtra("EXTRA_SHOW_CAPTURE");
                if (!TextUtils.isEmpty(filePath)) {
                    showPreview(action, filePath);
                }
                break;

            case "com.obralix.screen.recorder.OVERLAY_SETTING":
                showDialog(getString(R.string.warning_need_overlay), getString(R.string.ok), (dialog, which) -> {
                    // Permission is checked again when the button is tapped, so a grant made in
                    // the meantime is seen.
                    if (WindowContainer.canDrawOverlays(DialogActivity.this))
                        goToSplash();
                    else finish();//still no permission, close
                });
                break;

            case "com.obralix.screen.recorder.ACTION_MIC_NOT_AVAIABLE":
                // The title is empty, so none is set. Continue proceeds without the microphone and
                // finishes; Cancel cancels the dialog, and its cancel listener finishes the
                // activity.
                showConfirmDialog("", getString(R.string.msg_mic_not_available), getString(R.string.continue_1), getString(R.string.cancel), (materialDialog, dialogAction) -> {
                    CodecHelper.continueWithoutMic(this);
                    finish();
                }, (materialDialog, dialogAction) -> materialDialog.cancel());
                break;

        }
    }

    public void closeDialog(boolean success) {
        // Assumes a dialog has been built; with none it throws NullPointerException. Dismissing
        // fires the dialog's dismiss listener, which also finishes.
        dialog.dismiss();

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(tag, DialogActivity.class.getName() + ": onActivityResult");

        // Only request code 842 is handled, and only on API 23 and up, where
        // Settings.canDrawOverlays exists. MyService is told the outcome by action before the
        // dialog closes.
        if (requestCode == 842) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    Intent intent = new Intent(this, MyService.class);
                    intent.setAction("com.obralix.screen.recorder.ACION_CAN_OVERLAY");
                    startService(intent);
                    closeDialog(true);

                } else {
                    Intent intent = new Intent(this, MyService.class);
                    intent.setAction("com.obralix.screen.recorder.ACION_CANT_OVERLAY");
                    startService(intent);
                    closeDialog(false);

                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
        Log.e(tag, "onCreate");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
        Log.e(tag, "onNewIntent");
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.e(tag, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.e(tag, "onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.e(tag, "onStop");

        // Cancelling here runs the MaterialDialog's cancel listener, which finishes the activity
        // once it is no longer visible.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        if (previewDialog != null && previewDialog.isShowing()) {
            previewDialog.cancel();
        }
    }

    /**
     * Uses the same replace-then-build steps as showDialog, for a two-button prompt. A button is
     * added only when its label is non-empty, so an empty label drops that button and its
     * listener. An empty title leaves the dialog untitled.
     */
    private void showConfirmDialog(String title, String message, String lblPositive, String lblNegative, MaterialDialog.SingleButtonCallback positiveListener, MaterialDialog.SingleButtonCallback negativeListener) {
        if (dialog != null && dialog.isShowing()) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.canceledOnTouchOutside(true);
        builder.content(message);

        builder.autoDismiss(false);
        builder.cancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogActivity.this.finish();
            }
        });
        builder.dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DialogActivity.this.finish();
            }
        });

        if (!TextUtils.isEmpty(title)) {
            builder.title(title);
        }
        builder.content(message);
        if (!TextUtils.isEmpty(lblPositive)) {
            builder.positiveText(lblPositive);
            builder.onPositive(positiveListener);
        }
        if (!TextUtils.isEmpty(lblNegative)) {
            builder.negativeText(lblNegative);
            builder.onNegative(negativeListener);
        }


        dialog = builder.build();

        if (!dialog.isShowing()) dialog.show();

    }

    /**
     * One PreviewDialog is reused while it exists. Its dismiss listener clears the field and
     * finishes, so a later call builds a fresh one. A second intent that arrives while it shows
     * just passes the new path and action to it.
     */
    public void showPreview(String action, String filePath) {

        if (previewDialog == null) {
            previewDialog = new PreviewDialog(this);
            previewDialog.addDismissListener(dialog -> {
                previewDialog = null;
                finish();
            });
        }


        if (previewDialog != null) {
            if (!previewDialog.isShowing()) {
                previewDialog.show();
            }
            previewDialog.showFilePath(filePath, action);
        }
    }
}

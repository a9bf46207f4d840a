/*
 * Asks the user for one runtime permission named in the launching intent and, once it is granted,
 * starts MyService with that permission as the action before closing. startForPermission launches
 * the screen; onCreate and onNewIntent read the intent, and either the service starts at once or
 * an RxPermissions request runs. A denial moves requestState to inrequest and passes through a
 * warning dialog or goes straight to checkPermissionResult, which reacts per permission.
 * requestState ties these steps to onResume and onDestroy, and finishAll resets it so onDestroy
 * does not handle the same denial a second time.
 */
package com.obralix.recorder.ui.permission;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obralix.recorder.capture.CodecHelper;
import com.obralix.recorder.core.base.BaseActivity;
import com.obralix.recorder.service.MyService;
import com.obralix.recorder.util.DialogUtils;
import com.obralix.screen.recorder.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class PermissionActivity extends BaseActivity {
	private String permission, permissionName;
	private RequestState requestState;
	/**
	 * Only one dialog is kept; both places that create one dismiss the previous dialog first.
	 */
	private MaterialDialog dialog;

	/**
	 * normal means nothing is pending, inrequest means a denial is being handled, and
	 * requestInforApp means the screen will read its intent again on the next onResume.
	 */
	enum RequestState {
		normal,
		inrequest,
		requestInforApp
	}

	private void dismissDialog() {
		if (dialog != null && dialog.isShowing()) dialog.cancel();
	}

	/**
	 * Resets the state before finishAffinity so the onDestroy that follows sees normal and does
	 * not run checkPermissionResult again.
	 */
	private void finishAll() {
		requestState = RequestState.normal;
		finishAffinity();
	}

	/**
	 * Only storage and microphone get a response; a denial of any other permission gets no action
	 * here. For storage the toast removes the "android.permission." prefix from the name, then app
	 * settings open and the task closes.
	 */
	@SuppressLint("StringFormatInvalid")
	private void checkPermissionResult() {
		switch (permission){
			case Manifest.permission.WRITE_EXTERNAL_STORAGE:
				Toast.makeText(PermissionActivity.this,permissionName.replaceAll("android.permission.","") + " " + getString(R.string.action_reject_grant_per), Toast.LENGTH_SHORT).show();
				CodecHelper.openAppSettings(PermissionActivity.this);
				finishAll();
				break;
			case Manifest.permission.RECORD_AUDIO:
				// A destroyed screen can show no dialog, so leaving it drops the warning.
				if (!isDestroyed()) showPermissionWarning();
				break;
		}
	}

	/**
	 * Marks the denial as pending before showing the dialog, so leaving the screen while it is up
	 * still reaches onDestroy's handling. The first callback passed asks again through
	 * grantPermission and the second opens app settings; both end with finishAll.
	 */
	private void showPermissionWarning() {
		requestState = RequestState.inrequest;

		dismissDialog();
		dialog = DialogUtils.buildConfirmDialog(PermissionActivity.this, getString(R.string.title_warning),
				getString(R.string.msg_mic_not_available), getString(R.string.action_ok),
				getString(R.string.action_cancel), new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						CodecHelper.grantPermission(PermissionActivity.this);
						finishAll();
					}
				}, new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						CodecHelper.openAppSettings(PermissionActivity.this);
						finishAll();
					}
				});
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		readIntent(getIntent());
	}

	@Override
	protected void onDestroy() {
		dismissDialog();
		dialog = null;

		// If the activity is destroyed while denial handling is still pending, it runs here so the
		// outcome is not dropped; only the microphone warning, a dialog, is not shown then.
		if (requestState == RequestState.inrequest) {
			checkPermissionResult();
		}
		requestState = RequestState.normal;
		setActiveState(false);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		readIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set by the warning dialog's first button; returning to the screen runs the whole check
		// again, so a permission granted in the meantime starts the service.
		if (requestState == RequestState.requestInforApp) {
			readIntent(getIntent());
		}
	}

	/**
	 * Both fields read the same extra, so permissionName is the permission string itself. A
	 * permission already held skips the request entirely.
	 */
	private void readIntent(Intent intent) {
		permission = intent.getStringExtra("com.obralix.screen.recorder.GRAND.PERMISSION");
		permissionName = intent.getStringExtra("com.obralix.screen.recorder.GRAND.PERMISSION");
		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
			launchService(permission, true);
			return;
		}
		//Start request
		new com.tbruyelle.rxpermissions2.RxPermissions(PermissionActivity.this).request(new String[]{permission})
				.subscribe(new Observer<Boolean>() {
					@Override
					public void onSubscribe(Disposable d) {
						// empty
					}

					@Override
					public void onNext(Boolean granted) {
						if (granted) {
							launchService(permission, true);
						} else {
							requestState = RequestState.inrequest;
							// False when the system will not show a rationale, which after a
							// denial usually means the user asked not to be prompted again; that
							// case shows a warning dialog first, the other handles the result at
							// once.
							if (!ActivityCompat.shouldShowRequestPermissionRationale(PermissionActivity.this, permission)) {
								dismissDialog();
								dialog = DialogUtils.showWarningDialog(PermissionActivity.this, R.string.msg_body_text_grant_per_read_write,
										new MaterialDialog.SingleButtonCallback() {
											@Override
											public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
												// Only records the state; the recheck itself happens
												// in onResume.
												requestState = RequestState.requestInforApp;
											}
										}, new MaterialDialog.SingleButtonCallback() {
											@Override
											public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
												checkPermissionResult();
											}
										});
								dialog.show();
							} else {
								checkPermissionResult();
							}
						}
					}

					@Override
					public void onError(Throwable e) {
						// empty
					}

					@Override
					public void onComplete() {
						// empty
					}
				});
	}

	/**
	 * Sends the launch through a PendingIntent with request code 10 and FLAG_UPDATE_CURRENT, which
	 * replaces the extras of a matching pending intent so the latest permission is delivered. If
	 * sending fails as cancelled, the intent is started directly. NEW_TASK lets a non-activity
	 * context start it, and EXCLUDE_FROM_RECENTS keeps the screen out of the recent apps list.
	 */
	public static void startForPermission(Context context, String permission) {
		Intent intent = new Intent(context, PermissionActivity.class);
		intent.setAction("com.obralix.screen.recorder.GRAND.PERMISSION");
		intent.putExtra("com.obralix.screen.recorder.GRAND.PERMISSION", permission);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		try {
			PendingIntent.getActivity(context, 10, intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
			context.startActivity(intent);
		}
	}

	/**
	 * The service gets the permission as its action and the result as a boolean under the same
	 * extra key; the screen finishes right after starting it.
	 */
	private void launchService(String permission, boolean isGranted) {
		setActiveState(false);
		Intent intent = new Intent(PermissionActivity.this, MyService.class);
		intent.setAction(permission);
		intent.putExtra("com.obralix.screen.recorder.GRAND.PERMISSION", isGranted);
		startService(intent);
		PermissionActivity.this.finish();

	}

	@Override
	public boolean isSwipeBackEnabled() {
		return true;
	}
}

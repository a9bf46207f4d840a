/*
 * Runs as a foreground Android service that keeps an ongoing notification and a floating overlay
 * (WindowContainer), and drives screen recording and screenshots through a shared CodecHelper.
 * Commands reach it three ways: intents to onStartCommand (results from DecoyActivity and
 * PermissionActivity, overlay permission outcomes, locale changes), broadcasts to actionReceiver
 * from notification buttons and system events, and taps on the floating menu through onItemClick.
 * A recording travels startRecording → checkPermissionsAndStart → DecoyActivity with the RECORD
 * action → onStartCommand → startRecordingWithCountdown → startRecorder, whose callback drives the
 * timer, the notification and saving the file. Notification id 10 is shared by the foreground
 * service and by all three layouts, which are picked from the recorder's state string.
 */
package com.obralix.recorder.service;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.ToastUtils;
import com.obralix.recorder.app.AppManager;
import com.obralix.recorder.model2.CropEffect;
import com.obralix.recorder.model2.MediaItem;
import com.obralix.recorder.capture.CodecHelper;
import com.obralix.recorder.capture.MediaFiles;
import com.obralix.recorder.ui.dialogactivity.DialogActivity;
import com.obralix.recorder.ui.main.MainActivity;
import com.obralix.recorder.ui.main.Splash;
import com.obralix.recorder.ui.permission.PermissionActivity;
import com.obralix.recorder.ui.recordactivity.DecoyActivity;
import com.obralix.recorder.ui.ui.fab.FabButtonLayout;
import com.obralix.recorder.ui.ui.float_view.WindowContainer;
import com.obralix.recorder.ui.ui.menu.SuspendButtonLayout;
import com.obralix.recorder.util.DeviceUtils;
import com.obralix.recorder.util.TimeUtils;
import com.obralix.lib.LocaleHelper;
import com.obralix.recorder.util.sensor.shake.ShakeDetector;
import com.obralix.screen.recorder.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class MyService extends Service implements SuspendButtonLayout.OnSuspendListener, FabButtonLayout.OnBubbleRemoveListener {
    /**
     * Returned from onBind; LocalBinder hands in-process clients this service instance directly.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Set once in onCreate, and most methods dereference it without a null check, so they assume
     * onCreate has already run.
     */
    private CodecHelper recorderController;
    /**
     * Reset to this in onCreate, onStartCommand and onLanguageChanged after the locale is applied,
     * so strings read through it for notifications follow the current language.
     */
    private Context context;
    private NotificationManager notificationManager;
    /**
     * Bound to the looper of the thread that constructs the service; handleCaptureIntent posts
     * capture work through it.
     */
    private Handler handler = new Handler();
    /**
     * Null until an overlay command in onStartCommand creates it, and set back to null by exitApp.
     */
    private WindowContainer floatView;
    /**
     * Holds the countdown interval; while it is not disposed, the screen-off and exit paths treat
     * a countdown as still running and cancel it.
     */
    private Disposable countdownDisposable;
    /**
     * Used both as the id of the channel created in createNotificationChannel and for every
     * notification builder, so all three layouts land in that channel.
     */
    String channelId = "Screen Recorder";
    /**
     * Taken inside recreateFloatView, which also holds the service's own monitor, so two
     * recreations cannot interleave.
     */
    final Object lock = new Object();
    /**
     * Replaced by a new detector on every startShakeDetection; stopShakeDetection stops whichever
     * one is current.
     */
    private ShakeDetector shakeDetector;

    /**
     * Reacts to the system locale broadcast by marking the app running and reloading
     * locale-dependent UI through onLanguageChanged.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null &&
                    TextUtils.equals(intent.getAction(), Intent.ACTION_LOCALE_CHANGED)) {
                AppManager.getInstance().setRunning(true);
                onLanguageChanged();
            }
        }
    };

    /**
     * Applies the locale to the service itself and hands the service context to the float view.
     * When a recording is running the notification is rebuilt for its state; otherwise the idle
     * foreground notification is posted again, which also re-creates the channel so its name is
     * read under the new locale.
     */
    private void onLanguageChanged() {
        LocaleHelper.applyLocale(this);
        context = this;

        if (floatView != null) {
            floatView.setContext(context);
        }

        if (recorderController.isRecording()) {
            updateNotification();
        } else {
            startForegroundNotification();
        }

    }

    /**
     * Listens for this app's notification-button and shake broadcasts plus screen-off and
     * shutdown. On Android 13+ it is registered not exported, so besides system broadcasts only
     * broadcasts from this app reach it, which is why buildActionPendingIntent sets the package.
     */
    private void registerActionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obralix.screen.recorder.notification.btn.click");
        intentFilter.addAction("com.obralix.screen.recorder.listen.shake");
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SHUTDOWN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else registerReceiver(actionReceiver, intentFilter);
    }

    /**
     * The locale-change action is a system broadcast, so this receiver is registered without
     * export flags.
     */
    private void registerLocaleReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(localeReceiver, intentFilter);
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent with no action throws here instead of being ignored.
            switch (Objects.requireNonNull(intent.getAction())) {
                case "com.obralix.screen.recorder.notification.btn.click":
                    // Closes the notification shade before acting, since every branch below either
                    // opens a screen or works on the overlay.
                    dismissSystemDialogs();
                    // The default -1 matches no case below, so a click intent without the extra
                    // does nothing.
                    int type = intent.getIntExtra("notification.btn.click", -1);
                    switch (type) {
                        case R.id.btn_app:
                        case R.id.btn_manager:
                            returnToApp();
                            break;
                        // Not a notification button: onItemClick sends this drawable id as the
                        // extra when the floating menu item is tapped.
                        case R.drawable.ic_home_menu:
                            returnToApp();
                            break;
                        case R.id.btn_capture:
                            // Without overlay permission the capture is not attempted; a
                            // DialogActivity is opened with the overlay-setting action instead.
                            // The 300 ms delay only takes effect when a recording is already
                            // running.
                            if (WindowContainer.canDrawOverlays(context)) {
                                startScreenCapture(300, context);
                            } else {
                                dismissSystemDialogs();
                                openDialog("com.obralix.screen.recorder.OVERLAY_SETTING");
                            }
                            break;
                        case R.id.btn_exit:
                            exitApp();
                            break;
                        case R.id.btn_pause:
                            // Pause and play both go through the same toggle: onItemClick with the
                            // stop icon pauses when the state is not "pause" and resumes
                            // otherwise.
                            onItemClick(floatView.getSuspendIcon(R.drawable.ic_home_stop), R.drawable.ic_home_stop);
                            break;
                        case R.id.btn_play:
                            onItemClick(floatView.getSuspendIcon(R.drawable.ic_home_stop), R.drawable.ic_home_stop);
                            break;
                        case R.id.btn_record:
                            // Ignored while a recording runs, so repeated taps cannot start a
                            // second one.
                            if (!recorderController.isRecording()) startRecording();
                            break;
                        case R.id.btn_setting:
                            onItemClick(floatView.getSuspendIcon(R.drawable.ic_home_settings), R.drawable.ic_home_settings);
                            break;
                        case R.id.btn_stop:
                            // The pause icon is the branch in onItemClick that stops the
                            // recording, so the stop button maps to it.
                            onItemClick(floatView.getSuspendIcon(R.drawable.ic_home_pause), R.drawable.ic_home_pause);
                            break;
                    }


                    break;
                case "com.obralix.screen.recorder.listen.shake":
                    // Shake detection is only switched while the recorder is active; the extra
                    // defaults to false, so a missing value stops detection.
                    if (recorderController != null && recorderController.isActive()) {
                        boolean enableShake = intent.getBooleanExtra("com.obralix.screen.recorder.listen.shake", false);
                        if (enableShake) {
                            startShakeDetection();
                        } else
                            stopShakeDetection();
                    }
                    break;
                case Intent.ACTION_SHUTDOWN:
                    // A shutdown stops any recording, paused or not, so the file can be finished
                    // before power-off.
                    if (recorderController != null && recorderController.isRecording()) {
                        recorderController.stopRecord();
                        floatView.stopRecording();
                    }
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    if (recorderController != null && recorderController.isRecording()) {
                        // A paused recording survives screen-off; only a running one is stopped.
                        if (!TextUtils.equals(recorderController.getState(), "pause")) {
                            recorderController.stopRecord();
                            floatView.stopRecording();
                        }
                    }
                    // A countdown still in progress is cancelled: the controller state is reset
                    // and the overlay is returned from countdown to its idle controls.
                    if (countdownDisposable != null && !countdownDisposable.isDisposed()) {
                        countdownDisposable.dispose();
                        recorderController.resetState();
                        floatView.hideCountDown();
                        floatView.stopRecording();
                        floatView.hideViews(false);
                    }

                    break;
            }
        }
    };

    /**
     * Picks the layout from the state string: "pause" gives the resume layout with a play button,
     * "recording" the layout with pause, and any other state the idle layout. The old notification
     * is cancelled and the new one is posted under the same id 10 used by startForeground.
     */
    private void updateNotification() {
        if (recorderController == null) {
            return;
        }
        Notification notification;
        switch (recorderController.getState()) {
            case "pause":
                notification = createResumeNotification();
                break;
            case "recording":
                notification = createRecordingNotification();
                break;
            default:
                notification = createIdleNotification();
                break;
        }

        notificationManager.cancel(10);
        if (notification != null) notificationManager.notify(10, notification);
    }

    /**
     * Tears down in order: cancel the countdown, stop the recorder unless its state is "unknow",
     * release the overlay and the shared CodecHelper, leave foreground, send Splash the close-app
     * action in a cleared task, drop any queued capture and finally stop the service.
     */
    private void exitApp() {
        if (countdownDisposable != null && !countdownDisposable.isDisposed()) {
            countdownDisposable.dispose();
        }
        if (!TextUtils.equals(recorderController.getState(), "unknow"))
            recorderController.stopRecord();

        if (floatView != null) {
            floatView.release();
            floatView = null;
        }

        CodecHelper.release();
        stopForeground(true);
        Intent intent = new Intent(MyService.this, Splash.class);
        // CLEAR_TASK with NEW_TASK replaces whatever task the app has open, so Splash starts alone
        // and is kept out of recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction("com.obralix.screen.recorder.close.app");
        try {
            // Request code 24 keeps this PendingIntent apart from the code-2 one in
            // startMainScreen. If sending fails, the activity is started directly.
            PendingIntent.getActivity(MyService.this, 24, intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
            startActivity(intent);
        }
        // A capture queued by the floating menu would otherwise run after the overlay and recorder
        // have been released.
        mainHandler.removeCallbacks(captureTask);
        stopService(new Intent(MyService.this, MyService.class));
    }

    /**
     * Keeps an existing overlay that still holds its views and only rebuilds it when it is empty
     * or missing. Example: an overlay whose views were removed is released and replaced, while one
     * still on screen is left untouched.
     */
    private synchronized void recreateFloatView() {
        synchronized (lock) {
            if (floatView != null) {
                if (!floatView.hasViews()) {
                    floatView.release();
                    floatView = new WindowContainer(context, this, this);
                }
            } else
                floatView = new WindowContainer(context, this, this);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied to the base context before it is attached, so the service's
        // resources resolve in the chosen language from the start.
        LocaleHelper.applyLocale(newBase);
        super.attachBaseContext(newBase);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Binder for clients in the same process: getService returns the live service object, with no
     * IPC marshalling.
     */
    public class LocalBinder extends Binder {
        public MyService getService() {
            return MyService.this;
        }
    }

    @Override
    public void onCreate() {
        // Order matters: receivers, controller and notification manager must all exist before
        // startForegroundNotification, which posts through the manager and reads strings from
        // context.
        super.onCreate();
        context = this;
        registerActionReceiver();
        registerLocaleReceiver();
        recorderController = CodecHelper.getInstance(this);
        notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        startForegroundNotification();
    }

    @Override
    public void onDestroy() {
        // Only the receivers and the shake detector are released here; the overlay and the
        // recorder are released in exitApp.
        super.onDestroy();
        unregisterReceiver(actionReceiver);
        unregisterReceiver(localeReceiver);
        stopShakeDetection();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The locale is reapplied on every command so that strings built while handling it use the
        // current language.
        LocaleHelper.applyLocale(this);
        context = this;
        // A null intent or action is ignored, and START_NOT_STICKY stops the system from
        // recreating the service after it is killed.
        if (intent == null || intent.getAction() == null) return START_NOT_STICKY;
        switch (intent.getAction()) {
            case "com.obralix.screen.recorder.CAPTURE":
                // The projection request has returned, so the busy flag set in startScreenCapture
                // is cleared whatever the result.
                recorderController.clearBusy();
                // A missing extra counts as RESULT_CANCELED, so it hides the float view.
                int result = intent.getIntExtra("resultCode", Activity.RESULT_CANCELED);
                if (result == Activity.RESULT_OK) {
                    handleCaptureIntent(intent);
                } else {
                    // A cancelled projection only hides the overlay views that were prepared for
                    // the capture.
                    hideFloatViews(false);
                }
                break;
            case "com.obralix.screen.recorder.RECORD":
                // The RECORD result comes from DecoyActivity, started at the end of
                // checkPermissionsAndStart; on cancel the floating controls are shown again.
                recorderController.clearBusy();
                if (intent.getIntExtra("resultCode", Activity.RESULT_CANCELED) == Activity.RESULT_OK) {
                    startRecordingWithCountdown(intent);
                } else showFloatControls();
                break;
            case "com.obralix.screen.recorder.ACION_TRY_OVERLAY":
                // Unlike the CAN_OVERLAY case, this keeps an overlay that still has views.
                recreateFloatView();
                break;
            case "com.obralix.screen.recorder.ACION_CAN_OVERLAY":
                if (floatView != null) {
                    floatView.release();
                }
                // Overlay permission is confirmed, so the overlay is always rebuilt fresh, even if
                // one already exists.
                floatView = new WindowContainer(MyService.this, this, this);
                break;
            case "com.obralix.screen.recorder.ACION_CANT_OVERLAY":
                if (floatView != null) {
                    floatView.release();
                }
                break;
            case "com.obralix.screen.recorder.language_changed":
                onLanguageChanged();
                break;
            // PermissionActivity reports a grant back with the permission name as the action;
            // startRecording then runs every check again from the start.
            case Manifest.permission.RECORD_AUDIO:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                startRecording();
                break;
            case Manifest.permission.CAMERA:
                // The extra defaults to false, so a missing value turns the camera off in the
                // overlay.
                boolean granted = intent.getBooleanExtra("com.obralix.screen.recorder.GRAND.PERMISSION", false);
                floatView.setCameraEnabled(granted, true);
                break;
            case "com.obralix.screen.recorder.OVERLAY_CHANGE":
                // If overlay permission was revoked while idle, the service leaves foreground and
                // its notification is removed; a running recording keeps it.
                if (!WindowContainer.canDrawOverlays(this)) {
                    if (!recorderController.isRecording())
                        stopForegroundNotification();
                }

                break;
        }
        return START_NOT_STICKY;
    }


    /**
     * Static so any context can call it. With overlay permission it brings MainActivity to the
     * front and reuses an existing instance; without it, Splash is started in a cleared task. The
     * PendingIntent is tried first, with startActivity as the fallback if it was cancelled.
     */
    public static void startMainScreen(Context context) {
        Intent intent;
        if (WindowContainer.canDrawOverlays(context)) {
            intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            intent = new Intent(context, Splash.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
            context.startActivity(intent);
        }
    }

    /**
     * The channel must exist before a notification is posted to it on Android 8+, so it is created
     * first; the same idle notification is then posted and promoted to foreground under id 10.
     */
    private void startForegroundNotification() {
        createNotificationChannel();
        Notification notification = createIdleNotification();
        notificationManager.notify(10, notification);
        startForeground(10, notification);
    }

    private void stopForegroundNotification() {
        stopForeground(true);
    }

    private void startShakeIfEnabled() {
        // Shake-to-stop is opt-in; the stored flag decides whether recording starts the detector.
        boolean isShakeToStopRecord = AppManager.getInstance().getStorage().getFlag("IS_SHAKE_TO_STOP_RECORD");
        if (isShakeToStopRecord)
            startShakeDetection();
    }

    private void dismissSystemDialogs() {
        // Closes the notification shade and other system dialogs, then brings the overlay's
        // recording views back after the 200 ms delay in updateFloatViewDelayed.
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        refreshFloatView(true);
    }

    /**
     * Returns true and shows a toast when storage is low; callers then abort before the recorder
     * starts.
     */
    private boolean isLowMemory() {
        if (DeviceUtils.isStorageLow()) {
            showToast(R.string.error_not_enough_memory_record);
            return true;
        }

        return false;
    }

    private void stopShakeDetection() {
        Log.d("stopShakeDetection", "stopShakeDetection");
        if (shakeDetector != null) {
            shakeDetector.stop();
        }
    }

    private void startShakeDetection() {
        Log.d("startShakeDetection", "startShakeDetection");
        // Any previous detector is stopped first, so only one sensor listener is active at a time.
        stopShakeDetection();
        shakeDetector = new ShakeDetector(this, 20.0F, 1000L, new ShakeDetector.ShakeListener() {
            @Override
            public void onShake() {
                // A detected shake vibrates and stops the recording; the recorder's completion
                // callback then finishes the file and stops detection.
                AppManager.getInstance().vibrateDefault();
                recorderController.stopRecord();
            }

            @Override
            public void onShakeReset() {

            }
        });
        shakeDetector.start();
    }

    /**
     * Runs the checks before a recording, returning at the first one that fails. If a recording is
     * already running it only clears busy. The microphone is checked only when the IS_RECORD_AUDIO
     * setting is on (default true): a missing permission opens PermissionActivity, and a mic in
     * use opens a dialog. Storage permission follows. When everything passes, DecoyActivity asks
     * for the capture and answers with the RECORD action. Example: with audio turned off in
     * settings, the microphone checks are skipped entirely.
     */
    private void checkPermissionsAndStart() {
        if (recorderController.isRecording()) {
            recorderController.clearBusy();
            return;
        }
        //check if RECORD_AUDIO enabled on setting
        boolean isRecordAudio = AppManager.getInstance().getStorage().getBoolean("IS_RECORD_AUDIO", true);
        if (isRecordAudio) {
            int permissionMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            if (permissionMic != PackageManager.PERMISSION_GRANTED) {
                PermissionActivity.startForPermission(this, Manifest.permission.RECORD_AUDIO);
                return;
            } else {
                boolean isMicFree = recorderController.isMicAvailable();
                if (!isMicFree) {
                    openDialog("com.obralix.screen.recorder.ACTION_MIC_NOT_AVAIABLE");
                    return;
                }
            }
        }
        int permissionWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionWrite != PackageManager.PERMISSION_GRANTED) {
            PermissionActivity.startForPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }
        // The projection result comes back through onStartCommand as the RECORD action and
        // continues in startRecordingWithCountdown.
        DecoyActivity.start(MyService.this, "com.obralix.screen.recorder.RECORD");
    }

    private void onAdsClicked() {

    }

    @Override
    public void onStatusChanged(int status) {

    }

    @Override
    public void onBubbleRemove(FabButtonLayout bubble) {
        // Removing the floating bubble exits the whole app through exitApp.
        exitApp();
    }

    private void createNotificationChannel() {
        // Channels exist only from Android 8 on. The name and description are read from the
        // current locale, and re-creating a channel with the same id updates those labels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence channelName = context.getString(R.string.app_name);
            // Low importance keeps the ongoing notification from making sound.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(context.getString(R.string.app_name));
            notificationChannel.enableLights(true);
            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Builds the idle layout from RemoteViews. Each button gets a broadcast PendingIntent keyed by
     * its view id, which actionReceiver switches on. Labels are read from context, so they follow
     * the locale.
     */
    public Notification createIdleNotification() {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_notification);

        remoteViews.setOnClickPendingIntent(R.id.btn_app, buildActionPendingIntent(context, R.id.btn_app));
        remoteViews.setOnClickPendingIntent(R.id.btn_record, buildActionPendingIntent(context, R.id.btn_record));
        remoteViews.setOnClickPendingIntent(R.id.btn_capture, buildActionPendingIntent(context, R.id.btn_capture));
        remoteViews.setOnClickPendingIntent(R.id.btn_manager, buildActionPendingIntent(context, R.id.btn_manager));
        remoteViews.setOnClickPendingIntent(R.id.btn_exit, buildActionPendingIntent(context, R.id.btn_exit));

        remoteViews.setTextViewText(R.id.tv_record, context.getString(R.string.action_record));
        remoteViews.setTextViewText(R.id.tv_capture, context.getString(R.string.action_capture));
        remoteViews.setTextViewText(R.id.tv_manage, context.getString(R.string.action_manage));
        remoteViews.setTextViewText(R.id.tv_exit, context.getString(R.string.action_exit));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.ic_statusbar_record);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setContent(remoteViews);
        builder.setOngoing(true);
        return builder.build();
    }

    /**
     * Recording layout: pause, stop and settings buttons, each sent back to actionReceiver through
     * buildActionPendingIntent.
     */
    private Notification createRecordingNotification() {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_notification_recording);

        remoteViews.setOnClickPendingIntent(R.id.btn_app, buildActionPendingIntent(context, R.id.btn_app));
        remoteViews.setOnClickPendingIntent(R.id.btn_pause, buildActionPendingIntent(context, R.id.btn_pause));
        remoteViews.setOnClickPendingIntent(R.id.btn_stop, buildActionPendingIntent(context, R.id.btn_stop));
        remoteViews.setOnClickPendingIntent(R.id.btn_setting, buildActionPendingIntent(context, R.id.btn_setting));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.ic_statusbar_record);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setContent(remoteViews);
        builder.setOngoing(true);
        return builder.build();
    }

    /**
     * Paused layout: the same as the recording layout, except play replaces pause so the toggle
     * resumes.
     */
    private Notification createResumeNotification() {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_notification_resume);

        remoteViews.setOnClickPendingIntent(R.id.btn_app, buildActionPendingIntent(context, R.id.btn_app));
        remoteViews.setOnClickPendingIntent(R.id.btn_play, buildActionPendingIntent(context, R.id.btn_play));
        remoteViews.setOnClickPendingIntent(R.id.btn_stop, buildActionPendingIntent(context, R.id.btn_stop));
        remoteViews.setOnClickPendingIntent(R.id.btn_setting, buildActionPendingIntent(context, R.id.btn_setting));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.ic_statusbar_record);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setContent(remoteViews);
        builder.setOngoing(true);
        return builder.build();
    }

    private void openSettings() {
        floatView.showSettingsDialog();
    }

    public void showFloatControls() {
        // Does nothing without an overlay. Otherwise the overlay is unpaused, but its views stay
        // hidden while a capture is in progress so they do not appear in the screenshot.
        if (floatView == null) return;
        floatView.setPaused(false);
        if (!recorderController.isCapturing()) {
            floatView.showAllViews();
        }
    }

    private void showFloatCapture(File file, String action) {
        // Requires a non-null overlay; showCaptureResult only calls it after checking overlay
        // permission.
        floatView.showPreview(action, file);
    }

    private void openDialog(String action) {
        // NEW_TASK is required to start an activity from a service context; EXCLUDE_FROM_RECENTS
        // keeps the dialog out of the recents list.
        Intent intentDialog = new Intent(this, DialogActivity.class);
        intentDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intentDialog.setAction(action);
        startActivity(intentDialog);
    }

    private void hideFloatViewsIfShown(boolean hideAll) {
        // Null-tolerant form of hideFloatViews, for paths that may run before an overlay exists.
        if (floatView != null) floatView.hideViews(hideAll);
    }

    private void hideFloatViews(boolean hideAll) {
        floatView.hideViews(hideAll);
    }

    private void startRecorder(Intent intent) {
        // Starts the recorder with the projection intent. The callbacks drive the overlay timer,
        // the notification and saving the result; actual recording begins later in
        // showRecordingNotification.
        CodecHelper.getInstance(this).startRecord(intent, new MediaFiles.RecordingCallback<CropEffect>() {

            @Override
            public void onStateChanged(boolean started) {
                // Runs whatever value started has, so shake detection follows only the stored
                // setting.
                startShakeIfEnabled();
            }

            @Override
            public void onProgress(long time, boolean isRecording) {
                Log.e("MyService", "onProgress : " + time);
                // Storage is checked on every progress tick: when low, recording stops and both
                // the low-storage toast from checkLowMemory and the low-memory toast are shown;
                // otherwise the overlay timer is updated.
                if (checkLowMemory()) {
                    recorderController.stopRecord();
                    showToast(R.string.error_low_memory);
                } else {
                    floatView.updateTimeText(time, isRecording);
                }
            }

            @Override
            public void onComplete(CropEffect model) {
                // Overlay and notification are reset at once; the remaining work is deferred 300
                // ms on the main looper.
                floatView.stopRecording();
                updateNotification();

                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    File file = new File(model.getPath());

                    // showFloat is false, so a finished recording always opens the DialogActivity
                    // result screen and never the overlay preview.
                    showCaptureResult(file, "com.obralix.screen.recorder.RECORD", false);

                    // The media scanner broadcast makes the new file visible to gallery apps.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

                    model.setTimeCreate(System.currentTimeMillis());
                    AppManager.getInstance().getPreferences().addVideo(model);
                    stopShakeDetection();
                    // Without overlay permission there is no floating control left, so the service
                    // leaves foreground once the file is saved.
                    if (!WindowContainer.canDrawOverlays(MyService.this))
                        stopForeground(true);
                }, 300);
            }

            @Override
            public void onError(String error) {
                floatView.stopRecording();
                recorderController.resetState();

                updateNotification();
                stopShakeDetection();

                switch (error) {
                    case "Invalid media projection":
                        showToast(R.string.error_some_app_recording_running);
                        break;
                    case "Failed to stop the muxer":
                        break;
                    default:
                        showToast(R.string.error_does_not_support_setting_record_video);
                        break;
                }
            }
        });
    }

    private void showToast(int message) {
        try {
            // The toast is posted to the main looper, so this can be called from recorder
            // callbacks on any thread.
            new Handler(Looper.getMainLooper()).post(() -> ToastUtils.showShort(message));
        } catch (Exception ignored) {
        }
    }

    public void hideFloatControls() {
        // Does nothing without an overlay; otherwise pauses it and hides all of its views.
        if (floatView == null) return;
        floatView.setPaused(true);
        hideFloatViewsIfShown(true);
    }

    private boolean checkLowMemory() {
        // Used inside the progress callback; returns true after showing the low-storage toast.
        if (DeviceUtils.isStorageLow()) {
            showLowMemoryError();
            return true;
        }
        return false;
    }

    private void showLowMemoryError() {
        showToast(R.string.error_not_enough_memory_record);
    }

    /**
     * Builds a broadcast for one notification button. The package is set so it reaches the
     * not-exported actionReceiver. The request code is the view id, because PendingIntents that
     * differ only in extras would otherwise be treated as the same one. Example: btn_pause and
     * btn_stop get separate PendingIntents only because their ids differ.
     */
    public static PendingIntent buildActionPendingIntent(Context context, int action) {
        Intent intent = new Intent("com.obralix.screen.recorder.notification.btn.click");
        intent.setPackage(context.getPackageName());
        intent.putExtra("notification.btn.click", action);
        return PendingIntent.getBroadcast(context, action, intent, 0);
    }

    void returnToApp() {
        // Opens the main screen first, then closes the shade and restores the overlay controls.
        startMainScreen(MyService.this);
        dismissSystemDialogs();
    }

    /**
     * Picks where a result is shown: with showFloat false, or without overlay permission, a
     * DialogActivity opens; only when both hold is the preview shown in the overlay. Example: a
     * screenshot taken while the draw view is shown, with overlay permission, goes to the overlay
     * preview.
     */
    public void showCaptureResult(File file, String type, boolean showFloat) {
        dismissSystemDialogs();
        if (!showFloat) {
            openCaptureDialog(file, type);
        } else if (!WindowContainer.canDrawOverlays(this)) {
            openCaptureDialog(file, type);
        } else {
            showFloatCapture(file, type);
        }
    }

    private void openCaptureDialog(File file, String type) {
        Intent intentDialog = new Intent(this, DialogActivity.class);
        intentDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intentDialog.setAction(type);
        // The dialog receives the file as an absolute path string under EXTRA_SHOW_CAPTURE, with
        // the action saying whether it is a capture or a recording.
        intentDialog.putExtra("EXTRA_SHOW_CAPTURE", file.getAbsolutePath());
        startActivity(intentDialog);
    }

    private void saveCaptureRecord(final MediaItem item) {
        // Adds the screenshot to the app's file manager so it appears in the app's own list.
        AppManager.getInstance().getFileManager().addImage(item);
    }

    private void startRecording() {

        // Busy is set first so other actions see a start in progress; the low-storage exit clears
        // it again.
        recorderController.setBusy();
        if (isLowMemory()) {
            recorderController.clearBusy();
            return;
        }

        // While the countdown runs nothing starts and the controller stays busy.
        if (!floatView.isCountingDown()) {
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            checkPermissionsAndStart();
        } else recorderController.setBusy();
    }

    /**
     * Busy is cleared and the recorder started at once, while beginRecording waits for the
     * countdown. The count comes from storage (default 3). interval emits tick 0 after one second,
     * so with 3 the overlay shows 3, 2, 1, 0 at seconds 1 to 4. At tick 3 the controls and
     * recording notification appear, and takeUntil ends the stream after that tick. A count of 0
     * or less skips the countdown.
     */
    private void startRecordingWithCountdown(final Intent intent) {
        recorderController.clearBusy();
        hideFloatViewsIfShown(false);
        //start recorder. at this point the countdown has not started yet
        startRecorder(intent);

        final int countdown = AppManager.getInstance().getStorage().getInt("COUNT_DOWN", 3);
        if (countdown > 0) {
            countdownDisposable = Observable.interval(1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(tick -> {
                        floatView.setCountDown(countdown - tick);
                        if (tick == countdown) {
                            showFloatControls();
                            showRecordingNotification();
                        }
                    })
                    .doOnError(Throwable::printStackTrace)
                    .takeUntil(tick -> tick >= countdown)
                    .subscribe();
        } else {
            // With no countdown the overlay switches to its recording state straight away.
            floatView.startRecording();
            showRecordingNotification();
        }
    }

    private void showRecordingNotification() {
        // beginRecording is only called from here, 100 ms after the countdown ends, so the
        // countdown itself is not recorded. The notification is swapped at once if the manager is
        // set.
        TimeUtils.scheduleDelayed(100, TimeUnit.MILLISECONDS, () ->
                recorderController.beginRecording()).subscribe();
        if (notificationManager != null) notificationManager.notify(10, createRecordingNotification());
    }

    // called by the capture callbacks of this package once the screen bitmap is ready
    void saveBitmapCapture(Bitmap bitmap) {
        // Whether the draw view is showing decides between the overlay preview and the dialog in
        // showCaptureResult.
        saveCapture(bitmap, floatView.isDrawViewShown());
    }

    private void saveCapture(Bitmap bitmap, boolean showFloat) {
        // On success the file must exist before anything is shown: the overlay is hidden, the
        // result displayed, the media scanner told and the item recorded. A missing file shows the
        // capture-failed toast; OutOfMemoryError shows the out-of-memory toast, and other failures
        // are only printed.
        MediaFiles.saveBitmap(bitmap, new MediaFiles.ResultCallback<MediaItem>() {
            @Override
            public void onSuccess(MediaItem item) {
                final File file = new File(item.getPath());
                if (file.exists()) {
                    hideFloatViews(false);
                    showCaptureResult(file,
                            "com.obralix.screen.recorder.CAPTURE", showFloat);

                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

                    saveCaptureRecord(item);
                } else {
                    Toast.makeText(MyService.this, R.string.error_capture_fail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (error instanceof OutOfMemoryError) {
                    Toast.makeText(MyService.this, R.string.error_not_enough_memory, Toast.LENGTH_SHORT).show();
                } else {
                    error.printStackTrace();
                }
            }
        });
    }

    private void handleCaptureIntent(final Intent intent) {
        // The capture intent is stored and the capture started later through the handler, after
        // onStartCommand has returned; delay 0 because the projection was just granted.
        handler.post(() -> {
            recorderController.setCaptureIntent(intent);
            startScreenCapture(0, context);
        });
    }

    /**
     * Called once a delayed overlay update has run; used to swap the toggle icon after the views
     * reappear.
     */
    public interface ActionCallback {
        void onDone();
    }

    /**
     * After 200 ms re-shows the overlay's recording views; the callback runs only if an overlay
     * still exists at that moment.
     */
    private void updateFloatViewDelayed(boolean showWithAnimate, ActionCallback callback) {
        TimeUtils.runDelayed(200, TimeUnit.MILLISECONDS, () -> {
            if (floatView != null) {
                floatView.showRecordingViews(showWithAnimate);
                if (callback != null) {
                    callback.onDone();
                }
            }
        });
    }

    @Override
    public void onItemClick(final ImageView imageView, int icon) {
        // Every menu tap closes system dialogs first, so the shade does not cover the overlay or
        // the screen being captured.
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        switch (icon) {
            case R.drawable.ic_home_ads:
                dismissSystemDialogs();
                onAdsClicked();
                refreshFloatView(true);
                break;
            case R.drawable.ic_home_menu:
                // Sent as the same broadcast a notification button would send, so actionReceiver
                // handles it with returnToApp.
                Intent intent = new Intent("com.obralix.screen.recorder.notification.btn.click");
                intent.setPackage(getPackageName());
                intent.putExtra("notification.btn.click", R.drawable.ic_home_menu);
                sendBroadcast(intent);
                refreshFloatView(true);
                break;
            case R.drawable.ic_home_capture:
                // Debounces the capture button: a new tap cancels any pending capture and
                // schedules one 100 ms later, so rapid taps yield one screenshot.
                mainHandler.removeCallbacks(captureTask);
                mainHandler.postDelayed(captureTask, 100);
                break;
            case R.drawable.ic_play_arrow:
            case R.drawable.ic_home_stop:
                // Toggles on the state string: when not paused, it pauses after 200 ms, updates
                // the notification and shows the play icon once the views return. When paused, it
                // shows the stop icon at once and resumes 200 ms later.
                if (!TextUtils.equals(recorderController.getState(), "pause")) {
                    TimeUtils.postDelayed(200, () -> {
                        recorderController.pauseRecord();
                        updateNotification();
                        updateFloatViewDelayed(true, () -> {
                            if (imageView != null) {
                                imageView.setImageResource(R.drawable.ic_play_arrow);
                            }
                        });
                    });
                } else {
                    if (imageView != null) {
                        imageView.setImageResource(R.drawable.ic_home_stop);
                    }
                    TimeUtils.postDelayed(200, () -> {
                        recorderController.resumeRecord();
                        updateNotification();
                        refreshFloatView(true);
                    });
                }
                break;
            case R.drawable.ic_home_record:
                startRecording();
                refreshFloatView(true);
                break;
            case R.drawable.ic_home_pause:
                // The pause drawable is the stop-recording action; the notification's stop button
                // is routed here too.
                recorderController.stopRecord();
                refreshFloatView(true);
                break;
            case R.drawable.ic_home_settings:
                openSettings();
                refreshFloatView(true);
                break;
        }
    }

    private void refreshFloatView(boolean showWithAnimate) {
        // Shows the overlay's recording views again after the standard 200 ms delay, with no
        // completion callback.
        updateFloatViewDelayed(showWithAnimate, null);
    }

    /**
     * Queued by the capture menu item; captures with no extra delay, then brings the overlay back.
     */
    Runnable captureTask = new Runnable() {
        @Override
        public void run() {
            startScreenCapture(0, context);
            refreshFloatView(true);
        }
    };

    /**
     * Low storage aborts before busy is set. While recording, the overlay is hidden and the frame
     * is taken after the caller's delay (300 ms from the notification, 0 from the menu). When the
     * controller can capture directly, a fixed 300 ms wait is used instead. Otherwise
     * DecoyActivity requests a projection and the result returns through onStartCommand and
     * handleCaptureIntent back here. Busy is cleared just before each capture call.
     */
    private void startScreenCapture(int delay, Context context) {
        if (isLowMemory()) {
            return;
        }
        recorderController.setBusy();
        if (recorderController.isRecording()) {
            floatView.hideViews(false);
            TimeUtils.postDelayed(delay, () -> {
                recorderController.clearBusy();
                recorderController.capture(new ServiceBitmapCallback(MyService.this, context));
            });
        } else if (recorderController.canCaptureDirectly()) {
            hideFloatViewsIfShown(false);
            TimeUtils.postDelayed(300, () -> {
                recorderController.clearBusy();
                recorderController.capture(new ServiceBitmapCallback(MyService.this, context));
            });
        } else {
            dismissSystemDialogs();
            DecoyActivity.start(MyService.this, "com.obralix.screen.recorder.CAPTURE");
        }
    }

    /**
     * Main-looper handler used only to schedule captureTask and to cancel it in the menu and in
     * exitApp.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
}

/*
 * Runs video edits as a foreground service, started with intent actions. The edit action reads a
 * CropEffect from the JSON extra "video_data" and passes it to a VideoEditor. The editor's
 * callbacks are forwarded as NamedBundle events on EventBus, and they also update an ongoing
 * progress notification. When an edit ends, a successful session is stored in the database, a
 * completion notification is shown and the output is media-scanned. A failed edit has its output
 * deleted. Either outcome removes the foreground notification and stops the service.
 */
package com.obralix.recorder.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.blankj.utilcode.util.ToastUtils;
import com.obralix.recorder.data.local.db.MyDatabase;
import com.obralix.recorder.model.NamedBundle;
import com.obralix.recorder.model2.CropEffect;
import com.obralix.recorder.edit.model.Effect;
import com.obralix.recorder.service.edit.VideoEditor;
import com.obralix.recorder.ui.main.Splash;
import com.obralix.lib.LocaleHelper;
import com.obralix.screen.recorder.R;

import com.google.gson.Gson;

import lib.util.ListUtils;
import lib.utils.media.MediaScanner;

import org.greenrobot.eventbus.EventBus;

public class EditVideoService extends Service {
    private Context                        context;
    private NotificationCompat.Builder     notificationBuilder;
    private NotificationManager            notificationManager;
    private VideoEditor                    videoEditor;
    /**
     * The session most recently decoded from an edit intent; the callbacks read its path and name
     * for events and notification text.
     */
    private CropEffect editSession;
    /**
     * The ongoing progress notification and the completion notification use separate ids, so
     * stopForeground(true) removes only the first and the completion notice stays visible.
     */
    protected int foregroundNotificationId = 101;
    protected int finishNotificationId     = 102;
    /**
     * The highest percentage shown in the ongoing notification so far; onProgress compares new
     * values against it.
     */
    private   int progress;

    @Override
    protected void attachBaseContext(Context base) {
        LocaleHelper.applyLocale(base);
        super.attachBaseContext(base);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("EditVideoService", "onCreate:");
        context = this;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        videoEditor = new VideoEditor(context);
    }

    @Override
    public void onDestroy() {
        Log.d("EditVideoService", "onDestroy:");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocaleHelper.applyLocale(this);

        context = this;
        // Runs on every start, before the action is read, so the service is in the foreground even
        // for a cancel or a null intent; the null case then drops it again at once.
        updateForegroundNotification(0);

        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "com.obralix.screen.recorder.edit_video":
                    // A missing or malformed extra may give null here, and startEditing then
                    // returns without starting anything.
                    editSession = new Gson().fromJson(intent.getStringExtra("video_data"), CropEffect.class);
                    startEditing(editSession);
                    break;

                case "com.obralix.screen.recorder.cancel_edit_video":
                    stopEditing();
                    break;
            }
        } else {
            stopForeground(true);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, so an
        // edit in progress is lost.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d("EditVideoService", "onTaskRemoved:");
        // Clearing the app from recents stops the edit and the service, and also cancels the
        // progress notification by id.
        stopEditing();
        if (context != null) {
            NotificationManagerCompat.from(context).cancel(foregroundNotificationId);
        }
    }

    private void showMemoryError() {
        // Shown when the editor reports an OutOfMemoryError; VideoEditor.edit raises that error
        // when the storage check for the session size fails.
        ToastUtils.showLong(context.getString(R.string.error_not_enough_memory_record));
    }

    private void updateForegroundNotification(int progress) {
        this.progress = progress;
        // The builder is created once and reused, so later calls only change its text and progress
        // before it is posted again.
        if (notificationBuilder == null) {
            String channelId = "Edit_Video";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.app_name) + " - " + getString(R.string.title_edit_video))
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_app_notification);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setGroup("Edit video");
            }

            /* Creating channel through NotificationManager is only available on API 26 and above */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId, "Edit_Video_Service", NotificationManager.IMPORTANCE_DEFAULT);
                // The channel has no sound, vibration or lights, so the frequent progress reposts
                // stay silent.
                channel.setSound(null, null);
                channel.enableVibration(false);
                channel.enableLights(false);
                notificationBuilder.setColorized(true).setChannelId(channelId);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }
        // The progress bar has a maximum of 100, so the value is a percentage; the text is empty
        // until a session has been decoded.
        notificationBuilder.setContentText(editSession != null ? editSession.getName() : "")
                .setProgress(100, progress, false);

        // startForeground is called again with the same id each time, which replaces the shown
        // notification instead of adding a new one.
        startForeground(foregroundNotificationId, notificationBuilder.build());
    }

    private void showFinishNotification(String name) {
        // Without a name there is nothing to show, and the method returns with no notification.
        if (context == null || name == null) {
            return;
        }

        Intent intent = new Intent(this, Splash.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The PendingIntent opens Splash when the completion notice is tapped; FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing intent with request code 0.
        PendingIntent pIntent = PendingIntent.getActivity(this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = "Edit_Video_Finish";
        // Unlike the progress channel, this channel keeps the default sound, and the builder adds
        // vibration, so the user is alerted when an edit finishes.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setContentTitle(getString(R.string.lbl_edit_video_completed))
                .setContentText(name)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setVibrate(new long[]{250, 250, 250, 250})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setSmallIcon(R.drawable.ic_app_notification);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setGroup("Edit video");
        }

        /* Creating channel through NotificationManager is only available on API 26 and above */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Edit_Video_Finish_Notification",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            builder.setColorized(true).setChannelId(channelId);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        Notification notification = builder.build();
        if (notificationManager != null) {
            notificationManager.notify(finishNotificationId, notification);
        }
    }

    /**
     * Cancels the editor's work (its stop deletes the current output), then leaves the foreground
     * and ends the service.
     */
    private void stopEditing() {
        progress = 0;
        if (videoEditor != null) {
            videoEditor.stop();
        }
        stopForeground(true);
        stopSelf();
    }

    private void onEditFinished(Effect effect, boolean isSuccess) {
        // A null effect means there is nothing to report, so only the teardown at the end runs.
        if (effect != null) {
            Bundle bundle = new Bundle();
            bundle.putString("video_path", effect.getPathInSource());
            if (isSuccess) {
                // Inserting new editing session to database
                CropEffect session = CropEffect.fromEffect(effect);
                MyDatabase.getInstance(context).videoDao().insert(session);
                // Broadcasting a message to UI that the edit session has been finished successfully
                bundle.putString("video_data", new Gson().toJson(session));
                EventBus.getDefault().post(new NamedBundle("com.obralix.screen.recorder.finish_edit", bundle));
                showFinishNotification(session.getName());
                // The new output is scanned, so it shows up in the media store.
                MediaScanner.scan(context, ListUtils.getUri(context, effect.getPathOutSource()));
            } else {
                EventBus.getDefault().post(new NamedBundle("com.obralix.screen.recorder.edit_fail", bundle));
                // On failure the partial output is removed, and listeners get the input path with
                // the edit_fail event.
                effect.deleteOutput();
            }
        }
        // Teardown runs for success, failure and a null effect alike, so one finished session
        // always ends the service.
        this.progress = 0;
        stopForeground(true);
        stopSelf();
    }

    private void startEditing(CropEffect session) {
        if (session == null) {
            return;
        }

        progress = 0;
        videoEditor.edit(session, new VideoEditor.EditCallback() {
            @Override
            public void onProgress(int type, int progress) {
                NamedBundle event = new NamedBundle("com.obralix.screen.recorder.data_progress");
                Bundle bundle = new Bundle();
                bundle.putInt("video_progress", progress);
                bundle.putInt("type_effect", type);
                bundle.putString("video_path", editSession.getPath());
                event.setExtras(bundle);

                EventBus.getDefault().post(event);
                // Ticks arrive every 500 ms, often with the same value, so the notification is
                // reposted only when the percentage rises. For example, with 40 shown, a tick of
                // 40 is skipped and a tick of 45 updates it.
                if (progress > EditVideoService.this.progress) {
                    updateForegroundNotification(progress);
                }
            }

            @Override
            public void onStart(long id) {
                Log.e("EditVideoService", "id: " + id);
                NamedBundle event = new NamedBundle("com.obralix.screen.recorder.start_edit");
                Bundle bundle = new Bundle();
                bundle.putString("video_path", editSession.getPath());
                event.setExtras(bundle);
                EventBus.getDefault().post(event);
                // Each ffmpeg command in the chain calls onStart, so the notification returns to 0
                // at the start of every effect.
                updateForegroundNotification(0);
            }

            @Override
            public void onResult(Effect currentEffect, boolean isSuccess) {
                Log.e("EditVideoService", "Edit Video: " + isSuccess);
                onEditFinished(currentEffect, isSuccess);
            }

            @Override
            public void onError(Throwable e) {
                if (e instanceof OutOfMemoryError) {
                    showMemoryError();
                }

                // The failure is reported against the session's first effect, so its output is
                // deleted and a fail event goes out; with no effects, only the teardown runs.
                Effect firstEffect = editSession != null && !ListUtils.isEmpty(editSession.getEffects()) ? editSession
                        .getEffects()
                        .get(0) : null;
                onEditFinished(firstEffect, false);
            }
        });
    }
}

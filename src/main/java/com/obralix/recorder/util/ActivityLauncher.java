/*
 * Static helpers that build explicit Intents for the player, image viewer and editor screens, put
 * a media path, id or serialized item under IntentKeys extras, and start them. A launch goes one
 * of three ways: a direct startActivity, a PendingIntent sent with request code 3, or
 * startActivityForResult with request code 113 when the caller is MainActivity. The PendingIntent
 * routes fall back to startActivity when the send is cancelled.
 */
package com.obralix.recorder.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obralix.recorder.common.IntentKeys;
import com.obralix.recorder.model2.CropEffect;
import com.obralix.recorder.ui.edit_image.EditImageActivity;
import com.obralix.recorder.ui.edit_video.EditVideoActivity;
import com.obralix.recorder.ui.image_show.ImageShowActivity;
import com.obralix.recorder.ui.main.MainActivity;
import com.obralix.recorder.ui.video_player.VideoPlayerActivity;

import com.google.gson.Gson;

public class ActivityLauncher {
    /**
     * NEW_TASK lets this start from a non-Activity Context, and SINGLE_TOP with CLEAR_TOP reuses a
     * player already on the stack instead of stacking another; the single-item extra is always
     * true here.
     */
    public static void launchVideoPlayer(Context context, String videoPath) {
        Intent intentBack = new Intent(context, VideoPlayerActivity.class);
        intentBack.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentBack.putExtra(IntentKeys.VIDEO_PATH_INTENT, videoPath);
        intentBack.putExtra(IntentKeys.VIDEO_SINGLE_INTENT, true);
        try {
            // FLAG_UPDATE_CURRENT makes a matching PendingIntent under request code 3 carry this
            // call's path rather than an earlier one.
            PendingIntent.getActivity(context, 3, intentBack, PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
            context.startActivity(intentBack);
        }
    }

    /**
     * Starts directly, with the same task flags as the video launch, so a non-Activity Context
     * works here too.
     */
    public static void launchImageShow(Context context, String picture, boolean single) {
        Intent intentBack = new Intent(context, ImageShowActivity.class);
        intentBack.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentBack.putExtra(IntentKeys.IMAGE_PATH_INTENT, picture);
        intentBack.putExtra(IntentKeys.IMAGE_SINGLE_INTENT, single);
        context.startActivity(intentBack);
    }

    /**
     * No NEW_TASK flag is added, so callers other than MainActivity need an Activity context for
     * the plain startActivity branch; MainActivity gets the result under request code 113.
     */
    public static void launchVideoPlayerForResult(Context context, String videoPath, boolean single) {
        Intent intentBack = new Intent(context, VideoPlayerActivity.class);
        intentBack.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentBack.putExtra(IntentKeys.VIDEO_PATH_INTENT, videoPath);
        intentBack.putExtra(IntentKeys.VIDEO_SINGLE_INTENT, single);
        if (context instanceof MainActivity) {
            ((Activity) context).startActivityForResult(intentBack, 113);
        } else {
            context.startActivity(intentBack);
        }
    }

    /**
     * Sets no launch flags. MainActivity gets a result under request code 113, any other Context
     * goes through a PendingIntent with code 3, and only a cancelled send reaches the direct start
     * in the catch.
     */
    public static void launchImageShowOrPending(Context context, String picture, boolean single) {
        Intent intentBack = new Intent(context, ImageShowActivity.class);
        intentBack.putExtra(IntentKeys.IMAGE_PATH_INTENT, picture);
        intentBack.putExtra(IntentKeys.IMAGE_SINGLE_INTENT, single);
        try {
            if (context instanceof MainActivity) {
                ((Activity) context).startActivityForResult(intentBack, 113);
            } else {
                PendingIntent.getActivity(context, 3, intentBack, PendingIntent.FLAG_UPDATE_CURRENT).send();
            }
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
            context.startActivity(intentBack);
        }
    }

    public static void launchEditImage(Context context, long mediaId) {
        Intent intent = new Intent(context, EditImageActivity.class);
        // The editor is handed the media id as a long extra, not a path.
        intent.putExtra(IntentKeys.IMAGE_ID_INTENT, mediaId);
        context.startActivity(intent);
    }

    public static void launchEditVideo(Context context, CropEffect recordItem) {
        Intent intent = new Intent(context, EditVideoActivity.class);
        Gson converter = new Gson();

        // The extra holds what Gson.toJson returns for the item, not the CropEffect itself, so the
        // receiver must read that form.
        intent.putExtra(IntentKeys.VIDEO_INTENT, converter.toJson(recordItem));
        context.startActivity(intent);
    }
}

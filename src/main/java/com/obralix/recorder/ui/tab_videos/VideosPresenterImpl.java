/*
 * Keeps the video table in step with the video files on the device, and applies rename and delete
 * to both the file and its row. syncVideos deletes rows whose file is no longer scanned and passes
 * the unmatched paths to scanNewFiles, which inserts the playable ones and then dismisses the
 * callback. renameVideo reports at most one outcome through RenameCallback. deleteVideo refreshes
 * the view's storage text afterwards.
 */
package com.obralix.recorder.ui.tab_videos;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.obralix.recorder.base.BasePresenter;
import com.obralix.recorder.data.local.db.MyDatabase;
import com.obralix.recorder.data.local.db.VideoDao;
import com.obralix.recorder.model2.CropEffect;
import com.obralix.recorder.util.FileNameUtils;
import com.obralix.recorder.util.MediaFileUtils;
import com.obralix.recorder.util.VideoUtils;
import com.obralix.screen.recorder.R;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideosPresenterImpl<V extends VideosView> extends BasePresenter<V>
        implements VideosPresenter<V> {

    public VideosPresenterImpl(Context context) {
        super(context);
    }

    private VideoDao getVideoDao(){
        return MyDatabase.getInstance(context).videoDao();
    }

    @Override
    public void attachView(V mvpView) {
        super.attachView(mvpView);
    }

    @Override
    public void syncVideos(Dismissible callback){
        // The device scan runs on the caller's thread; only the database work is moved to an io
        // thread. newList starts as every scanned path and loses each one that already has a row.
        List<String> videoPaths = MediaFileUtils.getVideoPaths(context);
        List<String> newList = new ArrayList<>(videoPaths);

        MyDatabase.getInstance(context).videoDao().getAllVideos()
                .subscribeOn(Schedulers.io()).subscribe(videos -> {
            for (CropEffect effect : videos){
                // A row counts as present when its trimmed path is one of the scanned paths.
                if (videoPaths.indexOf(effect.getPath().trim()) > -1){
                    newList.remove(effect.getPath());
                }else{
                    MyDatabase.getInstance(context).videoDao().delete(effect);
                }
            }
            // Runs after every row has been checked; if the query errors, the trace is printed and
            // callback.dismiss is not reached.
            scanNewFiles(newList, callback);
        },throwable -> throwable.printStackTrace());
    }

    /**
     * Inserts one batch of rows, one for each listed file that exists, is not a buffer file and
     * has a nonzero duration. dismiss is called even when newList is empty.
     */
    private void scanNewFiles(List<String> newList, Dismissible callback){
        if (newList.size() > 0){
            ArrayList<CropEffect> newCropEffects = new ArrayList<>();
            for (String path : newList){
                File file = FileUtils.getFileByPath(path);
                if (file != null && file.exists() &&
                        //Ignore record buffer file
                        !file.getName().contains("buffer")){
                    long duration;
                    try{
                        duration = VideoUtils.getDuration(file.getAbsolutePath());
                    }catch (Exception e){
                        e.printStackTrace();
                        duration = 0;
                    }

                    // A zero or failed probe never gets a row. The file is deleted only if
                    // isOlderThanOneDay holds; otherwise it stays on disk and is probed again on a
                    // later sync.
                    if(duration == 0){
                        if(isOlderThanOneDay(file)) file.delete();
                        continue;
                    }

                    if (file.exists()){
                        CropEffect cropEffect = new CropEffect();
                        cropEffect.setName(file.getName());
                        cropEffect.setSize(file.length());
                        cropEffect.setPath(path);
                        cropEffect.setProbedDuration(duration);
                        cropEffect.setTimeCreate(file.lastModified());
                        newCropEffects.add(cropEffect);
                    }
                }
            }

            if (newCropEffects.size() > 0){
                MyDatabase.getInstance(context).videoDao().insertAll(newCropEffects);
            }
        }
        callback.dismiss();
    }

    /**
     * Uses the absolute gap, so a time more than a day in the future also counts; e.g. 25 hours
     * gives 90,000,000 ms, which is over 86,400,000.
     */
    private boolean isOlderThanOneDay(File file) {
        long lastModified = file.lastModified();
        long diff = Math.abs(System.currentTimeMillis() - lastModified);
        return (diff > 24 * 60 * 60 * 1000);
    }

    /**
     * Checks run in this order: null video, blank name, invalid characters, empty file name,
     * existing target. The first to fail reports and returns. Only the checks use the trimmed
     * newName.
     */
    @Override
    public void renameVideo(CropEffect video, String newName, final RenameCallback callback) {
        if(video == null) {
            if(callback != null) callback.onRenameFailed();
            return;
        }

        if(TextUtils.isEmpty(newName.trim())){
            if (callback != null) callback.onNameEmpty();
            return;
        }
        // Validate full name
        if (!FileNameUtils.isValidName(newName.trim())) {
            if (callback != null) callback.onInvalidName();
            return;
        }

        // e.g. /sdcard/rec/a.mp4 yields a.mp4; an empty path yields an empty name and fails.
        String[] pathParts = video.getPath().split("/");
        String oldFileName = "";
        if (pathParts.length > 0) {
            oldFileName = pathParts[pathParts.length - 1];
        }
        if (oldFileName.length() == 0) {
            if (callback != null) callback.onRenameFailed();
            return;
        }

        String newPath;
        // With newName clip, the path above becomes /sdcard/rec/clip.mp4.
        if(newName.endsWith(".mp4")){
            newPath = video.getPath().replace(oldFileName, newName);
        }else{
            newPath = video.getPath().replace(oldFileName, newName + ".mp4");
        }

        File newFile = new File(newPath);
        if (newFile.exists()) {
            if (callback != null) callback.onNameExists();
            return;
        }

        // Takes a file name, not a path, and must use the same .mp4 suffix rule that built
        // newPath.
        boolean renamed = FileUtils.rename(video.getPath(), newName.endsWith(".mp4") ? newName : newName + ".mp4");
        if(renamed){
            // The row keeps newName as typed, while its path carries the .mp4 file name.
            video.setName(newName);
            video.setPath(newPath);
            getVideoDao().insert(video);

            if (callback != null) callback.onRenameSuccess();
        }else{
            if (callback != null) callback.onRenameFailed();
        }
    }

    @Override
    public void deleteVideos(List<CropEffect> videos) {
        if(videos == null || videos.size() <= 0) return;
        for(CropEffect video : videos) deleteVideo(video);
    }

    @Override
    public void deleteVideo(CropEffect video) {
        if(video == null) return;
        // The row is removed only after the file is gone, so a failed delete leaves both in place.
        if (FileUtils.delete(new File(video.getPath()))) {
            getVideoDao().delete(video);
            Handler handler = new Handler(Looper.getMainLooper());
            // Runs updateStorageText on the main looper 150 ms later, whichever thread called
            // this.
            handler.postDelayed(() -> getView().updateStorageText(), 150);
        } else {
            ToastUtils.showLong(R.string.error_delete_fail);
        }
    }

    interface RenameCallback{
        void onNameExists();
        void onNameEmpty();
        void onRenameFailed();
        void onRenameSuccess();
        void onInvalidName();
    }
}

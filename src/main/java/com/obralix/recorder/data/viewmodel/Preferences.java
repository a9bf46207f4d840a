package com.obralix.recorder.data.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.obralix.recorder.data.local.db.MyDatabase;
import com.obralix.recorder.model2.CropEffect;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * The recorded videos (video_table) for the screens and the recorder service.
 */
public class Preferences extends AndroidViewModel {
    private final MyDatabase database;

    public Preferences(@NonNull Application application) {
        super(application);
        database = MyDatabase.getInstance(application);
    }

    public LiveData<List<CropEffect>> getVideoList() {
        return database.videoDao().observeVideos();
    }

    public void addVideo(CropEffect video) {
        database.videoDao().insert(video);
    }

    /**
     * Emits the stored video with this path, or nothing when there is none.
     */
    public Observable<CropEffect> findByPath(String path) {
        return database.videoDao().getByPathRx(path).toObservable().subscribeOn(Schedulers.io());
    }
}

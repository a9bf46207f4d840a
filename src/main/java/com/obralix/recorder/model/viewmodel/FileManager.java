package com.obralix.recorder.model.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.obralix.recorder.data.local.db.MyDatabase;
import com.obralix.recorder.model2.MediaItem;

import java.util.List;

/**
 * The screenshots and edited pictures (image_table) for the screens and the recorder service.
 */
public class FileManager extends AndroidViewModel {
    private final MyDatabase database;

    public FileManager(@NonNull Application application) {
        super(application);
        database = MyDatabase.getInstance(application);
    }

    public LiveData<List<MediaItem>> getImages() {
        return database.imageDao().getAllImagesLive();
    }

    public void addImage(MediaItem image) {
        database.imageDao().insert(image);
    }

    /**
     * Stores the picture again; a row with the same id is replaced.
     */
    public void update(MediaItem image) {
        database.imageDao().insert(image);
    }
}

package com.obralix.recorder.data.local.db;

import androidx.lifecycle.LiveData;

import io.reactivex.Maybe;

import com.obralix.recorder.model2.CropEffect;

import java.util.ArrayList;
import java.util.List;

/**
 * Every read here targets the rows of one table; the Rx and LiveData variants return the same rows
 * wrapped differently.
 */
public interface VideoDao {
  // get all
  Maybe<List<CropEffect>> getAllVideos();

  LiveData<List<CropEffect>> observeVideos();

  // get
  CropEffect getByPath(String path);

  /**
   * Same lookup as getByPath, but the result comes back wrapped in Maybe rather than returned
   * directly.
   */
  Maybe<CropEffect> getByPathRx(String path);

  // insert
  public long insert(CropEffect task);

  public void insertAll(ArrayList<CropEffect> list);

  // delete
  public void delete(CropEffect task);

  public void deleteByPath(String path);
}

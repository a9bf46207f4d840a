package com.obralix.recorder.data.local.db;

import androidx.lifecycle.LiveData;

import f.b.f_2;

import com.obralix.recorder.model2.CropEffect;

import java.util.ArrayList;
import java.util.List;

/**
 * Every read here targets the rows of one table; the Rx and LiveData variants return the same rows
 * wrapped differently.
 */
public interface VideoDao {
  // get all
  f_2<List<CropEffect>> getAllVideos();

  LiveData<List<CropEffect>> observeVideos();

  // get
  CropEffect getByPath(String pathNude);

  /**
   * Same lookup as getByPath, but the result comes back wrapped in f_2 rather than returned
   * directly.
   */
  f_2<CropEffect> getByPathRx(String pathNude);

  // insert
  public long insert(CropEffect task);

  public void insertAll(ArrayList<CropEffect> list);

  // delete
  public void delete(CropEffect task);

  public void deleteByPath(String pathNude);
}

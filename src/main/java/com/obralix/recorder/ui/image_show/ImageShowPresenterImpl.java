/*
 * Loads, deletes, shares and opens images for the viewer, working on the ImagePagerAdapter the
 * activity hands over. Loads read the image database on an IO thread and fill the adapter on the
 * main thread. They then move the pager and hide the progress bar after a short delay. deleteImage
 * removes the row and the file, drops the page, and either closes the screen or reselects a page.
 */
package com.obralix.recorder.ui.image_show;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.blankj.utilcode.util.FileUtils;
import com.obralix.recorder.base.BasePresenter;
import com.obralix.recorder.data.local.db.ImageDao;
import com.obralix.recorder.data.local.db.MyDatabase;
import com.obralix.recorder.model2.MediaItem;
import com.obralix.recorder.util.ActivityLauncher;
import com.obralix.recorder.util.ShareUtils;

import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

public class ImageShowPresenterImpl<V extends ImageShowView> extends BasePresenter<V> implements ImageShowPresenter<V> {

	/**
	 * Must be set through setImageAdapter before getImageAt, the find methods, deleteImage or
	 * reloadImages run, since they read it without a null check.
	 */
	ImagePagerAdapter imageAdapter;
	/**
	 * Written by deleteImage and getCurrentPageIndex; holds the index of the image being deleted
	 * until its page is removed.
	 */
	private int currentPosition = 0;
	Handler hideProgressHandler;

	Runnable hideProgressTask = () -> {
		if (getView() != null) {
			getView().hideLoading();
		}
	};


	public ImageShowPresenterImpl(Context context) {
		super(context);
	}

	private ImageDao getImageDao() {
		return MyDatabase.getInstance(context).imageDao();
	}

	/**
	 * Clamps the pager's item to the last page: a current item of 2 with 2 pages returns 1.
	 */
	private int getCurrentPageIndex() {
		currentPosition = getView().getViewPager().getCurrentItem();
		if (currentPosition >= getView().getImageAdapter().getCount()) {
			return getView().getImageAdapter().getCount() - 1;
		} else {
			return currentPosition;
		}
	}

	/**
	 * Any pending hide is cancelled first, so the bar hides once, 400 ms after the latest load.
	 * new Handler() binds to the calling thread's looper.
	 */
	private void postHideProgress() {
		if (hideProgressHandler == null) {
			hideProgressHandler = new Handler();
		} else {
			hideProgressHandler.removeCallbacksAndMessages(null);
		}
		hideProgressHandler.postDelayed(hideProgressTask, 400);
	}

	public void openEditor(MediaItem currentImage) {
		ActivityLauncher.launchEditImage(context, currentImage.getSequence());
	}

	/**
	 * Matches by sequence, not by object identity, and returns -1 when absent.
	 */
	public int findImageIndex(MediaItem item) {
		for (int i = 0; i < imageAdapter.getImages().size(); i++) {
			if (imageAdapter.getImages().get(i).getSequence() == item.getSequence()) {
				return i;
			}
		}

		return -1;
	}

	public void shareImage(MediaItem currentImage) {
		ShareUtils.shareFileDefault(context, currentImage.getPath());
	}

	@Override
	public void attachView(V view) {
		super.attachView(view);

	}

	public void showImageByPath(String path) {
		getView().hideMessage();
		MyDatabase.getInstance(context).imageDao()
				.getImageByPath(path)
				.subscribeOn(Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(image -> new Handler(Looper.getMainLooper()).post(() -> {
					// The result is posted to the main looper again, so the adapter update runs as
					// a later message.
					getView().getImageAdapter().setImage(image);
					postHideProgress();
				}), error -> lib.util.AppLogger.error(error));
	}

	public void setImageAdapter(ImagePagerAdapter imageAdapter) {
		this.imageAdapter = imageAdapter;
	}

	/**
	 * Returns -1 for an empty or null path, an empty list, or no exact path match.
	 */
	public int findImageIndexByPath(String path) {
		if (!TextUtils.isEmpty(path) && imageAdapter.getImages().size() > 0) {
			for (int i = 0; i < imageAdapter.getImages().size(); i++) {
				if (imageAdapter.getImages().get(i).getPath().equals(path)) {
					return i;
				}
			}
		}
		return -1;
	}

	public MediaItem getImageAt(int index) {
		// An index past the end gives null instead of throwing.
		if (index >= imageAdapter.getImages().size()) return null;
		return imageAdapter.getImages().get(index);
	}

	public void deleteImage(MediaItem currentImage) {
		currentPosition = currentImage == null ? -1 : findImageIndex(currentImage);
		// With no subscribeOn, the callable runs on the calling thread. The index is looked up
		// before the row and file are deleted.
		io.reactivex.Single.fromCallable((Callable<Integer>) () -> {
			if (currentImage == null) {
				return -1;
			} else {
				getImageDao().delete(currentImage);
				FileUtils.delete(currentImage.getPath());
				return 0;
			}
		}).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(result -> {
			if (result == -1) {
				getView().showDeleteFail();
			} else {
				getView().showDeleteSuccess();
				imageAdapter.removeImage(currentPosition);
				getView().getViewPager().invalidate();
				if (imageAdapter.getImages().size() == 0) {
					getView().onAllImagesDeleted();
				} else {
					getView().getViewPager().setCurrentItem(getCurrentPageIndex());
				}
			}

		}, error -> {
			error.printStackTrace();
			getView().showDeleteFail();
		});
	}

	public void reloadImages(String currentPath) {
		getView().hideMessage();
		MyDatabase.getInstance(context).imageDao()
				.getAllImages()
				.subscribeOn(Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(images -> new Handler(Looper.getMainLooper()).post(() -> {
					imageAdapter.setImages(images);
					imageAdapter.notifyDataSetChanged();

					// A -1 index, meaning the path was not found, is clamped by ViewPager to the
					// first page.
					int index = findImageIndexByPath(currentPath);
					getView().getViewPager().setCurrentItem(index, false);

					postHideProgress();
				}));
	}
}

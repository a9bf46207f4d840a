/*
 * Loads video records through the database's video DAO and returns them to the attached view as a
 * list of CropEffect, or as a "video not found" message on error. Both load methods call
 * showVideos with a list, so the view handles list mode and single mode the same way.
 */
package com.obralix.recorder.ui.video_player;

import android.content.Context;

import com.obralix.recorder.base.BasePresenter;
import com.obralix.recorder.data.local.db.MyDatabase;
import com.obralix.recorder.model2.CropEffect;
import com.obralix.screen.recorder.R;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class VideoPlayerPresenterImpl<V extends VideoPlayerView> extends BasePresenter<V> implements
		VideoPlayerPresenter<V> {
	private final CompositeDisposable disposables;

	VideoPlayerPresenterImpl(Context context) {
		super(context);
		disposables = new CompositeDisposable();
	}

	@Override
	public void loadVideos() {
		// The query runs on the scheduler from Schedulers.io(), and results come back on the main thread.
		MyDatabase.getInstance(context).videoDao().getAllVideos()
			.subscribeOn(Schedulers.io())
			.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
			.subscribe(
				videoList -> {
					// The view can detach before the query finishes, so it is checked again when
					// the results arrive.
					if (getView() != null)
						getView().showVideos(videoList);
				},
				throwable -> {
					if (getView() != null) {
						getView().showError(context.getString(R.string.video_not_found));
					}
				});
	}


	@Override
	public void attachView(V view) {
		super.attachView(view);
	}



	@Override
	public void detachView() {
		super.detachView();
		// Any subscriptions held in the composite are disposed when the view detaches.
		disposables.clear();
	}

	@Override
    public void loadVideoByPath(String path) {
		MyDatabase.getInstance(context).videoDao().getByPathRx(path).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(
				video -> {
					// The single record is wrapped in a one-element list, because showVideos
					// always takes a list.
					List<CropEffect> cropEffects = new ArrayList<>();
					cropEffects.add(video);
					if (getView() != null)
						getView().showVideos(cropEffects);
				},throwable -> {
					if (getView() != null) {
						getView().showError(context.getString(R.string.video_not_found));
					}
				});


    }
}

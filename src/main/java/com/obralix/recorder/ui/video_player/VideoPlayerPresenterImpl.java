package com.obralix.recorder.ui.video_player;

import android.content.Context;

import com.obralix.recorder.base.BasePresenter;
import com.obralix.recorder.data.local.db.MyDatabase;
import com.obralix.recorder.model2.CropEffect;
import com.obralix.screen.recorder.R;

import f.b.t.a;
import f.b.z.b;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads videos from the database and passes results to the attached view, if any.
 */
public class VideoPlayerPresenterImpl<V extends VideoPlayerView> extends BasePresenter<V> implements
		VideoPlayerPresenter<V> {
	private final a disposables;

	VideoPlayerPresenterImpl(Context context) {
		super(context);
		disposables = new a();
	}

	@Override
	public void loadVideos() {
		// The query runs on the scheduler from b.b(), and results come back on f.b.s.b.a.a().
		MyDatabase.getInstance(context).videoDao().getAll()
			.b(b.b())
			.a(f.b.s.b.a.a())
			.a(
				videoList -> {
					// The view may have detached before the result arrives.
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
		disposables.c();
	}

	@Override
    public void loadVideoByPath(String path) {
		// Unlike loadVideos, no scheduler is set for the query itself. The single result is
		// wrapped in a list so showVideos serves both modes.
		MyDatabase.getInstance(context).videoDao().getByPath(path).a(f.b.s.b.a.a()).a(
				video -> {
					List<CropEffect> cropEffects = new ArrayList<>();
					cropEffects.add(video);
					getView().showVideos(cropEffects);
				},throwable -> {
					if (getView() != null) {
						getView().showError(context.getString(R.string.video_not_found));
					}
				});


    }
}

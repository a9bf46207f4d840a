/*
 * Shows a bar of video thumbnails with two cursors so the user can pick a part of a video to keep,
 * and reports that choice to an EditListener. setPreview sets the bar's maximum to the video
 * duration and decodes ten scaled frames on a background thread; each frame is added to the bar on
 * the main thread. confirm runs applyTrim, which checks the cursor values and sends an Effect of
 * type 1 holding the start and end. close reports through onClose whether either cursor has left
 * its end. The bound fields stay null until inflateLayout has bound them.
 */
package com.obralix.recorder.ui.ui.tool.trim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.blankj.utilcode.util.ToastUtils;
import com.obralix.recorder.edit.model.Effect;
import com.obralix.recorder.edit.model.TrimEffect;
import com.obralix.recorder.ui.ui.tool.base.EditView;
import com.obralix.recorder.util.VideoUtils;
import com.obralix.screen.recorder.R;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class TrimVideoView extends EditView {

	@BindView(R.id.merge_trim_confirm)
	View btnConfirm;

	@BindView(R.id.merge_trim_tools_seek_bar)
	RangeSeekBar rangeSeekBar;

	public TrimVideoView(Context context) {
		super(context);
	}

	@Override
	public void close() {
		notifyListener();
	}

	@Override
	public void confirm() {
		applyTrim();
	}

	@Override
	public void inflateLayout() {
		View.inflate(getContext(), R.layout.layout_edit_video_trim, this);
		ButterKnife.bind(this, this);
	}

	/**
	 * The second argument tells the listener whether a range is still selected, so it can decide
	 * what to do with an unconfirmed trim.
	 */
	public void notifyListener(){
		if (listener!=null){
			listener.onClose(1, hasTrimRange());
		}
	}

	/**
	 * Uses the same units as the bar's maximum, which setPreview sets to the video duration. With
	 * max 10000, a range of 2000 to 8000 is sent, 0 to 10000 gives the "nothing selected" toast,
	 * and 5000 to 5000 gives the "wrong range" toast.
	 */
	public void applyTrim(){
		long start = rangeSeekBar.getLeftCursorValue();
		long end = rangeSeekBar.getRightCursorValue();
		if (end <= start){
			Log.e("TrimVideoView","No ranger seleted");
			ToastUtils.showShort(getContext().getString(R.string.error_ranger_trim_wrong));
		} else if (start <= 0 && end >= rangeSeekBar.getMax()){
			Log.e("TrimVideoView","No ranger seleted");
			ToastUtils.showShort(getContext().getString(R.string.error_no_ranger_trim_selected));
		} else if (listener!=null){
			TrimEffect trimEffect = new TrimEffect();
			trimEffect.setTrimStart(start);
			trimEffect.setTrimEnd(end);
			// Type 1 matches getType and the id passed to onClose, so the listener can tell this
			// effect apart from other edit tools.
			Effect effect = new Effect(1);
			effect.setLength(duration);
			effect.setTrimEffect(trimEffect);
			listener.onConfirm(1, effect);
		}
	}

	/**
	 * True as soon as either cursor has moved in from its end. For example, start 0 and end 9000
	 * with max 10000 gives true.
	 */
	public boolean hasTrimRange(){
		long start = rangeSeekBar.getLeftCursorValue();
		long end = rangeSeekBar.getRightCursorValue();
		return start > 0 || end < rangeSeekBar.getMax();
	}

	@Override
	public void setOnAction(EditListener listener) {
		this.listener = listener;
	}

	@Override
	public void setPreview(String path) {
		super.setPreview(path);
		try {
			// The try only covers the setup on this thread. Errors inside an emitter happen on the
			// background scheduler and reach that stream's empty onError instead, so the bar gets
			// one thumbnail fewer.
			rangeSeekBar.setMax(duration);

			// The video is split into ten equal steps. For a duration of 60000 the interval is
			// 6000, so frames come from 0, 6000 and so on up to 48000, and the last one comes from
			// 60000.
			final long interval = duration / 10;
			// The bar's width and height are read now, so the bar must already be laid out or the
			// tiles will have zero size.
			int imgH = rangeSeekBar.getHeight();
			final int destW = rangeSeekBar.getWidth() / 10;
			for (int i = 0; i < 10; i++) {
				// The loop index is copied into its own local because the lambda needs a value
				// that will not change.
				int currentPos = i;

				Observable
						.create((ObservableOnSubscribe<Bitmap>) emitter -> {
							// the last thumbnail is taken at the very end of the video
							final long frameTime;
							if (currentPos == 9)
								frameTime = duration;
							else
								frameTime = currentPos * interval;
							// frameTime is multiplied by 1000 before it is passed to
							// VideoUtils.getFrameAtTime.
							Bitmap srcBitmap = VideoUtils
									.getFrameAtTime( frameTime * 1000, path);

							Bitmap bitmap = Bitmap.createBitmap(destW,
									imgH, srcBitmap.getConfig());
							Canvas canvas = new Canvas(bitmap);
							float scale = (float) destW / srcBitmap.getWidth();
							float scaleY = (float) imgH
									/ srcBitmap.getHeight();
							// The larger of the two scales is used, so the frame fills the whole
							// tile and any overflow is cropped. For a 1280x720 frame and a 50x80
							// tile, the scales are 0.039 and 0.111, so 0.111 is used and the frame
							// is drawn at 142x80.
							if (!(scale > scaleY))
								scale = scaleY;
							int desW = (int) (srcBitmap.getWidth() * scale);
							int desH = (int) (srcBitmap.getHeight() * scale);

							Rect src = new Rect(0, 0,
									srcBitmap.getWidth(),
									srcBitmap.getHeight());
							// The scaled frame is centred in the tile, so its offsets can be
							// negative. In the 142x80 example, desLeft is (50-142)/2 = -46, which
							// cuts 46 pixels from each side.
							int desLeft = (destW - desW) / 2;
							int desTop = (imgH - desH) / 2;
							Rect des = new Rect(desLeft,
									desTop, desLeft + desW, desTop + desH);

							canvas.drawBitmap(srcBitmap, src, des,
									null);

							// The full-size frame is recycled once it has been drawn, because only
							// the small tile is kept.
							srcBitmap.recycle();

							// Work runs on the single scheduler, one frame after another, so the bar
							// gets them in time order on the main thread.
							emitter.onNext(bitmap);
						})
						.subscribeOn(Schedulers.single())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Observer<Bitmap>() {
							@Override
							public void onSubscribe(Disposable d) {

							}

							@Override
							public void onNext(Bitmap value) {
								rangeSeekBar
										.addBitmap(value);
							}

							@Override
							public void onError(Throwable e) {

							}

							@Override
							public void onComplete() {

							}
						});
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The listener is added alongside any that are already registered, not put in their place.
	 */
	public void setCursorListener(RangeSeekBar.OnCursorChangeListener listener){
		rangeSeekBar.addRangeListener(listener);
	}

	@Override
	public void resetRange() {
		rangeSeekBar.reset();
	}

	@Override
	public int getType() {
		return 1;
	}
}

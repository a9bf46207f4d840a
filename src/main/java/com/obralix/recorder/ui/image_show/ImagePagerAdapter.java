/*
 * Supplies ViewPager pages, one image per page from a list of MediaItem. instantiateItem inflates
 * a page holding a TouchImageView and looks up the image size on an IO thread. Glide then loads
 * the bitmap on the main thread, reduced when large, and confirmed single taps go to
 * OnImageTapListener. removeImage and setImage edit the list and notify the pager, while setImages
 * only swaps it.
 */
package com.obralix.recorder.ui.image_show;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.blankj.utilcode.util.ImageUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.obralix.recorder.model2.MediaItem;
import com.obralix.recorder.ui.base.view.TouchImageView;
import com.obralix.screen.recorder.R;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ImagePagerAdapter extends PagerAdapter {

    /**
     * Most recently inflated page. It need not be the page on screen, since the pager also builds
     * neighbouring pages.
     */
    View currentView = null;
    private Context context;
    private List<MediaItem> images;
    private LayoutInflater inflater;
    OnImageTapListener listener;

    /**
     * The list is kept by reference, so edits made here also change the caller's list until
     * setImages replaces it.
     */
    public ImagePagerAdapter(Context context, ArrayList<MediaItem> images, OnImageTapListener listener) {
        this.images = images;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * position must be a valid index into images.
     */
    public void removeImage(int position) {
        images.remove(position);
        notifyDataSetChanged();
    }

    public List<MediaItem> getImages() {
        return images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        try {
            currentView = inflater.inflate(R.layout.item_image_show, container, false);
            final TouchImageView imageView = currentView.findViewById(R.id.ivImage);
            MediaItem item = images.get(position);

            // The size lookup runs on an IO thread, and the Glide request is built once the result
            // reaches the main thread.
            Observable.fromCallable((Callable<int[]>) () -> {
                return ImageUtils.getSize(item.getPath());
            })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((int[] sizes) -> {
                        int width = sizes[0];
                        int height = sizes[1];
                        // Scale large images down before loading them
                        if (width > 1500 || height > 1500) {
                            float widthScale = 800f / width;
                            float heightScale = 1500f / height;
                            // The smaller ratio wins. A 3000 by 2000 image gives 800/3000 ≈ 0.267
                            // and 1500/2000 = 0.75, so it loads at 800 by 533. Images no larger
                            // than 1500 on both sides keep their size.
                            float scale = Math.min(widthScale, heightScale);
                            width = Math.round(width * scale);
                            height = Math.round(height * scale);
                        }
                        RequestBuilder<Bitmap> request = Glide.with(context)
                                .asBitmap()
                                .apply(new RequestOptions().override(width, height));
                        request.load(item.getPath());
                        request.into(imageView);
                    }, (Throwable throwable) -> {
                        throwable.printStackTrace();
                    });
            // Only a confirmed single tap, one not followed by a second, is forwarded with the
            // page's image; double taps return false here.
            imageView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                    if (listener != null) {
                        listener.onImageTap(imageView, item);
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent motionEvent) {
                    return false;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent motionEvent) {
                    return false;
                }
            });
            container.addView(currentView, 0);
        } catch (Exception e) {
            Log.e("Exception", "" + e.getCause());
            e.printStackTrace();
        } finally {
            // Errors are logged and the method still returns currentView. If inflation itself
            // threw, that is the view from the previous call, or null on the first call.
            return currentView;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    /**
     * Swaps the list without notifying; reloadImages calls notifyDataSetChanged right after.
     */
    public void setImages(List<MediaItem> images) {
        this.images = images;
    }

    @Override
    public int getItemPosition(Object object) {
        if (images.contains(object)) {
            return images.indexOf(object);
        } else {
            return POSITION_NONE;
        }
    }

    /**
     * Replaces the contents with this one image, creating the list when it is null, so the pager
     * shows a single page.
     */
    public void setImage(MediaItem image) {
        if (images == null) {
            images = new ArrayList<>();
        }
        images.clear();
        images.add(image);
        notifyDataSetChanged();
    }


    public interface OnImageTapListener {
        void onImageTap(TouchImageView view, MediaItem image);
    }
}

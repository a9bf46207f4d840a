/*
 * Screen-side operations the image viewer presenter calls: pager and adapter access and delete
 * outcomes.
 */
package com.obralix.recorder.ui.image_show;

import androidx.viewpager.widget.ViewPager;

import com.obralix.recorder.base.BaseView;

public interface ImageShowView extends BaseView {

	ViewPager getViewPager();

	ImagePagerAdapter getImageAdapter();

	void showDeleteFail();

	void onAllImagesDeleted();

	void showDeleteSuccess();
}

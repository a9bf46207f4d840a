/*
 * Connects the image viewer's fields to views in its layout by id and routes clicks on the share,
 * delete and edit buttons to the activity's onClick. ButterKnife.bind(this) in onCreate reaches it
 * through its class name. unbind clears every field and listener, which is why the three button
 * views are also kept here.
 */
package com.obralix.recorder.ui.image_show;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obralix.screen.recorder.R;

public class ImageShowActivity_ViewBinding implements Unbinder {
	private ImageShowActivity target;

	/**
	 * Kept only so unbind can remove the click listener set on each button.
	 */
	private View shareView;
	private View deleteView;

	private View editView;


	public ImageShowActivity_ViewBinding(ImageShowActivity target, View source) {
		this.target = target;

		// These lookups throw when the id is absent or the view has another type, naming the field
		// in the message.
		target.mViewPager = Utils.findRequiredViewAsType(source, R.id.pager_imageshow, "field 'mViewPager'",
				ViewPager.class);
		target.mToolbar = Utils.findRequiredViewAsType(source, R.id.tb_imageshow, "field 'mToolbar'",
				Toolbar.class);
		target.mActionView = Utils.findRequiredViewAsType(source, R.id.ll_action, "field 'mActionView'",
				ViewGroup.class);

		View view;
		view = Utils.findRequiredView(source, R.id.btnActionShare, "field 'mBtnShare' and method 'onClick'");
		target.mBtnShare = Utils.castView(view, R.id.btnActionShare, "field 'mBtnShare'", ViewGroup.class);
		shareView = view;
		// DebouncingOnClickListener drops a click that arrives before an earlier one has been
		// handled, so a quick double press does not run onClick twice.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onClick(p0);
			}
		});

		view = Utils.findRequiredView(source, R.id.btnActionDelete, "field 'mBtnDelete' and method 'onClick'");
		target.mBtnDelete = Utils.castView(view, R.id.btnActionDelete, "field 'mBtnDelete'", ViewGroup.class);
		deleteView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onClick(p0);
			}
		});

		view = Utils.findRequiredView(source, R.id.btnActionEdit, "field 'mBtnActionEdit' and method 'onClick'");
		target.mBtnActionEdit = Utils.castView(view, R.id.btnActionEdit, "field 'mBtnActionEdit'", ViewGroup.class);
		editView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onClick(p0);
			}
		});
		target.frBottomBanner = Utils.findRequiredViewAsType(source, R.id.fr_bottom_banner, "field 'frBottomBanner'",
				ViewGroup.class);
		// The progress bar field is a plain View, so no cast is needed.
		target.mProgressBar = Utils.findRequiredView(source, R.id.pb_progress, "field 'mProgressBar'");
	}

	@Override
	public void unbind() {
		ImageShowActivity target = this.target;
		// A second unbind finds the target already cleared and throws.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mViewPager = null;
		target.mToolbar = null;
		target.mActionView = null;
		target.mBtnShare = null;
		target.mBtnDelete = null;
		target.mBtnActionEdit = null;
		target.frBottomBanner = null;
		target.mProgressBar = null;

		shareView.setOnClickListener(null);
		shareView = null;
		deleteView.setOnClickListener(null);
		deleteView = null;
		editView.setOnClickListener(null);
		editView = null;
	}
}

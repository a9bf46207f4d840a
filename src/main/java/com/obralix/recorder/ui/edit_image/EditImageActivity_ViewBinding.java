/*
 * Butter Knife style view binding for EditImageActivity. The constructor looks up each required
 * view in source and stores it in the activity's fields. For seven of those views it also installs
 * a debouncing click listener that forwards to the activity's single onClick method. It keeps its
 * own references to those seven clickable views so that unbind can detach their listeners. unbind
 * may run once: it nulls every activity field, clears the listeners, and throws if called a second
 * time.
 */
package com.obralix.recorder.ui.edit_image;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obralix.photoeditor.PhotoEditorView;
import com.obralix.screen.recorder.R;

public class EditImageActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind; a null value marks the binding as already released.
     */
    private EditImageActivity target;
    /**
     * These seven references are held separately because unbind nulls the activity's fields first
     * and still needs the views to remove their listeners.
     */
    private View imgResetView;
    private View imgDoneView;
    private View imgBackView;
    private View mosaicsHolderView;
    private View cropHolderView;
    private View textHolderView;
    private View brushHolderView;

    /**
     * findRequiredView and findRequiredViewAsType fail when an id is absent from source, and the
     * quoted text names the field involved.
     */
    public EditImageActivity_ViewBinding(final EditImageActivity target, View source) {
        this.target = target;

        View view;
        // The AsType variant also casts, so a layout view of another class under this id fails
        // here.
        target.mPhotoEditorView = Utils.findRequiredViewAsType(source, R.id.photoEditorView, "field 'mPhotoEditorView'", PhotoEditorView.class);
        target.mParentPhotoView = Utils.findRequiredView(source, R.id.frParentPhotoView, "field 'mParentPhotoView'");
        // The view variable is reused for each clickable item: it is stored in the activity field,
        // kept here for unbind, and then given its listener.
        view = Utils.findRequiredView(source, R.id.imgReset, "field 'mImgReset' and method 'onClick'");
        target.mImgReset = view;
        imgResetView = view;
        // DebouncingOnClickListener ignores repeat clicks that come in quick succession, so a fast
        // double tap reaches onClick only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // All seven buttons share one handler, and the activity tells them apart by the
                // view it is passed.
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.imgDone, "field 'mImgDone' and method 'onClick'");
        target.mImgDone = view;
        imgDoneView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.imgBack, "field 'mImgBack' and method 'onClick'");
        target.mImgBack = view;
        imgBackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.llMosaics, "field 'mHolderMosaics' and method 'onClick'");
        target.mHolderMosaics = view;
        mosaicsHolderView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.llCrop, "field 'mHolderCrop' and method 'onClick'");
        target.mHolderCrop = view;
        cropHolderView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.llText, "field 'mHolderText' and method 'onClick'");
        target.mHolderText = view;
        textHolderView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.llBrush, "field 'mHolderBrush' and method 'onClick'");
        target.mHolderBrush = view;
        brushHolderView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        // The remaining icons and labels are bound without click handlers.
        target.mImgMosaics = Utils.findRequiredViewAsType(source, R.id.imgMosaics, "field 'mImgMosaics'", ImageView.class);
        target.mImgCrop = Utils.findRequiredViewAsType(source, R.id.imgCrop, "field 'mImgCrop'", ImageView.class);
        target.mImgText = Utils.findRequiredViewAsType(source, R.id.imgText, "field 'mImgText'", ImageView.class);
        target.mImgBrush = Utils.findRequiredViewAsType(source, R.id.imgBrush, "field 'mImgBrush'", ImageView.class);
        target.mTvMosaics = Utils.findRequiredViewAsType(source, R.id.tvMosaics, "field 'mTvMosaics'", TextView.class);
        target.mTvCrop = Utils.findRequiredViewAsType(source, R.id.tvCrop, "field 'mTvCrop'", TextView.class);
        target.mTvText = Utils.findRequiredViewAsType(source, R.id.tvText, "field 'mTvText'", TextView.class);
        target.mTvBrush = Utils.findRequiredViewAsType(source, R.id.tvBrush, "field 'mTvBrush'", TextView.class);
        target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'mTvTitle'", TextView.class);
        // Bound as a ViewGroup, so any container class in the layout fits.
        target.frBottomBanner = Utils.findRequiredViewAsType(source, R.id.fr_bottom_banner, "field 'frBottomBanner'", ViewGroup.class);
    }

    @Override
    public void unbind() {
        // The target is read into a local and the field is nulled first, so a second unbind sees
        // null and throws.
        EditImageActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Every field set in the constructor is reset, so the activity no longer holds these
        // views.
        target.mPhotoEditorView = null;
        target.mParentPhotoView = null;
        target.mImgReset = null;
        target.mImgDone = null;
        target.mImgBack = null;
        target.mHolderMosaics = null;
        target.mHolderCrop = null;
        target.mHolderText = null;
        target.mHolderBrush = null;
        target.mImgMosaics = null;
        target.mImgCrop = null;
        target.mImgText = null;
        target.mImgBrush = null;
        target.mTvMosaics = null;
        target.mTvCrop = null;
        target.mTvText = null;
        target.mTvBrush = null;
        target.mTvTitle = null;
        target.frBottomBanner = null;

        // Listeners are removed from the views themselves because each anonymous listener keeps a
        // reference to the activity.
        imgResetView.setOnClickListener(null);
        imgResetView = null;
        imgDoneView.setOnClickListener(null);
        imgDoneView = null;
        imgBackView.setOnClickListener(null);
        imgBackView = null;
        mosaicsHolderView.setOnClickListener(null);
        mosaicsHolderView = null;
        cropHolderView.setOnClickListener(null);
        cropHolderView = null;
        textHolderView.setOnClickListener(null);
        textHolderView = null;
        brushHolderView.setOnClickListener(null);
        brushHolderView = null;
    }
}

/*
 * Connects ShareFragment's view fields and click handlers to the inflated layout, and undoes that
 * on unbind. The constructor looks up each required id in source, assigns it to the fragment, and
 * wires holder_video to onVideoClick and iv_back to close. unbind clears the same fields and
 * listeners and drops the fragment reference, so it can succeed only once.
 */
package com.obralix.recorder.ui.share;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obralix.screen.recorder.R;

public class ShareFragment_ViewBinding implements Unbinder {
    /**
     * Set in the constructor and nulled by unbind; null means the bindings are already cleared.
     */
    private ShareFragment target;

    /**
     * Kept so unbind can detach the click listeners; iv_back has no fragment field, so backView is
     * its only reference here.
     */
    private View holderVideoView;
    private View backView;

    public ShareFragment_ViewBinding(final ShareFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is absent or the view is not of the given class;
        // the quoted text names the field in that error.
        target.mIvVideoThumb = Utils.findRequiredViewAsType(source, R.id.img_video_thumb, "field 'mIvVideoThumb'", ImageView.class);
        target.tvVideoDuration = Utils.findRequiredViewAsType(source, R.id.tv_video_duration, "field 'tvVideoDuration'", TextView.class);
        target.mTvVideoName = Utils.findRequiredViewAsType(source, R.id.tv_video_name, "field 'mTvVideoName'", TextView.class);
        target.mTvVideoMeta = Utils.findRequiredViewAsType(source, R.id.tv_video_meta, "field 'mTvVideoMeta'", TextView.class);
        target.imgOption = Utils.findRequiredView(source, R.id.imgOption, "field 'imgOption'");
        holderVideoView = Utils.findRequiredView(source, R.id.holder_video, "field 'holderVideo' and method 'onVideoClick'");
        target.holderVideo = holderVideoView;
        target.mHolderShare = Utils.findRequiredViewAsType(source, R.id.holder_share, "field 'mHolderShare'", LinearLayout.class);

        // DebouncingOnClickListener ignores repeat clicks arriving before it re-enables, so a fast
        // double tap calls the handler once.
        holderVideoView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onVideoClick();
            }
        });
        backView = Utils.findRequiredView(source, R.id.iv_back, "method 'close'");
        backView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.close();
            }
        });
    }

    @Override
    public void unbind() {
        ShareFragment target = this.target;
        // A second unbind throws rather than clearing twice.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;

        target.mIvVideoThumb = null;
        target.tvVideoDuration = null;
        target.mTvVideoName = null;
        target.mTvVideoMeta = null;
        target.imgOption = null;

        target.holderVideo = null;
        target.mHolderShare = null;

        holderVideoView.setOnClickListener(null);

        holderVideoView = null;
        backView.setOnClickListener(null);

        backView = null;
    }
}

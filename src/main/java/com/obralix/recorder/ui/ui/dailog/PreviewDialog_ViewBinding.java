/*
 * Connects PreviewDialog to its inflated layout by hand, in the way ButterKnife expects when
 * ButterKnife.bind(dialog, view) is called. The constructor looks up each required view, stores
 * four of them in the dialog's fields and attaches click handlers that call the dialog's
 * hidePreview, shareFile, detailFile and deleteFile methods. unbind undoes this by clearing the
 * dialog fields and detaching every handler, and may run only once.
 */
package com.obralix.recorder.ui.ui.dailog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obralix.screen.recorder.R;

public class PreviewDialog_ViewBinding implements Unbinder {
    private PreviewDialog target;

    /**
     * These references are kept only so that unbind can detach the click listeners it attached.
     */
    private View closeButton;
    private View shareButton;
    private View detailButton;
    private View detailOneButton;
    private View deleteButton;

    public PreviewDialog_ViewBinding(PreviewDialog target, View source) {
        this.target = target;

        // The description string goes into the error ButterKnife raises when the id is missing
        // from the layout or the view has the wrong type.
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.mPreviewImage = Utils.findRequiredViewAsType(source, R.id.iv_preview_view, "field 'mPreviewImage'", ImageView.class);
        target.btnPlay = Utils.findRequiredView(source, R.id.btn_play, "field 'btnPlay'");
        target.view = Utils.findRequiredView(source, R.id.root, "field 'view'");
        closeButton = Utils.findRequiredView(source, R.id.close, "method 'hidePreview'");
        // DebouncingOnClickListener ignores further clicks until the main thread has finished with
        // the current one, so a double tap does not run hidePreview twice.
        closeButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.hidePreview();
            }
        });
        shareButton = Utils.findRequiredView(source, R.id.btn_share, "method 'shareFile'");
        shareButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.shareFile();
            }
        });
        // Both btn_detail and btn_detail_one route to the same detailFile handler.
        detailButton = Utils.findRequiredView(source, R.id.btn_detail, "method 'detailFile'");
        detailButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.detailFile();
            }
        });
        detailOneButton = Utils.findRequiredView(source, R.id.btn_detail_one, "method 'detailFile'");
        detailOneButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.detailFile();
            }
        });
        deleteButton = Utils.findRequiredView(source, R.id.btn_delete, "method 'deleteFile'");
        deleteButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.deleteFile();
            }
        });
    }

    @Override
    public void unbind() {
        PreviewDialog target = this.target;
        // Clearing target first makes a repeated call fail here rather than dereference null
        // views; PreviewDialog.onStop catches this exception.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvTitle = null;
        target.mPreviewImage = null;
        target.btnPlay = null;
        target.view = null;

        closeButton.setOnClickListener(null);
        closeButton = null;

        shareButton.setOnClickListener(null);
        shareButton = null;

        detailButton.setOnClickListener(null);
        detailButton = null;

        detailOneButton.setOnClickListener(null);
        detailOneButton = null;

        deleteButton.setOnClickListener(null);
        deleteButton = null;
    }
}

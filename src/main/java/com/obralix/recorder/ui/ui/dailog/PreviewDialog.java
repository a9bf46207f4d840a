/*
 * Shows a just-finished screen recording or screenshot in a dialog, with buttons to delete it,
 * share it, open it in a viewer or player, or close the preview. The caller calls show() first,
 * which runs onCreate to inflate and bind the views, then calls showFile or showFilePath. Those
 * store the file and, only if the dialog is already showing, pick the video or capture layout from
 * the action string. The isImage flag set at that point decides the delete prompt, the database
 * table and the viewer each button uses. The overridden dismiss and cancel run locally held
 * listener lists before the platform behaviour, and onStop clears those lists and releases the
 * view bindings.
 */
package com.obralix.recorder.ui.ui.dailog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.obralix.recorder.app.AppManager;
import com.obralix.recorder.model2.CropEffect;
import com.obralix.recorder.data.local.db.MyDatabase;
import com.obralix.recorder.util.ActivityLauncher;
import com.obralix.recorder.util.DialogUtils;
import com.obralix.recorder.util.ShareUtils;
import com.obralix.screen.recorder.R;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PreviewDialog extends Dialog {
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.iv_preview_view)
    ImageView mPreviewImage;
    @BindView(R.id.btn_play)
    View btnPlay;
    @BindView(R.id.root)
    View view;

    /**
     * Set only by the two setFile overloads; the delete, detail and share handlers and both Glide
     * loads read it.
     */
    private File mediaFile;
    /**
     * Becomes true only when showFile or showFilePath handles the CAPTURE action, and
     * showVideoPreview sets it back to false, so it reflects the most recent preview shown.
     */
    private boolean isImage;

    private Unbinder unbinder;
    /**
     * Each list is run by the matching override below before the superclass call, and both are
     * emptied in onStop.
     */
    private List<DialogInterface.OnDismissListener> dismissListeners = new ArrayList<>();
    private List<DialogInterface.OnCancelListener> cancelListeners = new ArrayList<>();

    public PreviewDialog(Context context) {
        super(context);
    }

    @Override
    public void cancel() {
        // Dialog.cancel itself calls dismiss, so one cancel runs the cancel listeners here and
        // then, through the overridden dismiss, the dismiss listeners as well.
        for (DialogInterface.OnCancelListener onCancelListener : cancelListeners) {
            onCancelListener.onCancel(this);
        }
        super.cancel();
    }

    @OnClick(R.id.btn_delete)
    public void deleteFile() {
        // The prompt text depends on isImage. After confirmation the database row is removed
        // first, then the file is deleted; the success toast appears only if the file existed, and
        // the preview closes in every case.
        DialogUtils.showDeleteDialog(getContext(), isImage ? getContext().getResources().getString(R.string.do_you_want_delete_this_image) : getContext().getResources().getString(R.string.do_you_want_delete_this_video), (dialog, which) -> {
            removeFromDatabase(isImage, mediaFile.getAbsolutePath());
            if (mediaFile != null && mediaFile.exists()) {
                mediaFile.delete();
                ToastUtils.showShort(isImage ? getContext().getString(R.string.delete_image_success) : getContext().getString(R.string.delete_video_success));
            }
            hidePreview();
        });
    }

    @OnClick({R.id.btn_detail, R.id.btn_detail_one})
    public void detailFile() {
        if (isImage) {
            ActivityLauncher.launchImageShow(getContext(), mediaFile.getAbsolutePath(), true);
            hidePreview();
            return;
        }

        // For a video, the stored entry matching the absolute path is looked up, and its own path
        // is opened in the player on the main thread. An error, or completion with no item, leaves
        // the dialog open.
        AppManager.getInstance().getPreferences().findByPath(mediaFile.getAbsolutePath()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<CropEffect>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(CropEffect model) {
                ActivityLauncher.launchVideoPlayer(getContext(), model.getPath());
                hidePreview();
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    @Override
    public void dismiss() {
        for (DialogInterface.OnDismissListener onDismissListener : dismissListeners) {
            onDismissListener.onDismiss(this);
        }
        super.dismiss();
    }

    @OnClick(R.id.close)
    public void hidePreview() {
        this.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_show_preview_capture, null);
        setContentView(view);
        // The window is full width with height fitted to the content, and this is set after
        // setContentView so it applies to the inflated layout.
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // ButterKnife pairs this call with PreviewDialog_ViewBinding, which fills the @BindView
        // fields and wires the @OnClick methods; the show methods rely on those fields.
        unbinder = ButterKnife.bind(this, view);

        addCancelListener(dialog -> {
            Log.e("PreviewDialog", "onCancel");
        });

        addDismissListener(dialog -> {
            Log.e("PreviewDialog", "onDismiss");
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // A second unbind throws IllegalStateException ("Bindings already cleared"), and this
        // catch absorbs it when the dialog stops again.
        try {
            cancelListeners.clear();
            dismissListeners.clear();
            unbinder.unbind();
        } catch (Exception e) {
        }
    }

    @OnClick(R.id.btn_share)
    public void shareFile() {
        ShareUtils.shareFile(getContext(), mediaFile.getPath(), true);
        hidePreview();

    }

    private void setFile(File file, String action) {
        this.mediaFile = file;
    }

    public void addDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListeners.add(listener);
    }

    private void addCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListeners.add(listener);
    }

    private void setFile(String filePath, String action) {
        mediaFile = new File(filePath);
    }

    public void showVideoPreview() {
        isImage = false;

        tvTitle.setText(getContext().getText(R.string.title_record_completed));
        // Glide loads the video file as a drawable, which gives a still frame for the thumbnail.
        RequestBuilder<Drawable> requestBuilder = Glide.with(getContext()).asDrawable();
        requestBuilder.load(mediaFile);
        requestBuilder.into(mPreviewImage);
        btnPlay.setVisibility(View.VISIBLE);
    }

    private void removeFromDatabase(boolean isImage, String path) {
        if (isImage) {
            MyDatabase.getInstance(getContext())
                    .imageDao()
                    .deleteByPath(path);
        } else {
            MyDatabase.getInstance(getContext())
                    .videoDao()
                    .deleteByPath(path);
        }
    }

    public void showCapturePreview() {
        tvTitle.setText(getContext().getText(R.string.title_capture_completed));
        RequestBuilder<Bitmap> requestBuilder = Glide.with(getContext()).asBitmap();
        requestBuilder.load(mediaFile);
        requestBuilder.into(mPreviewImage);
        btnPlay.setVisibility(View.GONE);
    }

    /**
     * When the dialog is not yet showing, only the file is stored and nothing is displayed. A
     * missing file gives a failure toast and closes the dialog. An action matching neither case
     * leaves the views unchanged, but the root click handler is still installed.
     */
    public void showFile(File file, String action) {
        setFile(file, action);

        if (!isShowing()) {
            return;
        }

        if (!file.exists()) {
            //error
            Toast.makeText(getContext(), R.string.action_media_fail, Toast.LENGTH_SHORT).show();
            hidePreview();
            return;
        } else {
            switch (action) {
                case "com.obralix.screen.recorder.RECORD":
                    showVideoPreview();
                    break;
                case "com.obralix.screen.recorder.CAPTURE":
                    isImage = true;
                    showCapturePreview();
                    break;
            }
        }

        // A tap on the root layout that no child button handles closes the preview.
        view.setOnClickListener(view -> hidePreview());
    }

    /**
     * Same flow as showFile, except the File is built from the given path string.
     */
    public void showFilePath(String filePath, String action) {
        setFile(filePath, action);

        if (!isShowing()) {
            return;
        }

        if (!mediaFile.exists()) {
            //error
            Toast.makeText(getContext(), R.string.action_media_fail, Toast.LENGTH_SHORT).show();
            hidePreview();
            return;
        } else {
            switch (action) {
                case "com.obralix.screen.recorder.RECORD":
                    showVideoPreview();
                    break;
                case "com.obralix.screen.recorder.CAPTURE":
                    isImage = true;
                    showCapturePreview();
                    break;
            }
        }

        view.setOnClickListener(view -> hidePreview());
    }
}

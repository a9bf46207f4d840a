/*
 * Full-screen image editor. handleIntent passes the image id from the intent to the presenter,
 * which calls back showImage; the bitmap is then shown on the main thread, sized to the parent
 * view. Toolbar clicks switch the PhotoEditor between text, brush, mosaic and crop, and setTool
 * highlights the chosen one, while brush size and color arrive from PropertiesDialog. Unsaved
 * edits are judged from the static PhotoEditor.toolStates list plus the view's text layouts, so
 * that list is cleared on save, on confirmed exit and in onDestroy. Saving needs write storage
 * permission and ends in onImageSaved.
 */
package com.obralix.recorder.ui.edit_image;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.blankj.utilcode.util.SnackbarUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.obralix.photoeditor.Defaults;
import com.obralix.photoeditor.ItemType;
import com.obralix.photoeditor.PhotoEditor;
import com.obralix.photoeditor.PhotoEditorView;
import com.obralix.photoeditor.TextGestureListener;
import com.obralix.photoeditor.TextLayer;
import com.obralix.photoeditor.bitmap.BitmapUtils;
import com.obralix.recorder.base.BaseActivity;
import com.obralix.recorder.base.BasePresenter;
import com.obralix.recorder.common.IntentKeys;
import com.obralix.recorder.model2.MediaItem;
import com.obralix.recorder.util.ActivityLauncher;
import com.obralix.screen.recorder.R;

public class EditImageActivity extends BaseActivity<EditImagePresenterImpl> implements View.OnClickListener, PropertiesDialog.OnPropertiesChangedListener, EditImageView {
    @BindView(R.id.frParentPhotoView)
    View mParentPhotoView;
    @BindView(R.id.photoEditorView)
    PhotoEditorView mPhotoEditorView;

    @BindView(R.id.imgMosaics)
    ImageView mImgMosaics;
    @BindView(R.id.imgBrush)
    ImageView mImgBrush;
    @BindView(R.id.imgCrop)
    ImageView mImgCrop;
    @BindView(R.id.imgText)
    ImageView mImgText;
    @BindView(R.id.tvMosaics)
    TextView mTvMosaics;
    @BindView(R.id.tvBrush)
    TextView mTvBrush;
    @BindView(R.id.tvCrop)
    TextView mTvCrop;
    @BindView(R.id.tvText)
    TextView mTvText;

    @BindView(R.id.llText)
    View mHolderText;
    @BindView(R.id.llBrush)
    View mHolderBrush;
    @BindView(R.id.llCrop)
    View mHolderCrop;
    @BindView(R.id.llMosaics)
    View mHolderMosaics;
    @BindView(R.id.imgDone)
    View mImgDone;
    @BindView(R.id.imgReset)
    View mImgReset;
    @BindView(R.id.imgBack)
    View mImgBack;
    @BindView(R.id.tvTitle)
    TextView mTvTitle;
    @BindView(R.id.fr_bottom_banner)
    ViewGroup frBottomBanner;
    /**
     * Created with the activity instance and used only by saveImage to check and request storage
     * permission.
     */
    com.tbruyelle.rxpermissions2.RxPermissions permissionHelper = new com.tbruyelle.rxpermissions2.RxPermissions(this);
    /**
     * The last brush color and size from the properties sheet. Both are reapplied whenever the
     * brush tool is picked.
     */
    private int brushColor = Color.BLACK, brushSize = Defaults.BRUSH_SIZE;
    /**
     * Created once in initEditor and then reused: the brush tool shows it and resetEditor
     * dismisses it.
     */
    private PropertiesDialog propertiesDialog;

    /**
     * Built in initEditor on top of mPhotoEditorView and null until then; getImageEditor also
     * returns it.
     */
    private PhotoEditor photoEditor;

    /**
     * Must run after setContentView, since ButterKnife.bind looks up views in the content already
     * set. The editor is built with pinch zoom enabled for text.
     */
    private void initEditor() {
        ButterKnife.bind(this);
        propertiesDialog = new PropertiesDialog();
        propertiesDialog.setListener(this);
        PhotoEditor.Builder pictureBuilder = new PhotoEditor.Builder(this, mPhotoEditorView);
        pictureBuilder.setTextPinchZoomable(true);
        photoEditor = pictureBuilder.build();


         // Tapping a text reopens AddTextDialog with that layer. An empty result removes the
         // layer; otherwise text, color and font are set on it and it is passed to editText. A
         // long press removes the text at once with no confirmation, and scale, move and rotate
         // are ignored here.
         mPhotoEditorView.setOnTextEditorListener(new TextGestureListener() {
            @Override
            public void onTextTap(TextLayer textLayer) {
                AddTextDialog
                        .newInstance(EditImageActivity.this, textLayer, false, true)
                        .setListener((fontFamily, text, color) -> {

                            if (TextUtils.isEmpty(text)) {
                                photoEditor.removeText(textLayer);
                            } else {
                                textLayer.setText(text);
                                textLayer.setColor(color);
                                textLayer.setFontFamily(fontFamily);
                                photoEditor.editText(textLayer);
                            }
                        });
            }

            @Override
            public void onTextScale(TextLayer textLayer, float scale) {

            }

            @Override
            public void onTextMove(TextLayer textLayer, float x, float y) {

            }

            @Override
            public void onTextLongPress(TextLayer textLayer) {
                photoEditor.removeText(textLayer);
            }

            @Override
            public void onTextRotate(TextLayer textLayer, float angle) {

            }
        });
    }

    /**
     * True when the shared toolStates list has any entry or the view holds at least one text
     * layout. Example: one entry in toolStates and no text gives true. No entries and zero texts
     * gives false, so back leaves at once.
     */
    private boolean hasUnsavedEdits() {
        lib.util.AppLogger.log("EDITTING TOOL SIZE : " + PhotoEditor.toolStates.size());
        lib.util.AppLogger.log("EDITTING TEXT LAYOUT SIZE : " + mPhotoEditorView.getTextLayouts().size());
        return (PhotoEditor.toolStates.size() > 0) || (mPhotoEditorView.getTextLayouts() != null && mPhotoEditorView.getTextLayouts().size() > 0);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // A missing extra reaches the presenter as -1.
        long imageId = intent.getLongExtra(IntentKeys.IMAGE_ID_INTENT, -1L);
        presenter.loadImage(imageId);
    }

    ///////////////////////////////////////////////////////////////////////////
    // B A S E   A C T I V I T Y
    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected ViewGroup getBannerContainer() {
        return frBottomBanner;
    }

    @Override
    public boolean shouldBindService() {
        return false;
    }

    @Override
    protected BasePresenter createPresenter() {
        return new EditImagePresenterImpl<>(this);
    }

    ///////////////////////////////////////////////////////////////////////////
    // PROPERTIES SELECTED
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onSizeChanged(int width) {

        // The value is kept in brushSize as well as applied, so the brush tool can reapply it the
        // next time it is picked; onColorChanged does the same with brushColor.
        brushSize = width;
        photoEditor.setBrushSize(width);
    }

    @Override
    public void onColorChanged(int color) {

        brushColor = color;
        photoEditor.setBrushColor(color);
    }

    ///////////////////////////////////////////////////////////////////////////
    // VIEW
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void showLoadError(String message) {
        // Load errors go through the base activity's showMessage, while showError uses a snackbar
        // on the root view.
        showMessage(message);
    }

    @Override
    public void hideMessage() {
    }

    public void showTitle(String title){
        mTvTitle.setText(title);
    }

    @Override
    public void onBackPressed() {
        // With no edits, back works as usual; otherwise confirmExit asks before leaving.
        if (!hasUnsavedEdits()) {
            super.onBackPressed();
        } else {
            confirmExit();
        }
    }

    @Override
    @OnClick({R.id.imgBack, R.id.imgDone, R.id.imgReset, R.id.llText, R.id.llBrush, R.id.llCrop, R.id.llMosaics})
    public void onClick(View view) {

        // Clicks are ignored whenever the base activity's isClickAllowed returns false.
        if (isClickAllowed()) {
            switch (view.getId()) {

                case R.id.llText: {
                    // Text mode is enabled and highlighted, then AddTextDialog opens for a new
                    // text. An empty text adds nothing.
                    photoEditor.setTextEnabled(true);
                    setTool(ItemType.TEXT);
                    AddTextDialog.newInstance(this, false, true)
                            .setListener((fontFamily, text, color) -> {
                                if (TextUtils.isEmpty(text)) {
                                    return;
                                }

                                photoEditor.addText(fontFamily, text, color);
                            });
                }
                break;

                case R.id.llBrush: {
                    // Drawing is enabled on every tap. The sheet is shown only when it is not
                    // already added, since an added DialogFragment can't be shown again.
                    setTool(ItemType.BRUSH_DRAWING);
                    photoEditor.enableBrushDrawing();

                    // The stored size and color are pushed to both the editor and the dialog
                    // before the dialog is shown. Without this, they would start from the
                    // editor's own values.
                    if (!propertiesDialog.isAdded()) {
                        photoEditor.setBrushSize(brushSize);
                        photoEditor.setBrushColor(brushColor);
                        propertiesDialog.setSelectedColor(brushColor);
                        propertiesDialog.show(getSupportFragmentManager(), propertiesDialog.getTag());
                    }
                }
                break;

                // Mosaic and crop only switch the editor mode and the highlight; neither opens a
                // dialog.
                case R.id.llMosaics: {
                    setTool(ItemType.MOSAIACS);
                    photoEditor.enableMosaic();
                }
                break;

                case R.id.llCrop: {
                    setTool(ItemType.CROP);
                    photoEditor.setCropEnabled(true);
                }
                break;

                case R.id.imgDone: {
                    // With nothing edited, a snackbar reports it and the save is skipped.
                    if (!hasUnsavedEdits()) {
                        SnackbarUtils.with(getWindow().getDecorView().getRootView()).setMessage(getString(R.string.nothing_changes)).show();
                        return;
                    }

                    saveImage();

                }
                break;

                case R.id.imgBack: {
                    onBackPressed();
                }
                break;

                case R.id.imgReset: {
                    // The check runs before clearEdits, so the snackbar appears only when there
                    // was nothing to clear. With two recorded edits there is no snackbar, and the
                    // edits are then cleared.
                    resetEditor();

                    if (!hasUnsavedEdits()) {
                        SnackbarUtils.with(getWindow().getDecorView().getRootView()).setMessage(getString(R.string.nothing_changes)).show();
                    }

                    photoEditor.clearEdits();
                }
                break;

            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // MISC
    ///////////////////////////////////////////////////////////////////////////


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters here. The window is set up before content is added, and views are bound
        // after it. The image is requested last, so the editor exists when the image arrives.
        setFullScreen();
        setContentView(R.layout.activity_edit_image);
        initEditor();
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        // toolStates is static, so it outlives this activity; clearing it keeps the next editor's
        // hasUnsavedEdits from counting old entries.
        PhotoEditor.toolStates.clear();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent loads the image it names into this same screen.
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public PhotoEditor getImageEditor() {
        return photoEditor;
    }

    private void setFullScreen() {
        // These window calls come before setContentView in onCreate, since Android requires a
        // window feature to be requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void resetEditor() {
        // The call on the dialog happens only when both dialog checks hold. Tool highlighting
        // is cleared regardless.
        if (propertiesDialog.isAdded() && propertiesDialog.isVisible())
            propertiesDialog.dismiss();

        setTool(null);
    }

    @SuppressLint("MissingPermission")
    private void saveImage() {
        // Saves at once when write storage permission is held. Otherwise it asks, saves only if
        // permission is granted, and does nothing on denial.
        if (permissionHelper.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            presenter.saveImage();
        } else {
            permissionHelper.request(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                    .subscribe(granted -> {
                        if (granted)
                            presenter.saveImage();
                    });
        }
    }

    public void confirmExit() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.msg_cancel_without_save));
        // Exit clears the shared toolStates before finishing; cancel closes the alert and leaves
        // the editor open.
        builder.setPositiveButton(getString(R.string.action_exit), (dialog, which) -> {
            PhotoEditor.toolStates.clear();
            finish();
        });

        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void showImage(MediaItem mediaItem, Bitmap imageBitmap) {
        // Posted to the main looper so the presenter may call this from any thread; the views are
        // touched only there.
        new Handler(Looper.getMainLooper()).post(() -> {
            displayImage(mediaItem, imageBitmap);
        });
    }

    private void displayImage(MediaItem mediaItem, Bitmap imageBitmap) {
        showTitle(mediaItem.getName());
        mPhotoEditorView.setImgOriginBitmap(imageBitmap);
        ImageView filterImageView = mPhotoEditorView.getFilterImageView();

        RelativeLayout.LayoutParams layoutParams = null;
        // For portrait bitmaps, the smaller of the two parent-to-image scales decides which side
        // fills the parent. Example: parent 1080×1920 and image 1000×3000 give widthRatio 1.08 and
        // heightRatio 0.64, so height fills and width wraps. If the parent has not been laid out,
        // both ratios are 0 and the else branch fills the height. Any other bitmap fills the width
        // and wraps the height, and every case is centered.
        if(BitmapUtils.isPortrait(imageBitmap)){
            int parentWidth = mParentPhotoView.getWidth();
            int parentHeight = mParentPhotoView.getHeight();
            int imageWidth = imageBitmap.getWidth();
            int imageHeight = imageBitmap.getHeight();
            float widthRatio = parentWidth * 1f / imageWidth * 1f;
            float heightRatio = parentHeight * 1f / imageHeight * 1f;
            if (widthRatio < heightRatio) {
                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            }else{
                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            }

        }else {
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        }

        filterImageView.setLayoutParams(layoutParams);
    }


    @Override
    public void showError(String message) {
        SnackbarUtils.with(getWindow().getDecorView().getRootView()).setMessage(message).show();
    }

    @Override
    public void onImageSaved(String filePath) {
        // Clears the shared toolStates, confirms with a toast, finishes this screen and opens the
        // saved file by its path.
        PhotoEditor.toolStates.clear();
        ToastUtils.showShort(activityContext.getString(R.string.msg_save_file_success));
        finish();
        ActivityLauncher.launchImageShowOrPending(this, filePath, true);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setTool(ItemType toolType) {
        mImgMosaics.setColorFilter(ContextCompat.getColor(getActivityContext(), R.color.white));
        mImgCrop.setColorFilter(ContextCompat.getColor(getActivityContext(), R.color.white));
        mImgText.setColorFilter(ContextCompat.getColor(getActivityContext(), R.color.white));
        mImgBrush.setColorFilter(ContextCompat.getColor(getActivityContext(), R.color.white));

        mTvMosaics.setTextColor(ContextCompat.getColor(getActivityContext(), R.color.white));
        mTvCrop.setTextColor(ContextCompat.getColor(getActivityContext(), R.color.white));
        mTvText.setTextColor(ContextCompat.getColor(getActivityContext(), R.color.white));
        mTvBrush.setTextColor(ContextCompat.getColor(getActivityContext(), R.color.white));

        if (toolType == null) {
            return;
        }

        switch (toolType) {
            case MOSAIACS:
                mImgMosaics.setColorFilter(ContextCompat.getColor(getActivityContext(), R.color.colorPrimary));
                mTvMosaics.setTextColor(ContextCompat.getColor(getActivityContext(), R.color.colorPrimary));
                break;
            case CROP:
                mImgCrop.setColorFilter(ContextCompat.getColor(getActivityContext(), R.color.colorPrimary));
                mTvCrop.setTextColor(ContextCompat.getColor(getActivityContext(), R.color.colorPrimary));
                break;
            case TEXT:
                mImgText.setColorFilter(ContextCompat.getColor(getActivityContext(), R.color.colorPrimary));
                mTvText.setTextColor(ContextCompat.getColor(getActivityContext(), R.color.colorPrimary));
                break;
            case BRUSH_DRAWING:
                mImgBrush.setColorFilter(ContextCompat.getColor(getActivityContext(), R.color.colorPrimary));
                mTvBrush.setTextColor(ContextCompat.getColor(getActivityContext(), R.color.colorPrimary));
                break;
            default:
                break;
        }
    }
}

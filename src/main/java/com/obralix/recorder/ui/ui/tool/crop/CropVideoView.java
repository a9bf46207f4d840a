/*
 * Lets the user choose a crop rectangle over a blank bitmap sized to the editor view. It scales
 * that rectangle to the video's original pixel size and passes it on as a crop effect. The
 * constructor sets up the editor's crop overlay from the editor's current width and height, and
 * stores the ratio of the original width to that view width in scale. The ratio buttons restyle
 * themselves and switch the crop view between fixed and free aspect ratios. confirm sends an
 * Effect of type 2 with scaled CropParams to the action listener, while close only reports whether
 * the crop window was changed.
 */
package com.obralix.recorder.ui.ui.tool.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.blankj.utilcode.util.ToastUtils;
import com.obralix.photoeditor.PhotoEditorView;
import com.obralix.recorder.edit.model.CropParams;
import com.obralix.recorder.edit.model.Effect;
import com.obralix.recorder.ui.ui.tool.base.EditView;
import com.obralix.screen.recorder.R;

import lib.util.AppLogger;

public class CropVideoView extends EditView implements View.OnClickListener {
    @BindView(R.id.btn_ratio_free)
    Button btnFree;
    @BindView(R.id.btn_ratio_1_1)
    Button btn11;
    @BindView(R.id.btn_ratio_4_3)
    Button btn43;
    @BindView(R.id.btn_ratio_3_4)
    Button btn34;
    @BindView(R.id.btn_ratio_16_9)
    Button btn169;
    @BindView(R.id.btn_ratio_9_16)
    Button btn916;
    PhotoEditorView editor;
    AppCompatActivity activity;
    /**
     * Original video size; only index 0, the width, is read, to derive scale.
     */
    int[] originalSize;
    /**
     * Factor from view pixels to video pixels; it stays 0 when the editor is null at construction.
     */
    float scale = 0f;

    public CropVideoView(AppCompatActivity activity, PhotoEditorView editor, int[] originalSize) {
        super(activity);
        this.activity = activity;
        this.editor = editor;
        this.originalSize = originalSize;
        setupCropView();
    }

    /**
     * Precondition: the editor already has a nonzero width and height, since Bitmap.createBitmap
     * rejects a zero size.
     */
    private void setupCropView() {
        if (editor == null) {
            return;
        }
        editor.setLayoutInflater((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        int width = editor.getWidth();
        int height = editor.getHeight();
        // Example: a 1080-pixel-wide video shown in a 540-pixel-wide editor gives scale 2.0. The
        // same width-based factor is applied to heights and tops in confirm.
        scale = originalSize[0] * 1.0f / (width * 1.0f);
        // A new ARGB_8888 bitmap starts fully transparent, so the crop overlay gets an image of
        // the view's size to work over.
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        editor.setImgBitmap(mask);
        editor.addCropImageView();
        editor.getCropImageView().setAutoZoomEnabled(false);
    }

    @Override
    public void resetEditor() {
        if (editor != null) {
            editor.removeCropImageView();
        }
    }

    /**
     * Reports action 2 with a Boolean that tells whether the crop window was moved, not an Effect;
     * here the listener may be null.
     */
    @Override
    public void close() {
        if (this.actionListener != null)
            this.actionListener.onAction(2, hasCropArea());
    }

    /**
     * Precondition: editor and actionListener are set. With no rect, a toast is shown and the tool
     * stays open; with an unchanged window, the tool closes instead of sending an effect.
     */
    @Override
    public void confirm() {
        Rect rect = editor.getCropRectIfAvailable();
        if (rect == null) {
            ToastUtils.showShort(getContext().getString(R.string.error_chose_info_crop));
            return;
        }
        if (editor.getCropImageView().isCropWindowUnchanged()) {
            close();
            return;
        }
        Effect effect = new Effect(2);
        AppLogger.log("CROP VIDEO INFO : heigh : " + rect.height() + " | width : " + rect.width() + " | x : " + rect.left + " | y:" + rect.top);
        CropParams cropParams = new CropParams();
        // Each view value is multiplied by scale and truncated to long. Example: a 300x200 rect at
        // (20, 40) with scale 2.0 becomes 600x400 at (40, 80).
        cropParams.setHeight((long) (rect.height() * scale));
        cropParams.setWidth((long) (rect.width() * scale));
        cropParams.setLeft((long) (rect.left * scale));
        cropParams.setTop((long) (rect.top * scale));
        effect.setCropEffect(cropParams);
        actionListener.onAction(2, effect);
    }

    /**
     * Inflates the ratio buttons into this view and routes each click to onClick. It then binds
     * the annotated Button fields through ButterKnife so onClick can restyle them.
     */
    @Override
    public void inflateLayout() {
        View view = inflate(getContext(), R.layout.layout_video_edit_crop, this);
        view.findViewById(R.id.btn_ratio_free).setOnClickListener(this);
        view.findViewById(R.id.btn_ratio_1_1).setOnClickListener(this);
        view.findViewById(R.id.btn_ratio_3_4).setOnClickListener(this);
        view.findViewById(R.id.btn_ratio_4_3).setOnClickListener(this);
        view.findViewById(R.id.btn_ratio_16_9).setOnClickListener(this);
        view.findViewById(R.id.btn_ratio_9_16).setOnClickListener(this);
        ButterKnife.bind(this, this);
    }

    /**
     * False when there is no editor or no crop view; otherwise true once the crop window differs
     * from its initial state.
     */
    public boolean hasCropArea() {
        if (editor != null && editor.getCropImageView() != null) {
            return !editor.getCropImageView().isCropWindowUnchanged();
        } else {
            return false;
        }
    }

    /**
     * Every button is first reset to the default style, then only the clicked one gets the primary
     * style, so one selection shows at a time.
     */
    @Override
    public void onClick(View v) {
        // A fixed ratio is turned on up front for every ratio button, and the free case turns it
        // back off.
        editor.getCropImageView().setFixedAspectRatio(true);
        btnFree.setTextColor(getContext().getResources().getColor(R.color.text_color_default));
        btnFree.setBackground(getContext().getDrawable(R.drawable.bg_stroke_dark_white_background));
        btn11.setTextColor(getContext().getResources().getColor(R.color.text_color_default));
        btn11.setBackground(getContext().getDrawable(R.drawable.bg_stroke_dark_white_background));
        btn34.setTextColor(getContext().getResources().getColor(R.color.text_color_default));
        btn34.setBackground(getContext().getDrawable(R.drawable.bg_stroke_dark_white_background));
        btn43.setTextColor(getContext().getResources().getColor(R.color.text_color_default));
        btn43.setBackground(getContext().getDrawable(R.drawable.bg_stroke_dark_white_background));
        btn169.setTextColor(getContext().getResources().getColor(R.color.text_color_default));
        btn169.setBackground(getContext().getDrawable(R.drawable.bg_stroke_dark_white_background));
        btn916.setTextColor(getContext().getResources().getColor(R.color.text_color_default));
        btn916.setBackground(getContext().getDrawable(R.drawable.bg_stroke_dark_white_background));

        switch (v.getId()) {

            case R.id.btn_ratio_1_1: {
                editor.getCropImageView().setAspectRatio(1, 1);
                btn11.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                btn11.setBackground(getContext().getDrawable(R.drawable.bg_stroke_primary_white_background));
                break;
            }

            case R.id.btn_ratio_3_4: {
                editor.getCropImageView().setAspectRatio(3, 4);
                btn34.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                btn34.setBackground(getContext().getDrawable(R.drawable.bg_stroke_primary_white_background));
                break;
            }

            case R.id.btn_ratio_4_3: {
                editor.getCropImageView().setAspectRatio(4, 3);
                btn43.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                btn43.setBackground(getContext().getDrawable(R.drawable.bg_stroke_primary_white_background));
                break;
            }

            case R.id.btn_ratio_16_9: {
                editor.getCropImageView().setAspectRatio(16, 9);
                btn169.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                btn169.setBackground(getContext().getDrawable(R.drawable.bg_stroke_primary_white_background));
                break;
            }

            case R.id.btn_ratio_9_16: {
                editor.getCropImageView().setAspectRatio(9, 16);
                btn916.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                btn916.setBackground(getContext().getDrawable(R.drawable.bg_stroke_primary_white_background));
                break;
            }
            case R.id.btn_ratio_free: {
                editor.getCropImageView().setFixedAspectRatio(false);
                btnFree.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                btnFree.setBackground(getContext().getDrawable(R.drawable.bg_stroke_primary_white_background));
                break;
            }

        }
    }

    @Override
    public void setOnAction(EditListener listener) {
        this.actionListener = listener;
    }

    /**
     * 2 matches the Effect type and the action code used in close and confirm.
     */
    @Override
    public int getType() {
        return 2;
    }
}

/*
 * Hosts the photo being edited and the layers stacked on it: a filter image view, optional crop,
 * brush and mosaic overlays pinned to the image's bounds through fullLayoutParams, and movable
 * text views. Each text view is inflated from a layout, given a fresh id and wrapped in a
 * TextLayer kept in textLayouts. A MultiTouchListener drives each text view; its callbacks toggle
 * the selection border and pass move, scale and rotate on to the text gesture listener.
 * textLayouts and the child views are kept in step by view id, which findTextLayoutIndex matches.
 * setLayoutInflater must be called before any text is added, and crop changes are recorded in the
 * shared PhotoEditor.toolStates map.
 */
package com.obralix.photoeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.SizeUtils;
import com.obralix.cropper.CropImageView;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess", "ClickableViewAccessibility"})
public class PhotoEditorView extends RelativeLayout {
    // 14sp converted to pixels for the display density, computed once when the class loads.
    public static final int DEFAULT_TEXT_SIZE = SizeUtils.sp2px(14f);

    LayoutInflater inflater;
    // Holds only the listener of the most recently created text view.
    MultiTouchListener currentTouchListener;
    // One params object, created in initViews and shared by the crop, brush and mosaic overlays;
    // its rules pin them to the top, bottom, start and end of filterImageView.
    RelativeLayout.LayoutParams fullLayoutParams;
    private TextGestureListener onTextEditorListener;
    private TextSelectListener textSelectListener;
    private boolean textPinchZoomable;

    private FilterImageView filterImageView;
    private BrushDrawingView2 brushDrawingView;
    private MosaicDrawingView mosaicDrawingView;
    private CropImageView cropImageView;
    // Pre-incremented before use, so the first text view gets id 213, clear of the fixed ids 1, 2
    // and 3 given to the other children.
    int nextViewId = 212;
    // One entry per text view added through addTextLayout, matched to its child view by view id.
    private List<TextLayer> textLayouts = new ArrayList<>();

    boolean rotationEnabled = true;
    // Picks single- or multi-line text views in createTextLayout; addText sets it to true, and
    // nothing in this class sets it back.
    boolean multilineEnabled = false;

    public PhotoEditorView(Context context) {
        super(context);
        initViews(null);
    }

    public PhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    public PhotoEditorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(attrs);
    }

    public PhotoEditorView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initViews(attrs);
    }

    @SuppressLint("Recycle")
    private void initViews(AttributeSet attrs) {
        filterImageView = new FilterImageView(getContext());
        // This id lets the align rules of fullLayoutParams refer to the image view.
        filterImageView.setId(1);
        filterImageView.setAdjustViewBounds(true);
        filterImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.PhotoEditorView);
            // The starting image can come from the photo_src XML attribute.
            Drawable imgSrcDrawable = typedArray.getDrawable(R.styleable.PhotoEditorView_photo_src);
            if (imgSrcDrawable != null) {
                filterImageView.setImageDrawable(imgSrcDrawable);
            }
        }
        fullLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fullLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        fullLayoutParams.addRule(RelativeLayout.ALIGN_TOP, filterImageView.getId());
        fullLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, filterImageView.getId());
        fullLayoutParams.addRule(RelativeLayout.ALIGN_START, filterImageView.getId());
        fullLayoutParams.addRule(RelativeLayout.ALIGN_END, filterImageView.getId());

        addView(filterImageView, params);
    }

    private View inflateTextView(boolean isMultiline) {
        final View multiTextView = inflater.inflate(R.layout.view_photo_editor_text, null);
        if (multiTextView != null) {
            multiTextView.setId(++nextViewId);
            // Raised above the crop overlay, which uses translationZ 9.
            multiTextView.setTranslationZ(10.0f);
            // setTextLayoutsVisible and setTextLayoutsEnabled test this tag by reference to pick
            // out text views.
            multiTextView.setTag(ItemType.TEXT);

            TextView mTvPhotoEditorText = multiTextView.findViewById(R.id.tvPhotoEditorText);

            // Multi-line text wraps up to 5 lines; single-line text keeps one.
            if (isMultiline) {
                mTvPhotoEditorText.setSingleLine(false);
                mTvPhotoEditorText.setMaxLines(5);
            } else {
                mTvPhotoEditorText.setSingleLine(true);
                mTvPhotoEditorText.setMaxLines(1);
            }

            if (mTvPhotoEditorText != null) {
                mTvPhotoEditorText.setGravity(Gravity.CENTER);
            }
        }
        return multiTextView;
    }

    private void addTextLayout(TextLayer textLayer) {
        View view = textLayer.getView();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // New text starts centred; later moves are left to its MultiTouchListener.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        addView(view, params);
        textLayouts.add(textLayer);
    }

    // Linear search; -1 means no tracked layer has this view id.
    private int findTextLayoutIndex(int viewId) {
        for (int i = 0; i < textLayouts.size(); i++) {
            if (textLayouts.get(i).getViewId() == viewId) {
                return i;
            }
        }
        return -1;
    }

    public void setTextLayoutsVisible(boolean enable) {
        // Walks the child views rather than textLayouts, so every child tagged ItemType.TEXT is
        // affected.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getTag() == ItemType.TEXT) {
                child.setVisibility(enable ? View.VISIBLE : View.GONE);
            }
        }
    }

    public void setTextLayoutsEnabled(boolean enable) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child.getTag() == ItemType.TEXT) {
                child.setEnabled(enable);
            }
        }
    }

    /**
     * Add TextView (Text Mode) to PhotoEditorView with text provided by user and its font family and color
     *
     * @param fontFamily font file name located in the app's files/fonts dir
     * @param text       text provided by user
     * @param color      Color
     * @return TextLayer
     */
    public TextLayer addText(String fontFamily, String text, int color) {
        // Because the flag stays set, text views made later through createTextLayout are
        // multi-line as well.
        multilineEnabled = true;
        return createTextLayout(fontFamily, text, color);
    }

    /**
     * Update an existing TextView (Text Mode) in PhotoEditorView with its new text, font family and color
     *
     * @param textLayer a TextLayer class containing its font family name,color and text provided by user.
     */
    public void updateTextLayout(TextLayer textLayer) {
        View view = textLayer.getView();
        TextView textInputTv = view.findViewById(R.id.tvPhotoEditorText);

        // With empty text nothing is updated, not even the colour or the font.
        if (textInputTv != null && !TextUtils.isEmpty(textLayer.getText())) {

            textInputTv.setText(textLayer.getText());

            if (!TextUtils.isEmpty(textLayer.getFontFamily())) {
                textInputTv.setTypeface(FontLoader.loadTypeface(getContext(), textLayer.getFontFamily()));
            }
            textInputTv.setTextColor(textLayer.getColor());

            // Re-applying the same params makes the wrap-content view measure itself again for the
            // new text.
            updateViewLayout(view, view.getLayoutParams());
            invalidate();

            int index = findTextLayoutIndex(view.getId());
            if (index > -1) {
                // The passed layer replaces the stored one at the index of its view id; an
                // untracked view leaves the list alone.
                textLayouts.set(index, textLayer);
            }
        }
    }

    public void deselectOthers(TextLayer itemSelected) {
        for (int i = 0; i < textLayouts.size(); i++) {
            View child = textLayouts.get(i).getView();
            // Every layer except the one with the selected view id loses its border and buttons; a
            // false tag on frmBorder records that the border is hidden.
            if (child.getId() != itemSelected.getViewId()) {
                FrameLayout frmBorder = child.findViewById(R.id.frmBorder);
                ImageView imgPhotoEditorClose = child.findViewById(R.id.imgPhotoEditorClose);
                ImageView imgPhotoEditorEdit = child.findViewById(R.id.imgPhotoEditorEdit);

                if (frmBorder != null) {
                    frmBorder.setTag(false);
                    frmBorder.setBackgroundResource(0);
                }
                if (imgPhotoEditorClose != null) {
                    imgPhotoEditorClose.setVisibility(GONE);
                }
                if (imgPhotoEditorEdit != null) {
                    imgPhotoEditorEdit.setVisibility(GONE);
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public TextLayer createTextLayout(String fontFamily, String text, int color) {

        final View multiTextView = inflateTextView(multilineEnabled);
        TextView mTvPhotoEditorText = multiTextView.findViewById(R.id.tvPhotoEditorText);
        final ImageView deleteView = multiTextView.findViewById(R.id.imgPhotoEditorClose);
        final ImageView editTextView = multiTextView.findViewById(R.id.imgPhotoEditorEdit);
        final FrameLayout frmBorder = multiTextView.findViewById(R.id.frmBorder);

        mTvPhotoEditorText.setText(text);
        mTvPhotoEditorText.setTextColor(color);

        if (!TextUtils.isEmpty(fontFamily)) {
            mTvPhotoEditorText.setTypeface(FontLoader.loadTypeface(getContext(), fontFamily));
        }
        final TextLayer textLayer = new TextLayer();
        textLayer.setViewId(multiTextView.getId());
        textLayer.setText(text);
        textLayer.setColor(color);
        textLayer.setFontFamily(fontFamily);
        textLayer.setView(multiTextView);
        // A new text view deselects all others. Its own border tag starts null, so the first tap
        // shows the border.
        deselectOthers(textLayer);

        currentTouchListener = createTouchListener(multiTextView);
        currentTouchListener.setRotationEnabled(rotationEnabled);
        currentTouchListener.setGestureCallback(new MultiTouchListener.GestureCallback() {
            @Override
            public void onSingleTap() {
                deselectOthers(textLayer);
                // Toggles this view's selection. Example: a null or false tag means hidden, so the
                // tap shows the border and the delete and edit buttons and stores true; the next
                // tap finds true and hides them again.
                boolean isVisible = frmBorder.getTag() != null && (boolean) frmBorder.getTag();
                int visible = isVisible ? View.GONE : View.VISIBLE;
                frmBorder.setBackgroundResource(visible == View.VISIBLE ? R.drawable.rounded_border_tv : 0);
                deleteView.setVisibility(visible);
                editTextView.setVisibility(visible);
                frmBorder.setTag(!isVisible);
            }

            @Override
            public void onMove(float dx, float dy) {
                // Move, scale and rotate are only passed on, with the TextLayer rather than the
                // view.
                if (onTextEditorListener != null)
                    onTextEditorListener.onTextMove(textLayer, dx, dy);
            }

            @Override
            public void onScale(float scaleFactor) {
                if (onTextEditorListener != null)
                    onTextEditorListener.onTextScale(textLayer, scaleFactor);
            }

            @Override
            public void onRotate(float angle) {
                if (onTextEditorListener != null)
                    onTextEditorListener.onTextRotate(textLayer, angle);
            }

            @Override
            public void onLongPress() {
            }
        });

        if (editTextView != null) {
            editTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the edit button hands the same layer to both listeners.
                    if (textSelectListener != null) {
                        textSelectListener.onTextSelected(textLayer);
                    }
                    if (onTextEditorListener != null) {
                        onTextEditorListener.onTextTap(textLayer);
                    }
                }
            });
        }

        if (deleteView != null) {
            deleteView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes the view and its layer, then reports the layer through
                    // onTextLongPress.
                    removeTextView(multiTextView);
                    if (onTextEditorListener != null)
                        onTextEditorListener.onTextLongPress(textLayer);
                }
            });
        }
        multiTextView.setOnTouchListener(currentTouchListener);
        addTextLayout(textLayer);
        return textLayer;
    }

    private MultiTouchListener createTouchListener(View rootView) {
        // textPinchZoomable is read here, so setTextPinchZoomable only affects text views created
        // afterwards.
        return new MultiTouchListener(this, rootView, textPinchZoomable);
    }

    public void setTextSelectListener(TextSelectListener textSelectListener) {
        this.textSelectListener = textSelectListener;
    }

    public void setOnTextEditorListener(TextGestureListener onTextEditorListener) {
        this.onTextEditorListener = onTextEditorListener;
    }

    public void setTextPinchZoomable(boolean textPinchZoomable) {
        this.textPinchZoomable = textPinchZoomable;
    }

    private void removeTextView(View view) {
        // Only tracked views are removed, so a second call for the same view does nothing.
        if (textLayouts.size() > 0 && findTextLayoutIndex(view.getId()) > -1) {
            removeView(view);
            textLayouts.remove(findTextLayoutIndex(view.getId()));
        }
    }

    public FilterImageView getFilterImageView() {
        return filterImageView;
    }

    public Bitmap getOriginBitmap() {
        return filterImageView.getOriginBitmap();
    }

    public void setImgOriginBitmap(Bitmap imgBitmap) {
        filterImageView.setOriginBitmap(imgBitmap);
    }

    public Bitmap getBitmap() {
        return filterImageView.getBitmap();
    }

    public void setImgBitmap(Bitmap bitmap) {
        // A null bitmap is ignored and the current image stays.
        if (bitmap == null) return;
        filterImageView.setImageBitmap(bitmap);
    }

    public CropImageView getCropImageView() {
        return cropImageView;
    }

    public Rect getCropRectIfAvailable() {
        // Null while no crop overlay is shown.
        if (cropImageView == null) return null;
        return cropImageView.getCropRect();
    }

    public RectF getCropSizeIfAvailable() {
        if (cropImageView == null) return null;
        return cropImageView.getCropWindowRect();
    }

    public void addCropImageView() {
        cropImageView = new CropImageView(getContext());
        cropImageView.setAutoZoomEnabled(false);
        cropImageView.setId(3);
        cropImageView.setTranslationZ(9.0f);
        // Z 9 keeps the crop frame under the text views, which use Z 10.
        addView(cropImageView, fullLayoutParams);

        int height = getHeight();
        int width = getWidth();
        // A blank bitmap the size of this view puts the crop window in view-pixel coordinates. The
        // view must already be laid out, because Bitmap.createBitmap rejects a zero width or
        // height.
        cropImageView.setImageBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));

        // The crop window starts as the whole view.
        cropImageView.setCropRect(new Rect(0, 0, width, height));
        cropImageView.setOnCropWindowChangedListener(new CropImageView.OnCropWindowChangedListener() {
            @Override
            public void onCropWindowChanged() {
                // CROP counts as used only while the window differs from its unchanged state;
                // moving it back clears the mark.
                if (!cropImageView.isCropWindowUnchanged()) {
                    PhotoEditor.toolStates.put(ItemType.CROP, true);
                } else {
                    PhotoEditor.toolStates.remove(ItemType.CROP);
                }
            }
        });
    }

    public void removeCropImageView() {
        if (cropImageView != null) {
            removeView(cropImageView);
            // Closing the crop overlay also clears the CROP mark.
            PhotoEditor.toolStates.remove(ItemType.CROP);
        }
        cropImageView = null;
    }

    /**
     * Add a brushDrawingView to the photo editor.
     */
    public void addBrushDrawingView(OnStartDrawListener startDrawListener) {
        // A new view on each call; it stays hidden until drawing is enabled on it.
        brushDrawingView = new BrushDrawingView2(getContext());
        brushDrawingView.setId(2);
        brushDrawingView.setOnStartDrawListener(startDrawListener);
        // fullLayoutParams makes the brush layer cover exactly the image.
        addView(brushDrawingView, fullLayoutParams);
    }

    /**
     * Add a mosaicDrawingView to the photo editor.
     */
    public void addMosaicDrawingView(OnStartDrawListener startDrawListener) {
        mosaicDrawingView = new MosaicDrawingView(getContext());
        mosaicDrawingView.setId(3);
        mosaicDrawingView.setOnStartDrawListener(startDrawListener);
        addView(mosaicDrawingView, fullLayoutParams);
    }

    /**
     * Removes the brushDrawingView from the photo editor.
     */
    public void removeBrushDrawingView() {
        if (brushDrawingView != null) {
            removeView(brushDrawingView);
            brushDrawingView = null;
        }
    }

    public void removeMosaicDrawingView() {
        if (mosaicDrawingView != null) {
            removeView(mosaicDrawingView);
            mosaicDrawingView = null;
        }
    }

    BrushDrawingView2 getBrushDrawingView() {
        return brushDrawingView;
    }

    MosaicDrawingView getMosaicDrawingView() {
        return mosaicDrawingView;
    }

    public void setLayoutInflater(LayoutInflater layoutInflater) {
        // inflateTextView uses this inflater, so set it before adding any text.
        inflater = layoutInflater;
    }

    public void removeAllTextViews() {
        // Removes each tracked view, then empties the list; nextViewId keeps counting up.
        for (int i = 0; i < textLayouts.size(); i++) {
            removeView(textLayouts.get(i).getView());
        }
        textLayouts.clear();
    }

    public List<TextLayer> getTextLayouts() {
        // Returns the list itself, not a copy, so a caller's changes alter the editor's own
        // record.
        return textLayouts;
    }
}

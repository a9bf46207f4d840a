/*
 * Coordinates the editing tools of a PhotoEditorView: text layers, brush, mosaic and crop. setTool
 * switches tools by closing the others. Finishing a brush or mosaic session copies the drawing
 * view's bitmap into the filter image only if a stroke was started, which the draw listeners
 * record in brushPending and mosaicPending. Turning text off bakes the visible text into the image
 * by capturing the view region; turning it on may restore cachedBitmap, a text-free capture.
 * saveImage captures the displayed region, crops it if a crop rect exists, and reports through
 * OnSaveListener.
 */
package com.obralix.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obralix.photoeditor.bitmap.BitmapUtils;

import java.util.HashMap;
import java.util.concurrent.Callable;

public class PhotoEditor {
    /**
     * Static, so every instance shares it; MosaicDrawingView sets MOSAIACS when a stroke ends, and
     * clearEdits empties the map.
     */
    public static HashMap<ItemType, Boolean> toolStates = new HashMap<>();
    private Context context;
    private PhotoEditorView photoEditorView;
    boolean brushPending;
    boolean mosaicPending;
    /**
     * Text-free capture of the image area taken by setTextEnabled(true); the first stroke of a
     * drawing tool sets it to null, and clearEdits recycles it.
     */
    private Bitmap cachedBitmap;

    /**
     * Applies or discards the brush session and then removes the brush view; the flag is reset
     * either way, so a second call only removes.
     */
    private void finishBrush() {
        if (brushPending) {
            if (getBrushDrawingView() != null) {
                Bitmap result = getBrushDrawingView().getBitmap();
                // A mutable copy of the drawn result becomes the new base image.
                if (result != null) photoEditorView.getFilterImageView().setImageBitmap(result.copy(result.getConfig(), true));
                photoEditorView.removeBrushDrawingView();
            }
        } else {
            photoEditorView.removeBrushDrawingView();
        }
        brushPending = false;
    }

    /**
     * Works like finishBrush, but for the mosaic view and mosaicPending.
     */
    private void finishMosaic() {
        if (mosaicPending) {
            if (getMosaicDrawingView() != null) {
                Bitmap result = getMosaicDrawingView().getBitmap();
                if (result != null) photoEditorView.getFilterImageView().setImageBitmap(result.copy(result.getConfig(), true));
                photoEditorView.removeMosaicDrawingView();
            }
        } else {
            photoEditorView.removeMosaicDrawingView();
        }
        mosaicPending = false;
    }

    private BrushDrawingView2 getBrushDrawingView() {
        return photoEditorView.getBrushDrawingView();
    }

    private MosaicDrawingView getMosaicDrawingView() {
        return photoEditorView.getMosaicDrawingView();
    }

    /**
     * Enable user editing mosaic.
     */
    public void enableMosaic() {
        // The first stroke marks mosaic edits pending, removes the text views and drops the
        // text-free capture, which no longer holds the image.
        if (getMosaicDrawingView() == null) {
            photoEditorView.addMosaicDrawingView(new OnStartDrawListener() {
                @Override
                public void onStartDraw() {
                    mosaicPending = true;
                    photoEditorView.removeAllTextViews();
                    cachedBitmap = null;
                }
            });
        }
        setTool(ItemType.MOSAIACS);
        // This capture is used only as the input to pixelation.
        Bitmap viewBitmap = photoEditorView.getBitmap();
        // The mosaic view gets its bitmaps, and drawing is enabled, only once this asynchronous
        // callback runs. The source is captured again at that point, and the mosaic becomes the
        // background that MosaicDrawingView later scales to view size. If another tool removed the
        // mosaic view meanwhile, the callback does nothing.
        BitmapUtils.pixelateAsync(viewBitmap)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) {
                        if (getMosaicDrawingView() == null) return;
                        getMosaicDrawingView().setSourceBitmap(photoEditorView.getBitmap());
                        getMosaicDrawingView().setBackgroundBitmap(bitmap);
                        getMosaicDrawingView().setMosaicEnable(true);
                    }
                });
    }

    /**
     * Resets the image to the stored original, removes every overlay view, and forgets pending
     * strokes, the text-free capture and the tool states.
     */
    public void clearEdits() {
        Bitmap originBitmap = Bitmap.createBitmap(photoEditorView.getOriginBitmap());
        photoEditorView.setImgOriginBitmap(originBitmap);
        photoEditorView.removeAllTextViews();
        photoEditorView.removeCropImageView();
        photoEditorView.removeBrushDrawingView();
        photoEditorView.removeMosaicDrawingView();
        brushPending = false;
        mosaicPending = false;

        if (cachedBitmap != null) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }

        toolStates.clear();
    }

    /**
     * Only reachable through Builder; it applies the text pinch setting and gives the view an
     * inflater taken from the context.
     */
    private PhotoEditor(Builder builder) {
        this.context = builder.context;
        this.photoEditorView = builder.editorView;
        photoEditorView.setTextPinchZoomable(builder.textPinchZoomable);
        photoEditorView.setLayoutInflater((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    /**
     * Adds text over image
     *
     * @param text typed text
     */
    public void addText(String fontFamily, String text, int color) {
        photoEditorView.addText(fontFamily, text, color);
    }

    /**
     * A layer without a view is left in the list unchanged.
     */
    public void removeText(TextLayer textLayer) {
        if (textLayer.getView() != null) {
            photoEditorView.removeView(textLayer.getView());
            photoEditorView.getTextLayouts().remove(textLayer);
        }
    }

    /**
     * Closes crop and commits or discards any brush and mosaic session before the layer is
     * updated.
     */
    public void editText(TextLayer textLayer) {
        setCropEnabled(false);
        finishBrush();
        finishMosaic();
        photoEditorView.updateTextLayout(textLayer);

    }

    /**
     * Unlike enableMosaic, this path gives the brush view its source and enables it synchronously.
     * setTool runs before the capture, so text has already been baked into the image the brush
     * draws on.
     */
    public void enableBrushDrawing() {
        if (getBrushDrawingView() == null) {
            photoEditorView.addBrushDrawingView(new OnStartDrawListener() {
                @Override
                public void onStartDraw() {
                    brushPending = true;
                    photoEditorView.removeAllTextViews();
                    cachedBitmap = null;
                }
            });
        }
        setTool(ItemType.BRUSH_DRAWING);
        Bitmap viewBitmap = photoEditorView.getBitmap();
        getBrushDrawingView().setSourceBitmap(viewBitmap);
        getBrushDrawingView().setBrushDrawingEnable(true);
    }

    /**
     * set the current applying tool of the [[PhotoEditorView]]
     */
    public void setTool(ItemType type) {
        // Each case closes every tool other than the one chosen; BRUSH_DRAWING and MOSAIACS also
        // turn text off, which bakes it into the image. The chosen tool's own session stays open,
        // so selecting the same tool keeps its pending strokes, and any other value does nothing.
        switch (type) {
            case TEXT:
                setCropEnabled(false);
                finishMosaic();
                finishBrush();
                break;
            case BRUSH_DRAWING:
                setCropEnabled(false);
                setTextEnabled(false);
                finishMosaic();
                break;
            case CROP:
                setTextEnabled(false);
                finishMosaic();
                finishBrush();
                break;
            case MOSAIACS:
                setCropEnabled(false);
                setTextEnabled(false);
                finishBrush();
                break;
        }
    }

    private void setCropHidden(boolean hidden) {
        if (photoEditorView.getCropImageView() != null) {
            photoEditorView.getCropImageView().setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Disabling when no crop view exists does nothing. Enabling creates the view if needed,
     * switches tools and shows the view on top. Disabling only turns touch off, so the overlay
     * stays visible.
     */
    public void setCropEnabled(boolean enabled) {
        if (photoEditorView.getCropImageView() != null || enabled) {
            if (photoEditorView.getCropImageView() == null) {
                photoEditorView.addCropImageView();
            }

            if (enabled) {
                setTool(ItemType.CROP);
                setCropHidden(false);
                photoEditorView.getCropImageView().bringToFront();
            }

            photoEditorView.getCropImageView().setTouchEnable(enabled);
        }
    }

    public void setBrushSize(int brushSize) {
        if (getBrushDrawingView() != null) {
            getBrushDrawingView().setBrushSize(brushSize);
        }
    }


    public void saveImage(final OnSaveListener listener) {
        // The crop rect is read and the text borders are hidden before the capture is scheduled.
        final RectF cropSize = photoEditorView.getCropSizeIfAvailable();
        clearTextBorders();
        // The capture runs on the main thread because it reads views. An exception inside returns
        // null, and a null from fromCallable makes the Maybe complete empty, which reaches the
        // third callback and reports failure.
        io.reactivex.Maybe
                .fromCallable(new Callable<Bitmap>() {
                    @Override
                    public Bitmap call() {
                        Bitmap savedBitmap = null;
                        try {
                            if (photoEditorView != null) {
                                savedBitmap = captureCroppedBitmap(cropSize);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            return null;
                        }
                        return savedBitmap;
                    }
                })
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) {
                        if (bitmap != null) listener.onBitmapReady(bitmap);
                        else listener.onSaveFailed("");
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                        listener.onSaveFailed("");
                    }
                }, () -> listener.onSaveFailed(""));

    }

    Bitmap captureCroppedBitmap(RectF cropSize) {
        // Hide the crop overlay while capturing
        setCropHidden(true);
        clearTextBorders();
        Bitmap bitmap = BitmapUtils.captureViewRegion(photoEditorView, photoEditorView.getFilterImageView());
        setCropHidden(false);
        // Float crop edges are truncated; for example, left 12.8 and width 300.9 become 12 and
        // 300. The full capture is recycled once the crop is cut.
        if (cropSize != null && bitmap != null) {
            Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, (int) cropSize.left, (int) cropSize.top, (int) cropSize.width(), (int) cropSize.height());
            bitmap.recycle();
            return croppedBitmap;
        } else {
            return bitmap;
        }
    }

    /**
     * Turning text off bakes the current text into the image: it captures the area with borders
     * and the crop overlay hidden, sets that as the image, then hides the text layers.
     */
    public void setTextEnabled(boolean enabled) {
        photoEditorView.setTextLayoutsEnabled(enabled);
        if (!enabled) {
            clearTextBorders();
            setCropHidden(true);
            Bitmap bitmap = BitmapUtils.captureViewRegion(photoEditorView, photoEditorView.getFilterImageView());
            setCropHidden(false);
            photoEditorView.setImgBitmap(bitmap);
            photoEditorView.setTextLayoutsVisible(false);
        } else {
            // When no strokes are pending, the text-free capture taken on the previous enable is
            // restored and the drawing views are removed; a stroke since then has dropped it. A
            // fresh text-free capture is then stored for the next time.
            if(mosaicPending || brushPending) {
            } else if(cachedBitmap != null) {
                // Drops the text pixels baked in since the last enable, because the text layers
                // are shown again below.
                photoEditorView.setImgBitmap(cachedBitmap);
                photoEditorView.removeMosaicDrawingView();
                photoEditorView.removeBrushDrawingView();
            }
            photoEditorView.setTextLayoutsVisible(false);
            setCropHidden(true);
            // Taken while the text layers are hidden, so it holds the image without text.
            cachedBitmap = BitmapUtils.captureViewRegion(photoEditorView, photoEditorView.getFilterImageView());
            setCropHidden(false);
            photoEditorView.setTextLayoutsVisible(true);
            // Runs last: it closes crop and commits or discards the drawing sessions.
            setTool(ItemType.TEXT);
        }
    }

    public void setBrushColor(int color) {
        if (getBrushDrawingView() != null) {
            getBrushDrawingView().setBrushColor(color);
        }
    }

    /**
     * Removes the selection border and hides the close and edit icons on each text child, so
     * captures show only the text.
     */
    public void clearTextBorders() {
        for (int i = 0; i < photoEditorView.getChildCount(); i++) {
            View child = photoEditorView.getChildAt(i);
            if (child.getTag() == ItemType.TEXT) {
                FrameLayout textContainer = child.findViewById(R.id.frmBorder);
                if (textContainer != null) {
                    textContainer.setBackgroundResource(0);
                }
                ImageView imgClose = child.findViewById(R.id.imgPhotoEditorClose);
                ImageView imgEdit = child.findViewById(R.id.imgPhotoEditorEdit);
                if (imgClose != null) imgClose.setVisibility(View.GONE);
                if (imgEdit != null) imgEdit.setVisibility(View.GONE);
            }
        }
    }

    /**
     * In this class, onSaveFailed is always given an empty message.
     */
    public interface OnSaveListener {
        /**
         * Callback when bitmap is ready
         */
        void onBitmapReady(Bitmap saveBitmap);

        /**
         * Callback when some error occurred
         */
        void onSaveFailed(String message);
    }

    /**
     * textPinchZoomable defaults to true.
     */
    public static class Builder {
        private Context context;
        private PhotoEditorView editorView;
        private boolean textPinchZoomable = true;

        public Builder(Context context, PhotoEditorView photoEditorView) {
            this.context = context;
            editorView = photoEditorView;
        }

        public Builder setTextPinchZoomable(boolean textPinchZoomable) {
            this.textPinchZoomable = textPinchZoomable;
            return this;
        }

        public PhotoEditor build() {
            return new PhotoEditor(this);
        }
    }
}

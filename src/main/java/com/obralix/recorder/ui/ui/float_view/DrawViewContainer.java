/*
 * Hosts a drawing overlay: it inflates its layout, binds the tool buttons and brush panel through
 * ButterKnife, and routes seek bar and color picker changes into the BrushDrawingView. Brush color
 * and size are kept in AppPreferences. They are read into brushColor and brushSize at start and
 * when the brush tool is chosen, and written back from the drawing view when the brush panel or
 * the whole overlay is closed. setWindowContainer must be called before the capture or close
 * button is pressed, because both use windowContainer, and closing the overlay clears it.
 */
package com.obralix.recorder.ui.ui.float_view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obralix.recorder.app.AppManager;
import com.obralix.recorder.preferences.AppPreferences;
import com.obralix.recorder.ui.ui.draw_view.BrushDrawingView;
import com.obralix.recorder.ui.ui.draw_view.ColorView;
import com.obralix.recorder.ui.ui.draw_view.ColorfulSeekBar;
import com.obralix.screen.recorder.R;

public class DrawViewContainer extends FrameLayout implements View.OnClickListener {

    @BindView(R.id.root_setting_brush)
    View mRootSettingBrush;

    @BindView(R.id.btn_close_brush)
    View btnCloseSettingBrush;

    @BindView(R.id.sk_size_brush)
    ColorfulSeekBar colorfulSeekBar;

    @BindView(R.id.cv_pick_color)
    ColorView colorView;

    @BindView(R.id.btn_capture)
    View btnCapture;

    @BindView(R.id.btn_eraser)
    ImageView btnEraser;

    @BindView(R.id.btn_revert)
    View btnRevert;

    @BindView(R.id.btn_brush)
    ImageView btnBrush;

    @BindView(R.id.btn_close_setting_draw)
    View btnCloseDraw;

    @BindView(R.id.bdv_view)
    BrushDrawingView brushDrawingView;

    @BindView(R.id.root_setting_draw)
    View rootSettingDraw;

    /**
     * Cached copy of the saved brush settings; live edits go only to brushDrawingView, so these
     * stay behind until the next loadBrushSettings call.
     */
    private int brushColor;
    private float brushSize;
    private WindowContainer windowContainer;
    private AppPreferences settings;

    public DrawViewContainer(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.layout_draw_view, this);
        // Fills every @BindView field, so it must run before the listeners below use them.
        ButterKnife.bind(this, this);

        settings = AppManager.getInstance().getStorage();

        colorfulSeekBar.setOnSeekBarChangeListener((seekBar, size) -> {
            brushDrawingView.setBrushSize(size);
        });
        colorView.setOnColorPickListener(new ColorView.OnColorPickListener() {
            // Dragging in the picker only tints the seek bar preview; the brush itself changes
            // only when a color is picked.
            @Override
            public void onColorChanging(int color) {
                colorfulSeekBar.setColor(color);
            }

            @Override
            public void onColorPicked(int color) {
                colorfulSeekBar.setColor(color);
                brushDrawingView.setBrushColor(color);
            }
        });

        loadBrushSettings();
        brushDrawingView.setBrushColor(brushColor);
        brushDrawingView.setBrushSize(brushSize);
        // Config default UI
        btnBrush.setColorFilter(Color.GREEN);

        // Add Listener
        btnRevert.setOnClickListener(this);
        btnCloseSettingBrush.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        btnEraser.setOnClickListener(this);
        btnBrush.setOnClickListener(this);
        btnCloseDraw.setOnClickListener(this);
    }

    private void loadBrushSettings() {
        // White and 5 are used when nothing has been saved yet under these keys, which
        // saveBrushSettings writes with the same names.
        brushColor = settings.getIntPref("COLOR_BRUSH", Color.WHITE);
        brushSize = settings.getFloatPref("SIZE_BRUSH", 5f);
    }

    private void saveBrushSettings() {
        // Reads the values back from the drawing view, so size and color changed through the panel
        // are stored even though the cached fields were never updated.
        settings.putIntPref("COLOR_BRUSH", brushDrawingView.getBrushColor());
        settings.putFloatPref("SIZE_BRUSH", brushDrawingView.getBrushSize());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // close setting brush
            case R.id.btn_close_brush: {
                saveBrushSettings();
                mRootSettingBrush.setVisibility(View.GONE);
                break;
            }

            case R.id.btn_capture:
                // Forwards the capture through the window's suspend listener as an item click with
                // a null view, identified by the capture drawable.
                windowContainer.getSuspendListener().onItemClick(null, R.drawable.ic_home_capture);
                break;

            case R.id.btn_eraser:
                brushDrawingView.eraser();
                // Green marks the active tool and white the inactive one; the brush case swaps
                // them back.
                btnBrush.setColorFilter(Color.WHITE);
                btnEraser.setColorFilter(Color.GREEN);
                break;

            // revert
            case R.id.btn_revert: {
                brushDrawingView.undo();
                break;
            }

            // select brush
            case R.id.btn_brush: {
                loadBrushSettings();
                btnBrush.setColorFilter(Color.GREEN);
                btnEraser.setColorFilter(Color.WHITE);

                mRootSettingBrush.setVisibility(View.VISIBLE);
                // Applied 100 ms later, after the panel has been made visible, using the values
                // just reloaded from preferences.
                colorfulSeekBar.postDelayed(() -> {
                    colorfulSeekBar.setColor(brushColor);
                    colorfulSeekBar.setSize(brushSize);
                }, 100);
                brushDrawingView.setBrushDrawingMode(true);

                break;
            }
            // close draw container
            case R.id.btn_close_setting_draw: {
                saveBrushSettings();
                setVisibility(GONE);
                // Settings are saved before the overlay is removed, and showBrushButton must run
                // before the reference is cleared below.
                windowContainer.removeViewFromWindow(this);
                windowContainer.showBrushButton();
                windowContainer = null;
                break;
            }
        }
    }

    public void setWindowContainer(WindowContainer windowContainer) {
        this.windowContainer = windowContainer;
    }

    public void setDrawVisibility(int visibility) {
        rootSettingDraw.setVisibility(visibility);
    }
}

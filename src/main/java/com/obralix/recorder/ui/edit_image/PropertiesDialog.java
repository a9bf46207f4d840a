/*
 * Bottom sheet with a size slider and a color strip. Every progress change of the slider is
 * reported to the listener as the new size. A color tap closes the sheet and then reports the
 * color. setSelectedColor must be called before the view is created for the strip to mark that
 * color and scroll to it.
 */
package com.obralix.recorder.ui.edit_image;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.obralix.screen.recorder.R;

public class PropertiesDialog extends BottomSheetDialogFragment implements SeekBar.OnSeekBarChangeListener {
    private OnPropertiesChangedListener listener;
    /**
     * Read once in onViewCreated to preselect a swatch; later changes do not reach a strip that is
     * already shown.
     */
    private int selectedColor;

    public interface OnPropertiesChangedListener {
        void onSizeChanged(int size);

        void onColorChanged(int colorCode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bottom_properties_dialog, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView rvColors = view.findViewById(R.id.rvColors);
        SeekBar sbSize = view.findViewById(R.id.sbSize);
        sbSize.setOnSeekBarChangeListener(this);
        rvColors.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        rvColors.setHasFixedSize(true);
        ColorPickerAdapter colorPickerAdapter = new ColorPickerAdapter(getActivity(), selectedColor);
        // Picking a color does nothing when no listener is set. Otherwise dismiss() runs before the
        // listener receives the color.
        colorPickerAdapter.setListener(colorCode -> {
            if (listener != null) {
                dismiss();
                listener.onColorChanged(colorCode);
            }
        });
        rvColors.setAdapter(colorPickerAdapter);
        // The scroll is posted to run 100 ms later rather than while the view is still being set
        // up.
        rvColors.postDelayed(() -> rvColors.scrollToPosition(colorPickerAdapter.getSelectedPosition()), 100);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the size slider is handled. fromUser is ignored, so programmatic progress changes
        // are reported too.
        if (seekBar.getId() == R.id.sbSize) {
            if (listener != null) listener.onSizeChanged(progress);
        }
    }

    /**
     * Touch start and stop need no action, since the size is sent on every change.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void setListener(OnPropertiesChangedListener listener) {
        this.listener = listener;
    }
}

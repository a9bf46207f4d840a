/*
 * Horizontal palette adapter that draws one swatch per color and shows a check icon on the swatch
 * at selectedPosition. The public constructor uses the fixed defaultColors list and preselects the
 * first entry equal to the given color, leaving -1 when none matches. A tap records the position,
 * passes the color to the listener and redraws every row, so the icon moves to the new pick.
 */
package com.obralix.recorder.ui.edit_image;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obralix.screen.recorder.R;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerAdapter extends RecyclerView.Adapter<ColorPickerAdapter.ColorViewHolder> {
    private LayoutInflater inflater;
    private List<Integer> colors;
    /**
     * -1 means no swatch is selected; any other value is an index into colors.
     */
    private int selectedPosition = -1;
    private OnColorSelectedListener listener;
    private int initialColor;

    /**
     * Package-private constructor for an arbitrary list; with it, selectedPosition stays -1.
     */
    ColorPickerAdapter(Context context, List<Integer> colors) {
        inflater = LayoutInflater.from(context);
        this.colors = colors;
    }

    public ColorPickerAdapter(Context context, int initialColor) {
        // The default palette is built from the context before the initial color is searched for.
        this(context, ColorPickerAdapter.defaultColors(context));
        inflater = LayoutInflater.from(context);
        this.initialColor = initialColor;
        // Linear search for an exact ARGB match, where the first equal index wins. A color outside
        // the palette, such as a custom shade, leaves -1.
        for (int i = 0; i < colors.size(); i++) {
            if (this.initialColor == colors.get(i)) {
                selectedPosition = i;
                break;
            }
        }
    }

    public void setListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Fourteen colors in a fixed order: thirteen read from resources plus Color.BLACK. Each call
     * returns a new list.
     */
    public static List<Integer> defaultColors(Context context) {
        List<Integer> colors = new ArrayList<>();
        colors.add(ContextCompat.getColor(context, R.color.blue));
        colors.add(ContextCompat.getColor(context, R.color.brown));
        colors.add(ContextCompat.getColor(context, R.color.green));
        colors.add(ContextCompat.getColor(context, R.color.orange));
        colors.add(ContextCompat.getColor(context, R.color.red));
        colors.add(Color.BLACK);
        colors.add(ContextCompat.getColor(context, R.color.white));
        colors.add(ContextCompat.getColor(context, R.color.aqua));
        colors.add(ContextCompat.getColor(context, R.color.teal));
        colors.add(ContextCompat.getColor(context, R.color.navy));
        colors.add(ContextCompat.getColor(context, R.color.purple));
        colors.add(ContextCompat.getColor(context, R.color.header_bg));
        colors.add(ContextCompat.getColor(context, R.color.vang));
        colors.add(ContextCompat.getColor(context, R.color.color_bkg_popup));
        return colors;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_color_picker, parent, false);
        return new ColorViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int colorCode);
    }

    class ColorViewHolder extends RecyclerView.ViewHolder {
        View colorView;
        View selectedIcon;

        public ColorViewHolder(View itemView) {
            super(itemView);
            colorView = itemView.findViewById(R.id.color_picker_view);
            selectedIcon = itemView.findViewById(R.id.img_color_selected);
        }

        public void bind(final int position) {
            // Visibility is set on every bind because a recycled holder still carries the icon
            // state of the row it last showed.
            selectedIcon.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
            int colorCode = colors.get(position);
            colorView.setBackgroundColor(colorCode);
            itemView.setOnClickListener(v -> {
                selectedPosition = position;
                // The icon appears on the tapped row at once. notifyDataSetChanged then rebinds
                // all rows, which hides the icon on the previous pick.
                if (selectedIcon != null && selectedIcon.getVisibility() == View.GONE)
                    selectedIcon.setVisibility(View.VISIBLE);
                // The color is looked up through getAdapterPosition at click time, not through the
                // position captured at bind time.
                if (listener != null) listener.onColorSelected(colors.get(getAdapterPosition()));
                ColorPickerAdapter.this.notifyDataSetChanged();
            });
        }
    }
}

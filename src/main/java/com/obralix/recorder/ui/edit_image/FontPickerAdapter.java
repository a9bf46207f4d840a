/*
 * Lists font files for selection and draws each row's name in that font's own typeface. The
 * constructor may first copy the assets' fonts folder into files. It then builds one FontItem per
 * path from FontLoader.listFontFiles and flags the paths that end with the initial font code. A
 * tap moves the selected flag to the tapped item, redraws all rows, and reports the file name to
 * the listener.
 */
package com.obralix.recorder.ui.edit_image;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obralix.recorder.preferences.AppPreferences;
import com.obralix.photoeditor.FontLoader;
import com.obralix.recorder.util.FontUtils;
import com.obralix.screen.recorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FontPickerAdapter extends RecyclerView.Adapter<FontPickerAdapter.FontViewHolder> {
    private LayoutInflater inflater;
    private List<FontItem> fonts;
    private OnFontSelectedListener listener;
    /**
     * Index into fonts of the most recently flagged item, or -1 when no item is flagged.
     */
    int selectedPosition = -1;
    AppPreferences preferences;

    public FontPickerAdapter(Context context, String initialFont) {
        this.inflater = LayoutInflater.from(context);
        if (preferences == null)
            preferences = new AppPreferences(context);
        // Asset fonts are copied only when the preferences report they have not been copied yet.
        // Copy errors are printed, and listing continues with whatever files exist.
        if (!preferences.isFontCopied()) {
            try {
                FontUtils.copyAssetsToFiles(context, "fonts");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        List<String> fontPaths = FontLoader.listFontFiles(context);
        fonts = new ArrayList<>();
        for (int i = 0; i < fontPaths.size(); i++) {
            String fontPath = fontPaths.get(i);
            boolean selected = false;
            // A null or empty initial font selects nothing. Matching is by suffix, so "Sans.ttf"
            // matches both "/x/fonts/Sans.ttf" and "/x/fonts/OpenSans.ttf". Each match is flagged,
            // and selectedPosition keeps the last one.
            if (!TextUtils.isEmpty(initialFont)) {
                selected = fontPath.endsWith(initialFont);
            }
            if (selected)
                selectedPosition = i;
            fonts.add(new FontItem(fontPath, selected));
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public void onBindViewHolder(FontViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return fonts.size();
    }

    class FontViewHolder extends RecyclerView.ViewHolder {
        TextView fontNameView;

        public FontViewHolder(View itemView) {
            super(itemView);
            fontNameView = itemView.findViewById(R.id.tv_font);
        }

        public void bind(final int position) {
            FontItem font = fonts.get(position);
            File file = new File(font.getPath());
            // A missing file leaves the row exactly as it was last bound, with no new typeface,
            // name or click handler.
            if (!file.exists()) return;
            // The typeface is read from disk on every bind.
            Typeface typeface = Typeface.createFromFile(font.getPath());
            fontNameView.setTypeface(typeface);
            // The display name drops the extensions, so "Sans.ttf" shows as "Sans". replace
            // removes every occurrence of each string, not only the one at the end.
            fontNameView.setText(file.getName().replace(".ttf", "").replace(".otf", ""));
            // Flagged rows use colorPrimary; all other rows are black.
            fontNameView.setTextColor(font.selected ? ContextCompat.getColor(itemView.getContext(), R.color.colorPrimary) : Color.BLACK);
            itemView.setOnClickListener(v -> {
                // Clears the flag only on the item at selectedPosition before flagging the tapped
                // item.
                if (selectedPosition != -1)
                    fonts.get(selectedPosition).setSelected(false);
                selectedPosition = position;
                font.selected = true;
                FontPickerAdapter.this.notifyDataSetChanged();
                // Reports the bare file name with its extension, which AddTextDialog keeps as its
                // font code.
                if (listener != null) listener.onFontSelected(file.getName());
            });
        }
    }

    /**
     * A path plus a selection flag. The flag is mutable so that a tap can move it from one item to
     * another.
     */
    public static class FontItem {
        String path;
        boolean selected;

        public FontItem(String path, boolean selected) {
            this.path = path;
            this.selected = selected;
        }

        public String getPath() {
            return path;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    @Override
    public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_font_picker, parent, false);
        return new FontViewHolder(itemView);
    }

    public void setListener(OnFontSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnFontSelectedListener {
        void onFontSelected(String fontName);
    }
}

/*
 * Full-screen dialog for entering or editing a text layer's string, color and font. newInstance
 * packs the starting text, color, font code and two flags into the fragment arguments and shows
 * the dialog at once. onViewCreated reads those arguments back, sets the input box to single-line
 * or multi-line, and wires a color strip and a font strip; each pick updates both the preview and
 * the color or fontCode field. Tapping Done trims the text, refuses it when excludeEmoji is set
 * and FileNameUtils flags a character, and otherwise hands font code, text and color to the
 * listener before dismissing. onResume and onPause show and hide the soft keyboard around the
 * dialog's visible life.
 */
package com.obralix.recorder.ui.edit_image;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.KeyboardUtils;
import com.obralix.photoeditor.TextLayer;
import com.obralix.recorder.util.DialogUtils;
import com.obralix.recorder.util.FileNameUtils;
import com.obralix.photoeditor.FontLoader;
import com.obralix.screen.recorder.R;

public class AddTextDialog extends DialogFragment {

    /**
     * Tag under which the fragment is added to the support fragment manager.
     */
    public static final String TAG = AddTextDialog.class.getSimpleName();

    /**
     * These four fields are copied from the arguments in onViewCreated. After that, color and
     * fontCode change with each pick in the two strips, and Done delivers whatever they hold at
     * that moment.
     */
    private boolean multiline, excludeEmoji;
    private int color;
    private String fontCode;

    private EditText editText;
    private TextView doneView;
    /**
     * Set through setListener. Without it, Done neither delivers nor dismisses.
     */
    private OnTextAddedListener listener;

    @Override
    public void onPause() {
        super.onPause();
        // editText stays null until onViewCreated runs, so the keyboard steps are skipped when no
        // view was built.
        if (editText != null) {
            editText.clearFocus();
            // Failures while hiding the keyboard are logged and swallowed, so pausing still
            // completes.
            try {
                KeyboardUtils.hideSoftInput(editText);
                KeyboardUtils.hideSoftInput(getActivity());
            } catch (Exception e) {
                lib.util.AppLogger.logException(e);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (editText != null) {
            // Focus returns and the cursor moves to the end of the text. For example, with "Hello"
            // it sits at index 5.
            editText.requestFocus();
            editText.setSelection(editText.getText().toString().length());
            // The keyboard request is posted to run 200 ms later rather than while resume is still
            // in progress.
            editText.postDelayed(() -> KeyboardUtils.showSoftInput(editText), 200);
        }
    }

    public interface OnTextAddedListener {
        /**
         * fontCode is a picked font file's name, or the layer's starting code if no font was
         * picked. colorCode is the ARGB color, and inputText is already trimmed.
         */
        void onTextAdded(String fontCode, String inputText, int colorCode);
    }

    // Show dialog with provide text and text color
    public static AddTextDialog newInstance(AppCompatActivity activity, TextLayer textLayer, boolean excludeEmoji, boolean multiline) {
        // These keys must match the ones read back in onViewCreated.
        Bundle args = new Bundle();
        // The TextLayer itself is not kept; only its text, color and font code travel in the
        // arguments.
        args.putString("extra_input_text", textLayer.getText());
        args.putInt("extra_color_code", textLayer.getColor());
        args.putString("extra_font_code", textLayer.getFontCode());
        args.putBoolean("extra_exclude_emoji", excludeEmoji);
        args.putBoolean("extra_multiline_text", multiline);

        AddTextDialog dialogFragment = new AddTextDialog();
        dialogFragment.setArguments(args);
        // The fragment is shown before it is returned, so callers attach the listener to the
        // returned instance.
        dialogFragment.show(activity.getSupportFragmentManager(), TAG);
        return dialogFragment;
    }

    // Show dialog with a blank text layer and white text color
    public static AddTextDialog newInstance(AppCompatActivity activity, boolean excludeEmoji, boolean multiline) {
        TextLayer textLayer = new TextLayer();
        // An empty font code makes FontPickerAdapter preselect no font, and the same empty code is
        // passed to FontLoader for the preview.
        textLayer.setFontCode("");
        textLayer.setColor(Color.WHITE);
        return newInstance(activity, textLayer, excludeEmoji, multiline);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_text_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        excludeEmoji = getArguments().getBoolean("extra_exclude_emoji");
        multiline = getArguments().getBoolean("extra_multiline_text");
        color = getArguments().getInt("extra_color_code");
        fontCode = getArguments().getString("extra_font_code");

        editText = view.findViewById(R.id.add_text_edit_text);
        doneView = view.findViewById(R.id.add_text_done_tv);

        // Multi-line mode allows up to five lines with no IME action. Single-line mode shows the
        // Done action key.
        if (multiline) {
            editText.setSingleLine(false);
            editText.setImeOptions(EditorInfo.TYPE_NULL);
            editText.setMaxLines(5);
        } else {
            editText.setSingleLine(true);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setMaxLines(1);
        }
        RecyclerView rvColors = view.findViewById(R.id.add_text_color_picker_recycler_view);
        RecyclerView rvFonts = view.findViewById(R.id.add_text_font_picker_recycler_view);
        // Two layout managers are needed because a LinearLayoutManager can be attached to only one
        // RecyclerView.
        LinearLayoutManager colorLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        LinearLayoutManager fontLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        rvColors.setLayoutManager(colorLayoutManager);
        rvColors.setHasFixedSize(true);
        rvFonts.setLayoutManager(fontLayoutManager);
        rvFonts.setHasFixedSize(true);
        // The adapter marks the palette entry equal to color, if there is one, as selected.
        ColorPickerAdapter colorPickerAdapter = new ColorPickerAdapter(getActivity(), color);
        rvColors.setAdapter(colorPickerAdapter);
        // Each color pick is stored for Done and applied to the preview immediately.
        colorPickerAdapter.setListener(colorCode -> {
            color = colorCode;
            editText.setTextColor(color);
        });
        // Built with the application context. Its constructor may copy font assets into files and
        // then lists the font files.
        FontPickerAdapter fontPickerAdapter = new FontPickerAdapter(getActivity().getApplicationContext(), fontCode);
        // fontName is the picked file's name with its extension. It becomes the font code that
        // Done delivers, and it is loaded for the preview.
        fontPickerAdapter.setListener(fontName -> {
            fontCode = fontName;
            editText.setTypeface(FontLoader.loadTypeface(getContext(), fontName));
        });
        rvFonts.setAdapter(fontPickerAdapter);
        // Scrolls only when the starting font matched a listed file; -1 means no match.
        if (fontPickerAdapter.getSelectedPosition() != -1)
            rvFonts.scrollToPosition(fontPickerAdapter.getSelectedPosition());

        // Text, color and typeface are applied after the strips are wired, using the arguments and
        // the current fields.
        editText.setText(getArguments().getString("extra_input_text"));
        editText.setTextColor(color);
        editText.setTypeface(FontLoader.loadTypeface(getContext(), fontCode));

        doneView.setOnClickListener(v -> {
            try {
                KeyboardUtils.hideSoftInput(editText);
                KeyboardUtils.hideSoftInput(getActivity());
            } catch (Exception e) {
                lib.util.AppLogger.logException(e);
            }

            // Trimmed, so "  hi  " is delivered as "hi". An entry of only spaces becomes the empty
            // string and is still delivered.
            final String inputText = editText.getText().toString().trim();
            // With excludeEmoji set, text that FileNameUtils reports as holding invalid characters
            // is refused with an alert, and the dialog stays open.
            if (excludeEmoji && FileNameUtils.containsInvalidCharacters(inputText)) {
                DialogUtils.showAlertDialog(getActivity(), "", getString(R.string.input_text_contain_invalid_character));
                return;
            }
            // Without a listener, Done only hides the keyboard. Nothing is delivered and dismiss() is
            // not called.
            if (listener != null) {
                listener.onTextAdded(fontCode, inputText, color);
                dismiss();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Each time onStart() runs, the window is stretched to full screen with a transparent
            // background. This is skipped when getDialog() returns null.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Must be called on the instance returned by newInstance for Done to deliver and close.
     */
    public void setListener(OnTextAddedListener listener) {
        this.listener = listener;
    }

}

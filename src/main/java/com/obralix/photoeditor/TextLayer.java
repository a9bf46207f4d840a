package com.obralix.photoeditor;

import android.view.View;

/**
 * State of one text layer: its text, colour, font file name, and the view that shows it.
 * The font is one field under two names: PhotoEditorView writes it as the font family and the
 * text dialog reads it back as the font code.
 */
public class TextLayer {
    private String text;
    private int color;
    private String fontFamily;
    private View view;
    private int viewId;

    public TextLayer() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public String getFontCode() {
        return fontFamily;
    }

    public void setFontCode(String fontCode) {
        this.fontFamily = fontCode;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public int getViewId() {
        return viewId;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }
}

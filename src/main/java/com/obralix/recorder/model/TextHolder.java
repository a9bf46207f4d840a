/*
 * Wraps one string given at construction and returns it from getText.
 */
package com.obralix.recorder.model;

public class TextHolder {
    String text;

    public TextHolder(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}

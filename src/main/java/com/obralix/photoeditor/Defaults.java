package com.obralix.photoeditor;

public class Defaults {
    /**
     * Starting brush stroke width in pixels, within the properties sheet's size range.
     */
    public static final int BRUSH_SIZE = 20;
}

/*
 * Finds .ttf and .otf files in the app's private fonts directory and loads one of them as a
 * Typeface by its file name.
 */
package com.obralix.photoeditor;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FontLoader {
    /**
     * Matches the whole file name, extension included (e.g. "Roboto.ttf"), case-sensitively.
     * Returns null when no listed file matches or the directory is missing.
     */
    public static Typeface loadTypeface(Context context, String fontName){
        List<String> fontFiles = listFontFiles(context);
        for(String filePath : fontFiles){
           File file = new File(filePath);
           if(file.getName().equals(fontName)){
               return Typeface.createFromFile(file);
           }
        }
        return null;
    }
    public static List<String> listFontFiles(Context context){
        List<String> list = new ArrayList<>();

        File dir = new File(context.getFilesDir().getPath() + "/fonts");
        File[] files = dir.listFiles();
        // the fonts directory may not exist yet
        if (files == null) {
            return list;
        }
        for (File f : files) {
            String trimmed = f.getAbsolutePath().trim();
            // The extension check is case-sensitive, so a file ending in ".TTF" is skipped.
            if (trimmed.endsWith(".ttf") || trimmed.endsWith(".otf")) {
                list.add(trimmed);
            }
        }

        return list;
    }
}

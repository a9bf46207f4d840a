/*
 * Finds and loads .ttf and .otf fonts kept in the app's private files directory under "fonts", and
 * copies an asset tree into that directory. findFontFile and loadTypeface both scan the list from
 * listFontFiles on every call, one matching by path suffix and the other by exact file name.
 * copyAssetsToFiles walks assets recursively and records in AppPreferences that fonts were copied.
 */
package com.obralix.recorder.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.obralix.recorder.preferences.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FontUtils {
    /**
     * A missing or unreadable fonts directory makes listFiles return null, which gives an empty
     * list. The suffix check is case-sensitive, so ".TTF" files are skipped.
     */
    public static List<String> listFontFiles(Context context) {
        List<String> fonts = new ArrayList<>();
        String rootPath = context.getFilesDir().getPath();
        File[] files = new File(rootPath + "/fonts").listFiles();
        for (File file : files == null ? new File[0] : files) {
            String path = file.getAbsolutePath().trim();
            if (path.endsWith(".ttf") || path.endsWith(".otf")) {
                fonts.add(path);
            }
        }

        return fonts;
    }

    public static String findFontFile(Context context, String name) {
        if (TextUtils.isEmpty(name))
            return null;
        for (String file : listFontFiles(context)) {
            // This is a suffix test on the full path, so the name "a.ttf" also matches
            // ".../fonts/Xa.ttf"; the first file in listFiles order wins.
            if (file.endsWith(name)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Matches the exact file name, unlike findFontFile; returns null when no font matches.
     */
    public static Typeface loadTypeface(Context context, String name) {
        for (String path : listFontFiles(context)) {
            File file = new File(path);
            if (file.getName().equals(name)) {
                return Typeface.createFromFile(file);
            }
        }
        return null;
    }

    /**
     * AssetManager.list returns an empty array both for a plain file and for a missing path, so
     * either is copied as a single file; a non-empty listing is treated as a directory, created
     * under filesDir and recursed into. An empty path means the asset root. Returns true or
     * throws; it never returns false.
     */
    public static boolean copyAssetsToFiles(Context context, String path) throws Exception {
        AssetManager assetManager = context.getAssets();
        String assets[] = null;
        LogUtils.d("Copying " + path + " to " + context.getFilesDir());
        assets = assetManager.list(path);
        if (assets.length == 0) {
            copyAssetFile(assetManager, path, context.getFilesDir());
        } else {
            File fileOrDirectory = new File(context.getFilesDir(), path);
            // The directory has to exist before its children are copied, because copyAssetFile's
            // FileOutputStream does not create parent directories.
            fileOrDirectory.mkdirs();
            for (String asset : assets) {
                String childPath;
                if (!path.equals(""))
                    childPath = path + File.separator + asset;
                else
                    childPath = asset;

                copyAssetsToFiles(context, childPath);
            }
            // Runs after every directory that is copied, nested ones included, not just once at
            // the top.
            new AppPreferences(context).setFontCopied();
        }
        return true;
    }

    /**
     * Read file content in assets to file in dir
     */
    private static void copyAssetFile(AssetManager assetManager, String fileName, File dir)
            throws IOException {
        InputStream in = assetManager.open(fileName);
        // The asset path is reused as a relative path under dir, so the copy mirrors the asset
        // tree's layout.
        OutputStream out = new FileOutputStream(new File(dir, fileName));
        byte[] buffer = new byte[16 * 1024];
        int read;
        // Copies 16 KB chunks until read returns -1 at end of stream.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        out.flush();
        out.close();
    }
}

package com.obralix.recorder.util;

/**
 * Checks on names the user types (file names, text drawn into pictures).
 */
public class FileNameUtils {
    private static final String RESERVED_CHARS = "\\/:*?\"<>|";

    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * True for emoji and other pictographs (surrogate pairs, symbol characters) and control
     * characters.
     */
    public static boolean containsInvalidCharacters(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int type = Character.getType(c);
            if (Character.isSurrogate(c) || type == Character.OTHER_SYMBOL || type == Character.CONTROL) {
                return true;
            }
        }
        return false;
    }

    /**
     * A file name: not empty, none of \ / : * ? " < > | and no invalid characters.
     */
    public static boolean isValidName(String name) {
        if (isEmpty(name)) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            if (RESERVED_CHARS.indexOf(name.charAt(i)) >= 0) {
                return false;
            }
        }
        return !containsInvalidCharacters(name);
    }
}

/*
 * Holds build-time switches as constants: debug on, analytics off.
 */
package com.obralix.recorder;

public final class BuildFlags {
    static {
        Boolean.parseBoolean("false");
    }

    public static final boolean IS_DEBUG = Boolean.parseBoolean("true");
    public static final boolean ENABLE_ANALYTICS = Boolean.parseBoolean("false");
}

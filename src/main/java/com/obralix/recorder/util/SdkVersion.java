/*
 * Reports whether the device's API level is at least Jelly Bean MR1 or MR2, through one shared
 * comparison with Build.VERSION.SDK_INT.
 */
package com.obralix.recorder.util;

import android.os.Build;

public final class SdkVersion {

    private static final boolean isSdkAtLeast(int sdkVersion) {
        return Build.VERSION.SDK_INT >= sdkVersion;
    }

    public static boolean isAtLeastJellyBeanMr2() {
        return isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2);
    }

    public static boolean isAtLeastJellyBeanMr1() {
        return isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1);
    }

}

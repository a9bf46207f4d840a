package com.obralix.recorder.ui.ui.fab;

/**
 * Sizes shared by the bubbles and the fan menu.
 */
public class FabDefaults {
    static final int BUBBLE_SIZE_DP = 54;
    static final int MENU_BUTTON_SIZE_DP = 36;

    /**
     * Offset in dp that centres the 36dp menu anchor inside the 54dp bubble.
     */
    public static int getDefaultValue() {
        return (BUBBLE_SIZE_DP - MENU_BUTTON_SIZE_DP) / 2;
    }
}

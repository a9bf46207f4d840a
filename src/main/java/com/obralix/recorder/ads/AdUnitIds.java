/*
 * Holds five arrays of ad unit id strings, three in each. They are interface constants, so each
 * field is implicitly public, static and final.
 */
package com.obralix.recorder.ads;

public interface AdUnitIds {

    /**
     * Only the array reference is final; its elements can still be reassigned at runtime.
     */
    String[] primaryUnitIds = {
            "YOUR_AD_UNIT_ID_1_1",
            "YOUR_AD_UNIT_ID_1_2",
            "YOUR_AD_UNIT_ID_1_3",
    };

    String[] secondaryUnitIds = {
            "YOUR_AD_UNIT_ID_2_1",
            "YOUR_AD_UNIT_ID_2_2",
            "YOUR_AD_UNIT_ID_2_3",
    };

    String[] tertiaryUnitIds = {
            "YOUR_AD_UNIT_ID_3_1",
            "YOUR_AD_UNIT_ID_3_2",
            "YOUR_AD_UNIT_ID_3_3",
    };

    String[] quaternaryUnitIds = {
            "YOUR_AD_UNIT_ID_4_1",
            "YOUR_AD_UNIT_ID_4_2",
            "YOUR_AD_UNIT_ID_4_3",
    };

    String[] quinaryUnitIds = {
            "YOUR_AD_UNIT_ID_5_1",
            "YOUR_AD_UNIT_ID_5_2",
            "YOUR_AD_UNIT_ID_5_3",
    };

}

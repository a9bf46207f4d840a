/*
 * Serializable holder for one link that Gson reads from the JSON key moreapp.
 */
package com.obralix.recorder.model2;

import java.io.Serializable;

public class MoreApps implements Serializable {

    @com.google.gson.annotations.SerializedName("moreapp")
    public String moreAppLink;
}

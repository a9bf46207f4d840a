package com.obralix.recorder.model2;

import java.io.Serializable;

/**
 * Implements Serializable, so the link travels with Java serialization of the object.
 */
public class MoreApps implements Serializable {

    @e.b.c.x.c_2("moreapp")
    public String moreAppLink;
}

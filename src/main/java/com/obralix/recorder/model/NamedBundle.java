/*
 * Pairs a name with an optional Bundle of extras. The one-argument constructor leaves extras null
 * until setExtras is called, and only the extras can change after construction.
 */
package com.obralix.recorder.model;

import android.os.Bundle;

public class NamedBundle {
    private String name;
    private Bundle extras;

    public NamedBundle(String name, Bundle extras) {
        this.name = name;
        this.extras = extras;
    }

    public String getName() {
        return name;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public NamedBundle(String name) {
        this.name = name;
    }
}

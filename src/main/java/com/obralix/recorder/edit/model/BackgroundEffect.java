/*
 * Model type that Effect holds as the payload of its type 6 edit.
 */
package com.obralix.recorder.edit.model;

public class BackgroundEffect {
    public String getSource() {
        throw null;
    }
}

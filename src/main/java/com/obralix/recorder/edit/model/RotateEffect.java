/*
 * Holds the rotation value that Effect passes to VideoUtils.buildRotateArgs for its rotate edit;
 * it is 0 until set.
 */
package com.obralix.recorder.edit.model;

public class RotateEffect {

    private int rotation;

    public int getRotation() {
        return rotation;
    }

    @Override
    public String toString() {
        return "RotateEffect{" +
                "rotate=" + rotation +
                '}';
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }
}

/*
 * Contract for objects that report an integer id through getId.
 */
package com.obralix.recorder.common;

public interface Identifiable<T extends Identifiable> {

    int getId();
}

/*
 * A class with one method, onEvent, that takes a LifecycleEvent.
 */
package com.obralix.recorder.lifecycle;

public class LifecycleObserver {

    public void onEvent(LifecycleEvent event) {
        throw null;
    }
}

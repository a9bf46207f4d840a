/*
 * Six lifecycle stages, from creation through start, resume, pause and stop to destruction.
 */
package com.obralix.recorder.lifecycle;

public enum LifecycleEvent {
    ON_CREATE,
    ON_START,
    ON_RESUME,
    ON_PAUSE,
    ON_STOP,
    ON_DESTROY,
}

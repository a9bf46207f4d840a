package com.obralix.recorder.util.frame;

/**
 * Receives the encoded frames a recorder writes (RecorderBase.setOutputListener).
 */
public interface FrameListener {
    void onFrame(byte[] data, long ptsUs);
}

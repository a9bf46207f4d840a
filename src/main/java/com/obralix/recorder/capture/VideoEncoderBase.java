package com.obralix.recorder.capture;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * Encoder lookup shared by the recorder and the resolution labels.
 */
public class VideoEncoderBase {

    /**
     * Returns the first encoder in the device's regular codec list that handles the given mime type
     * (compared without case), or null when there is none.
     */
    public static MediaCodecInfo findEncoder(String mimeType) {
        MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        for (MediaCodecInfo info : infos) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return info;
                }
            }
        }
        return null;
    }
}

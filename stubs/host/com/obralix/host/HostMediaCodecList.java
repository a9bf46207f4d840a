package com.obralix.host;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Stands for the device's codec list (host stand-in, test class path only).
 * Robolectric's MediaCodecList is empty until ShadowMediaCodecList.addCodec(...) is called, and it is reset
 * after every test. This subclass puts one software AVC encoder (up to 1920x1920) and an AAC encoder in the
 * list whenever it is asked while empty, so app code that looks up "video/avc" works in every test,
 * even from Application.onCreate. Tests can still call addCodec()/reset() themselves.
 */
@Implements(MediaCodecList.class)
public class HostMediaCodecList extends ShadowMediaCodecList {
    public static final int MAX_SIZE = 1920;

    @Implementation
    protected static int native_getCodecCount() {
        int n = ShadowMediaCodecList.native_getCodecCount();
        if (n > 0) return n;
        addCodec(avcEncoder(MAX_SIZE, MAX_SIZE));
        addCodec(aacEncoder());
        return ShadowMediaCodecList.native_getCodecCount();
    }

    public static MediaCodecInfo avcEncoder(int maxWidth, int maxHeight) {
        MediaFormat f = new MediaFormat();
        f.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        f.setInteger(MediaFormat.KEY_WIDTH, maxWidth);   // MediaCodecInfoBuilder: width range = [1, width]
        f.setInteger(MediaFormat.KEY_HEIGHT, maxHeight); // (KEY_MAX_* alone is ignored: range stays [.., 4096])
        return MediaCodecInfoBuilder.newBuilder()
                .setName("c2.android.avc.encoder")
                .setIsEncoder(true)
                .setIsSoftwareOnly(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(f)
                        .setIsEncoder(true)
                        .setProfileLevels(new CodecProfileLevel[] {level(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCLevel41),
                                level(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel41)})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build();
    }

    public static MediaCodecInfo aacEncoder() {
        MediaFormat f = new MediaFormat();
        f.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        return MediaCodecInfoBuilder.newBuilder()
                .setName("c2.android.aac.encoder")
                .setIsEncoder(true)
                .setIsSoftwareOnly(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(f)
                        .setIsEncoder(true)
                        .setProfileLevels(new CodecProfileLevel[] {level(CodecProfileLevel.AACObjectLC, 0)})
                        .build())
                .build();
    }

    private static CodecProfileLevel level(int profile, int level) {
        CodecProfileLevel p = new CodecProfileLevel();
        p.profile = profile;
        p.level = level;
        return p;
    }
}

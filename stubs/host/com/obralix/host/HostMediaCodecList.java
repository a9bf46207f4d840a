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
 * Stands for the device's codec list (MediaCodecList of the platform's media service) under Robolectric, where
 * it is empty until a test adds codecs and is reset after every test. Whenever it is read while empty it gets
 * what a phone has: a software AVC encoder (sizes up to 1920x1920) and an AAC encoder.
 */
@Implements(MediaCodecList.class)
public class HostMediaCodecList extends ShadowMediaCodecList {
    private static final int MAX_SIZE = 1920;

    @Implementation
    protected static int native_getCodecCount() {
        int count = ShadowMediaCodecList.native_getCodecCount();
        if (count > 0) return count;
        addCodec(avcEncoder());
        addCodec(aacEncoder());
        return ShadowMediaCodecList.native_getCodecCount();
    }

    private static MediaCodecInfo avcEncoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        format.setInteger(MediaFormat.KEY_WIDTH, MAX_SIZE);   // MediaCodecInfoBuilder: width range = [1, width]
        format.setInteger(MediaFormat.KEY_HEIGHT, MAX_SIZE);  // (KEY_MAX_* alone is ignored: range stays [.., 4096])
        return MediaCodecInfoBuilder.newBuilder()
                .setName("c2.android.avc.encoder")
                .setIsEncoder(true)
                .setIsSoftwareOnly(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(true)
                        .setProfileLevels(new CodecProfileLevel[] {level(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCLevel41),
                                level(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel41)})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build();
    }

    private static MediaCodecInfo aacEncoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        return MediaCodecInfoBuilder.newBuilder()
                .setName("c2.android.aac.encoder")
                .setIsEncoder(true)
                .setIsSoftwareOnly(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(true)
                        .setProfileLevels(new CodecProfileLevel[] {level(CodecProfileLevel.AACObjectLC, 0)})
                        .build())
                .build();
    }

    private static CodecProfileLevel level(int profile, int level) {
        CodecProfileLevel profileLevel = new CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = level;
        return profileLevel;
    }
}

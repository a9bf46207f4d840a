/*
 * String keys for intent extras; the sending and receiving screens must use the same field for a
 * value to be found.
 */
package com.obralix.recorder.common;

public class IntentKeys {
    public static String VIDEO_PATH_INTENT = "video_path_intent";
    public static String VIDEO_SINGLE_INTENT = "video_single_intent";
    public static String IMAGE_PATH_INTENT = "image_path_intent";
    public static String IMAGE_SINGLE_INTENT = "image_single_intent";
    public static String IMAGE_ID_INTENT = "image_id_intent";
    public static String MEDIA_PICKER_TYPE = "media_picker_type";
    public static String VIDEO_INTENT = "video_intent";
}

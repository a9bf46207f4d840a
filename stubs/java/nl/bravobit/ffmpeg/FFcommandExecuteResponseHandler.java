/*
 * Stand-in for nl.bravobit.ffmpeg.FFcommandExecuteResponseHandler of the Bravobit android-ffmpeg
 * wrapper (not served by any registry): the callbacks of one ffmpeg run. Written from the app's
 * calls only.
 */
package nl.bravobit.ffmpeg;

public interface FFcommandExecuteResponseHandler {
    void onStart();

    void onProgress(String message);

    void onFailure(String message);

    void onSuccess(String message);

    void onFinish();
}

/*
 * Stand-in for nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler of the Bravobit android-ffmpeg
 * wrapper (not served by any registry): a handler whose callbacks do nothing until overridden.
 */
package nl.bravobit.ffmpeg;

public class ExecuteBinaryResponseHandler implements FFcommandExecuteResponseHandler {
    @Override
    public void onStart() {
    }

    @Override
    public void onProgress(String message) {
    }

    @Override
    public void onFailure(String message) {
    }

    @Override
    public void onSuccess(String message) {
    }

    @Override
    public void onFinish() {
    }
}

/*
 * Stand-in for nl.bravobit.ffmpeg.FFtask of the Bravobit android-ffmpeg wrapper (not served by
 * any registry): one running ffmpeg command.
 */
package nl.bravobit.ffmpeg;

public interface FFtask {
    boolean isProcessCompleted();

    boolean killRunningProcess();
}

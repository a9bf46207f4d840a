/*
 * Stand-in for nl.bravobit.ffmpeg.FFmpeg of the Bravobit android-ffmpeg wrapper (not served by
 * any registry). Instead of the wrapper's bundled binary it runs the machine's ffmpeg
 * (/usr/bin/ffmpeg) with the caller's arguments as given, no shell. As in the wrapper: onStart is
 * called before execute returns; every stderr line (progress lines end in '\r') goes to onProgress
 * on the main looper; at exit onSuccess (exit code 0) or onFailure gets the whole output, then
 * onFinish; a killed task gets no further callbacks.
 */
package nl.bravobit.ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each execute starts one Task thread, which launches the process while holding the task's lock,
 * so a kill that comes first stops the launch. The thread then splits stderr on '\r' and '\n' into
 * lines and posts every callback to the main looper, where each callback checks the killed flag as
 * it runs. getInstance ignores its context, unlike the wrapper, which needs the context to find
 * its bundled binary.
 */
public class FFmpeg {
    static final String BINARY = "/usr/bin/ffmpeg";
    private static FFmpeg instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    public boolean isSupported() {
        return new File(BINARY).canExecute();
    }

    public FFtask execute(String[] cmd, FFcommandExecuteResponseHandler handler) {
        Task task = new Task(cmd, handler);
        handler.onStart();
        task.start();
        return task;
    }

    public boolean isCommandRunning(FFtask task) {
        return task != null && !task.isProcessCompleted();
    }

    public boolean killRunningProcesses(FFtask task) {
        return task != null && task.killRunningProcess();
    }

    private class Task extends Thread implements FFtask {
        private final String[] cmd;
        private final FFcommandExecuteResponseHandler handler;
        private volatile Process process;
        private volatile boolean completed;
        private volatile boolean killed;

        Task(String[] cmd, FFcommandExecuteResponseHandler handler) {
            this.cmd = cmd;
            this.handler = handler;
        }

        @Override
        public void run() {
            List<String> command = new ArrayList<>();
            command.add(BINARY);
            command.addAll(Arrays.asList(cmd));
            StringBuilder output = new StringBuilder();
            int exitCode;
            try {
                synchronized (this) {
                    if (killed) return;
                    process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                }
                process.getOutputStream().close();
                Reader err = new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8);
                StringBuilder line = new StringBuilder();
                int c;
                while ((c = err.read()) != -1) {
                    if (c == '\r' || c == '\n') {
                        if (line.length() > 0) {
                            deliver(line.toString(), output);
                            line.setLength(0);
                        }
                    } else {
                        line.append((char) c);
                    }
                }
                if (line.length() > 0) deliver(line.toString(), output);
                exitCode = process.waitFor();
            } catch (IOException | InterruptedException e) {
                output.append(e).append("\n");
                exitCode = -1;
            }
            completed = true;
            String result = output.toString();
            boolean success = exitCode == 0;
            mainHandler.post(() -> {
                if (killed) return;
                if (success) {
                    handler.onSuccess(result);
                } else {
                    handler.onFailure(result);
                }
                handler.onFinish();
            });
        }

        private void deliver(String line, StringBuilder output) {
            output.append(line).append("\n");
            mainHandler.post(() -> {
                if (!killed) handler.onProgress(line);
            });
        }

        @Override
        public boolean isProcessCompleted() {
            return completed;
        }

        @Override
        public synchronized boolean killRunningProcess() {
            killed = true;
            completed = true;
            if (process != null) {
                process.destroy();
            }
            return true;
        }
    }
}

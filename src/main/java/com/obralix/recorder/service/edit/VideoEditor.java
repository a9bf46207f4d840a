/*
 * Runs a CropEffect session through ffmpeg or through a MediaExtractor and MediaMuxer copy, and
 * reports to one EditCallback. edit stores the session, selects the current effect and starts a
 * 500 ms progress tick; it must run before the other methods, which read that shared state. In the
 * ffmpeg chain, each finished effect is removed and the next is taken from the end of the list,
 * until the list is empty and the result is reported. The shared progress field is written by
 * ffmpeg output parsing or by the muxer loop, and the tick reads it. stop sets a flag that ends
 * the muxer loop, kills the running command and deletes the current output.
 */
package com.obralix.recorder.service.edit;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Handler;
import android.util.Log;

import com.obralix.recorder.capture.MediaFiles;
import com.obralix.recorder.model2.CropEffect;
import com.obralix.recorder.edit.model.Effect;
import com.obralix.recorder.util.DeviceUtils;
import com.obralix.recorder.util.FileNameUtils;
import com.obralix.recorder.util.VideoUtils;

import lib.util.AppLogger;
import lib.util.ListUtils;
import lib.utils.media.MediaScanner;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;
import nl.bravobit.ffmpeg.FFtask;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a session's effects one after another, either as ffmpeg commands or as a
 * MediaExtractor/MediaMuxer trim. Results go to the EditCallback.
 */
public class VideoEditor {
    private FFmpeg             ffmpeg;
    private Context                 context;
    private List<Effect> effects;
    /**
     * The session being edited; its selected flag is reused to pass the audio check result into
     * buildCommands.
     */
    private CropEffect     cropEffect;
    /**
     * The effect being processed, always taken from the end of effects by updateCurrentEffect.
     */
    private Effect         currentEffect;
    private EditCallback            callback;
    private Handler                 handler;
    private Pattern                 timePattern;
    private FFtask             command;
    /**
     * Set by the last ffmpeg onSuccess or onFailure, then read in onFinish to report the final
     * result.
     */
    private boolean                 success;
    /**
     * Read by the muxer loop on its worker thread and by stopTrim, so a stopped trim ends early
     * and is reported as failed.
     */
    private boolean                 stopped;
    /**
     * On the ffmpeg path this holds elapsed seconds; on the muxer path it holds a percentage.
     * progressRunnable converts it according to the path in use.
     */
    private long                    progress;

    public interface EditCallback {
        void onProgress(int type, int progress);

        void onStart(long id); // id is source Id

        void onResult(Effect currentEffect, boolean isSuccess);

        void onError(Throwable e);
    }

    public VideoEditor(Context context) {
        // The no-argument Handler uses the looper of the thread that builds the editor, so
        // progress ticks run on that thread.
        handler = new Handler();
        // The pattern captures the digits, letters and colons after "time="; it stops at a dot, so
        // fractions of a second are dropped.
        timePattern = Pattern.compile("time=([\\d\\w:]+)");
        init(context);
    }

    private void deleteCurrentOutput() {
        if (currentEffect != null) {
            // The output file is deleted and then scanned, so the media store also drops its
            // entry.
            File f = new File(currentEffect.getPathOutSource());
            if (f.exists()) {
                f.delete();
            }
            MediaScanner.scan(context,
                    ListUtils.getUri(context, currentEffect.getPathOutSource()));
        }
    }

    private boolean isAudioOnlyType() {
        int type = currentEffect.getEffectType();
        return (type == 1 || type == 4 || type == 7);
    }

    private boolean needsMuxerTrim() {
        // Only effect type 1 with a length above lengthThreshold (15000) takes the muxer path;
        // shorter type 1 effects go through ffmpeg.
        return currentEffect.getEffectType() == 1 && currentEffect.getLength() > lengthThreshold;
    }

    private void extractAudio() {
        cancelCommand();
        String[] command = VideoUtils.buildExtractAudioArgs(cropEffect.getPath());
        try {
            this.command = ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(String message) {
                    Log.d("EditCore", "onProgress : " + message);
                    // The check waits for the final stream-size summary of the probe command,
                    // which names video, audio, subtitle and other streams.
                    if (message.contains("video")
                            && message.contains("audio")
                            && message.contains("subtitle")
                            && message.contains("other streams")) {
                        cancelCommand();
                        // The summary is split at "kB", and the digits in the piece holding
                        // "audio:" give the audio size. For example, "audio:512" gives 512, which
                        // is above 0, so selected becomes false; 0 sets it to true.
                        String[] extractMsg = message.split("kB");
                        Log.d("EditCore", Arrays.toString(extractMsg));
                        for (String extract : extractMsg) {
                            if (extract.contains("audio:")) {
                                Long sizeByte = Long.valueOf(extract.replaceAll("(\\D)", ""));
                                Log.d("EditCore", sizeByte + "");
                                if (sizeByte > 0) {
                                    cropEffect.setSelected(false);
                                } else {
                                    cropEffect.setSelected(true);
                                }
                                // The audio check only decides the flag. After it, the probe is
                                // cancelled and the real command for the current effect runs.
                                runCurrentCommand();
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onFailure(String message) {
                    Log.e("EditCore", "onFailure : " + message);
                    if (VideoEditor.this.command != null && ffmpeg.isCommandRunning(VideoEditor.this.command)) {
                        ffmpeg.killRunningProcesses(VideoEditor.this.command);
                    }
                    // An input with no audio stream fails the probe with this message; it is
                    // treated as a zero-size result, and the edit continues.
                    if (message.contains("Stream map '0:a' matches no streams.")) {
                        cropEffect.setSelected(true);
                        runCurrentCommand();
                    } else {
                        // Any other probe failure ends the edit: the tick stops and the current
                        // effect is reported as failed.
                        handler.removeCallbacks(progressRunnable);
                        callback.onResult(currentEffect, false);
                    }
                }

                @Override
                public void onSuccess(String message) {
                    Log.d("EditCore", "onSuccess : " + message);
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (Exception e) {
            handler.removeCallbacks(progressRunnable);
            e.printStackTrace();
            callback.onError(e);
        }
    }

    private void startProgressTimer() {
        handler.post(progressRunnable);
    }

    private void runCurrentCommand() {
        if (ffmpeg == null) {
            return;
        }

        // Any earlier command still running is killed first, so only one ffmpeg process works on
        // the session.
        if (command != null && ffmpeg.isCommandRunning(command)) {
            ffmpeg.killRunningProcesses(command);
        }

        try {
            Effect effect = currentEffect;
            // Only the first command array is run, and the selected flag from the audio check
            // decides how buildCommands builds it.
            final String[] cmd = effect.buildCommands(cropEffect.isSelected()).get(0);
            Log.e("EditCore", "cmd : " + Arrays.toString(cmd));
            final String generatedFile = effect.getPathOutSource();
            // An old file at the output path is removed before the run, so the existence check in
            // onFinish only sees this run's output.
            deleteFile(generatedFile);
            command = ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                    Log.d("EditCore", "onStart: ");
                    callback.onStart(cropEffect.getSourceId());
                }

                @Override
                public void onProgress(String message) {
                    Log.d("EditCore", "onProgress: " + message);
                    if (message.contains("time")) {
                        // Only progress lines carrying a time value update progress, and parseTime
                        // turns them into seconds.
                        progress = parseTime(message);
                    }
                }

                @Override
                public void onFailure(String message) {
                    success = false;
                    cancelCommand();
                    if (callback != null) {
                        callback.onResult(effect, false);
                    }
                    Log.e("EditCore", "onFailure: " + message);
                }

                @Override
                public void onSuccess(String message) {
                    success = true;
                    Log.d("EditCore", "onSuccess: " + message);
                }

                @Override
                public void onFinish() {
                    Log.d("EditCore", "onFinish: ");
                    cancelCommand();
                    // The finished effect is removed. If any are left, the next one is chosen from
                    // the end of the list, given a new output path and run on the same source
                    // path.
                    effects.remove(effect);
                    if (effects.size() > 0) {
                        updateCurrentEffect();
                        runCurrentCommand();
                    } else {
                        File results = new File(generatedFile);
                        // The last effect's result depends on its output file. A missing file is
                        // reported as failed even when ffmpeg reported success.
                        if (results.exists()) {
                            effect.stampCreated();
                            callback.onResult(effect, success);
                            handler.removeCallbacks(progressRunnable);
                        } else {
                            AppLogger.log("The output file " + generatedFile + " doesn't exist.");
                            callback.onResult(effect, false);
                            handler.removeCallbacks(progressRunnable);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // If the command cannot start, the progress timer stops so that no ticks follow, and the
            // caller is told.
            handler.removeCallbacks(progressRunnable);
            Log.e("EditCore", "FFmpegCommandAlreadyRunningException : " + e.getMessage());
            e.printStackTrace();
            callback.onError(e);
        }
    }

    private void stopTrim() {
        Log.e("EditCore", "Stop trim.");
        if (currentEffect != null) {
            currentEffect.stampCreated();
            if (stopped) {
                callback.onResult(currentEffect, false);
            } else {
                callback.onResult(currentEffect, true);
            }
        }
        handler.removeCallbacks(progressRunnable);
    }

    private void cancelCommand() {
        if (command != null && ffmpeg != null) {
            if (ffmpeg.isCommandRunning(command)) {
                ffmpeg.killRunningProcesses(command);
            }
        }
    }

    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            // Nothing is reported until progress rises above 0. The tick posts itself again every
            // 500 ms until removeCallbacks stops it.
            if (callback != null && progress > 0) {
                if (needsMuxerTrim()) {
                    callback.onProgress(currentEffect.getEffectType(), (int) progress);
                } else {
                    // Seconds are scaled against the effect duration. For example, 30 elapsed
                    // seconds with a duration of 60000 gives 30 * 100000 / 60000 = 50.
                    callback.onProgress(currentEffect.getEffectType(), (int) (progress * 100000L / currentEffect.getDuration()));
                }
            }
            handler.postDelayed(this, 500);
        }
    };

    private void updateCurrentEffect() {
        Log.e("EditCore", "updateCurrentEffect " + effects.size());
        if (!ListUtils.isEmpty(effects)) {
            // The last list element becomes current, so effects are processed from the end of the
            // list to the front.
            currentEffect = effects.get(effects.size() - 1);
            currentEffect.setPathInSource(cropEffect.getPath());
            currentEffect.setNameOutput(currentEffect.getEffectName() + "_VD_" + System.currentTimeMillis());
            // The output name joins the effect name, "_VD_" and the current time in milliseconds,
            // so each effect gets a new mp4 in the recording directory.
            currentEffect.setPathOutSource(MediaFiles.getRecordingDir() + File.separator + currentEffect.getNameOutput() + ".mp4");
            Log.e("EditCore", currentEffect.toString());
        }
    }

    private void init(Context context) {
        this.context = context;
        ffmpeg = FFmpeg.getInstance(this.context);
        FFmpeg.getInstance(context).isSupported();
    }

    private long parseTime(String message) {
        try {
            if (message != null && message.contains("speed")) {
                // For "time=00:01:05.32 ... speed=1x" the group is "00:01:05", which gives 0 *
                // 3600 + 1 * 60 + 5 = 65 seconds. A line without a match throws inside the try and
                // gives 0.
                Matcher matcher = timePattern.matcher(message);
                matcher.find();
                String[] results = String.valueOf(matcher.group(1)).split(":");
                return TimeUnit.HOURS.toSeconds(Long.parseLong(results[0]))
                        + TimeUnit.MINUTES.toSeconds(Long.parseLong(results[1]))
                        + Long.parseLong(results[2]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void edit(CropEffect cropEffect, EditCallback callback) {
        progress = 0;
        // When the storage check fails, edit reports an OutOfMemoryError through onError and
        // starts nothing, not even the progress tick.
        if (!DeviceUtils.hasEnoughStorage(cropEffect.getSize())) {
            callback.onError(new OutOfMemoryError(" out memory for edit video"));
        } else {
            stopped = false;
            cancelCommand();
            this.cropEffect = cropEffect;
            this.effects = this.cropEffect.getEffects();
            AppLogger.log("effects: " + effects.size());
            this.callback = callback;
            // The current effect must be chosen before the path checks below, because both of them
            // read currentEffect.
            updateCurrentEffect();
            startProgressTimer();
            // Paths are checked in order: a long type 1 effect runs the muxer on a new thread;
            // other audio-check types probe audio first; everything else runs ffmpeg at once.
            if (needsMuxerTrim()) {
                new Thread(muxerTask).start();
            } else if (isAudioOnlyType()) {
                extractAudio();
            } else {
                runCurrentCommand();
            }
        }
    }

    private void deleteFile(String path) {
        if (FileNameUtils.isEmpty(path)) {
            return;
        }
        File f = new File(path);
        if (f.exists()) {
            f.delete();
        }
    }

    public void stop() {
        if (effects != null) {
            // The effect list is cleared first, so a later onFinish from the killed command starts
            // no further effect.
            effects.clear();
        }
        // The flag ends the muxer loop at its next check, and stopTrim then reports failure.
        stopped = true;
        cancelCommand();
        if (handler != null) {
            handler.removeCallbacks(progressRunnable);
        }
        deleteCurrentOutput();
        currentEffect = null;
    }

    /**
     * Runs on its own thread, so the callback is called from that thread here and in stopTrim.
     * Trim bounds are cast to int milliseconds.
     */
    private Runnable muxerTask = () -> {
        try {
            trimWithMuxer(currentEffect.getPathInSource(),
                    currentEffect.getPathOutSource(), (int) currentEffect.getTrimEffect().getTrimStart(),
                    (int) currentEffect.getTrimEffect().getTrimEnd(),
                    true, true);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onResult(currentEffect, false);
        }
    };

    private long lengthThreshold = 15000L;

    private void trimWithMuxer(String source, String target, int startMs, int endMs, boolean audio, boolean video) throws Exception {
        // trimTotal is the trim length in milliseconds and is used as the divisor when progress is
        // computed inside the loop.
        final int trimTotal = (endMs - startMs);
        MediaExtractor mediaExtractor = new MediaExtractor();
        mediaExtractor.setDataSource(source);

        int trackCount = mediaExtractor.getTrackCount();
        MediaMuxer mediaMuxer = new MediaMuxer(target, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        // Maps each selected extractor track index to its muxer track index, so every sample is
        // written to the matching output track.
        Map<Integer, Integer> inputToOutputTrackIdxMap = new HashMap<>(trackCount);
        int maxBufferSize = -1;
        for (int idx = 0; idx < trackCount; idx++) {
            MediaFormat format = mediaExtractor.getTrackFormat(idx);
            String mime = format.getString(MediaFormat.KEY_MIME);
            boolean selectCurrentTrack = (mime.startsWith("audio/") && audio) ||
                    (mime.startsWith("video/") && video);
            if (selectCurrentTrack) {
                mediaExtractor.selectTrack(idx);
                int targetTrackIdx = mediaMuxer.addTrack(format);
                inputToOutputTrackIdxMap.put(idx, targetTrackIdx);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    int newSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    // The buffer must hold the largest sample of any selected track, so it uses
                    // the largest declared maximum input size.
                    maxBufferSize = newSize > maxBufferSize ? newSize : maxBufferSize;
                }
            }
        }

        if (maxBufferSize < 0) {
            // If no selected track declares a maximum size, a 1 MiB buffer is used instead.
            maxBufferSize = 1 * 1024 * 1024;
        }
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(source);
        String degreesString = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever
                .METADATA_KEY_VIDEO_ROTATION);
        if (degreesString != null) {
            int degrees = Integer.parseInt(degreesString);
            if (degrees >= 0) {
                // MediaMuxer accepts an orientation hint only before start, so the source rotation
                // is copied here.
                mediaMuxer.setOrientationHint(degrees);
            }
        }

        if (startMs > 0) {
            // Seeking to the closest sync sample lets the output begin on a keyframe, which may be
            // slightly before startMs.
            mediaExtractor.seekTo(startMs * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }

        ByteBuffer buffer = ByteBuffer.allocate(maxBufferSize);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        //Write the data into muxer
        final long startUs = startMs * 1000L;
        final long endUs = endMs * 1000L;
        mediaMuxer.start();
        while (!stopped) {
            bufferInfo.offset = 0;
            bufferInfo.size = mediaExtractor.readSampleData(buffer, 0);

            if (bufferInfo.size < 0) {
                bufferInfo.size = 0;
                Log.e("EditCore", "Saw input EOS.");
                break;
            } else {
                bufferInfo.presentationTimeUs = mediaExtractor.getSampleTime();
                // An endMs of 0 means there is no end bound, and reading continues to the end
                // of input.
                if (endMs > 0 && bufferInfo.presentationTimeUs > endUs) {
                    Log.e("EditCore", "The current sample is over the trim end time.");
                    break;
                } else {
                    if (callback != null) {
                        // Progress is the share of the trim range already read. For example, with
                        // a start of 2000 ms and an end of 12000 ms, a sample at 7000000 µs gives
                        // (5000000 * 100) / 10000000 = 50.
                        progress = ((bufferInfo.presentationTimeUs - startUs) * 100) / (trimTotal * 1000L);
                    }

                    bufferInfo.flags = mediaExtractor.getSampleFlags();
                    // The sample is copied as it is to the mapped output track, keeping its
                    // original timestamp and flags.
                    mediaMuxer.writeSampleData(inputToOutputTrackIdxMap.get(mediaExtractor.getSampleTrackIndex()), buffer, bufferInfo);
                    mediaExtractor.advance();
                }
            }
        }

        //Stop mediaMuxer and release resources.
        mediaMetadataRetriever.release();
        mediaExtractor.release();
        try {
            // stop and release are wrapped separately, so a failing stop still lets release run
            // and the result is still reported.
            mediaMuxer.stop();
        } catch (Exception ex) {ex.printStackTrace();}
        try {
            mediaMuxer.release();
        } catch (Exception ex) {ex.printStackTrace();}

        stopTrim();
    }
}

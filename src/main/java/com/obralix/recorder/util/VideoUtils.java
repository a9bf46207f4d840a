package com.obralix.recorder.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Log;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.obralix.recorder.capture.VideoEncoderBase;
import com.obralix.recorder.edit.model.BackgroundEffect;
import com.obralix.recorder.edit.model.CropParams;
import com.obralix.recorder.edit.model.MusicSnippet;
import com.obralix.recorder.edit.model.RotateEffect;
import com.obralix.recorder.edit.model.SpeedEffect;
import com.obralix.recorder.edit.model.TextEffect;
import com.obralix.recorder.edit.model.TrimEffect;

import lib.util.AppLogger;
import lib.util.ListUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoUtils {
    private static final String TAG = "VideoUtils";

    /**
     * MediaMetadataRetriever.release declares IOException from API 29; a failed release is only
     * logged.
     */
    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            AppLogger.logException(e);
        }
    }

    //Lấy kích thước video
    public static int[] getVideoSize(String videoPath) {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(videoPath);
        String height = metaRetriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String width = metaRetriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        release(metaRetriever);

        AppLogger.log("VIDEO RESOLUTION : " + width + " | " + height);

        // parseInt throws NumberFormatException if either metadata key is missing.
        return new int[] {Integer.parseInt(width), Integer.parseInt(height)};
    }

    //Lấy góc xoay của video (0 nếu không đọc được)
    public static int getRotation(String videoPath) {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(videoPath);
        String rotate = metaRetriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        release(metaRetriever);
        // A missing or non-numeric rotation yields 0.
        try {
            return Integer.valueOf(rotate);
        } catch (Exception e) {
            //ignore
        }
        return 0;
    }

    public static int[] getOrientedVideoSize(String videoPath) {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(videoPath);
        String height = metaRetriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String width = metaRetriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        release(metaRetriever);

        int rotate = getRotation(videoPath);
        AppLogger.log("VIDEO RESOLUTION : " + width + " | " + height);

        // For any other rotation the stored size is swapped to the displayed one: 1920×1080
        // rotated 90 gives [1080, 1920].
        if (rotate == 0 || rotate == 180) {
            return new int[] {Integer.parseInt(width), Integer.parseInt(height)};
        }

        return new int[] {Integer.parseInt(height), Integer.parseInt(width)};
    }

    /**
     * Trả về chiều cao và chiều rộng của video
     *
     * @return [0] = width, [1] = height
     */
    private static Integer[] readVideoSize(String videoPath) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        FileInputStream inputStream = null;

        try {
            // The retriever reads through the file descriptor. The stream is closed in finally,
            // after the retriever is released.
            inputStream = new FileInputStream(new File(videoPath).getAbsolutePath());
            mediaMetadataRetriever.setDataSource(inputStream.getFD());

            String width = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

            return new Integer[] {Integer.parseInt(width), Integer.parseInt(height)};
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            release(mediaMetadataRetriever);
        } catch (IOException e) {
            e.printStackTrace();
            release(mediaMetadataRetriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            release(mediaMetadataRetriever);
        } finally {
            release(mediaMetadataRetriever);

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only after a failure, so callers must handle null.
        return null;
    }

    /**
     * Lấy duration thật của video
     */
    public static long getDuration(String videoPath) throws IOException {
        // The duration is in milliseconds. Any failure is logged and yields 0.
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        FileInputStream inputStream = null;

        long duration = 0L;

        try {
            inputStream = new FileInputStream(new File(videoPath).getAbsolutePath());
            mediaMetadataRetriever.setDataSource(inputStream.getFD());

            String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            duration = Long.parseLong(durationStr);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            mediaMetadataRetriever.release();

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return duration;
    }

    /**
     * Chuyển file size từ đơn vị Bytes sang đơn vị thích hợp
     */
    public static String formatFileSize(long size) {
        // log10 of zero is undefined, so non-positive sizes return early.
        if (size <= 0) return "0 Bytes";

        final String[] UNITS = new String[] {"Bytes", "KB", "MB", "GB", "TB"};

        // 1536 bytes gives log10(1536)/log10(1024) ≈ 1.06, so digitGroups is 1 and the result is
        // "1.5 KB". Sizes under 1024 give 0, shown in Bytes.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        DecimalFormat decimalFormat = new DecimalFormat("#,##0.#");

        // digitGroups indexes UNITS, which covers sizes below 1024^5 bytes.
        return decimalFormat.format(size / Math.pow(1024, digitGroups)) + " " + UNITS[digitGroups];
    }

    //======================================================================================================================
    //========================================================================================================== ROTATE EFFECT
    //======================================================================================================================
    /**
     * Tạo rotate effect cmd source cho ffmpeg
     *
     * @param rotateEffect rotate effect cần thêm
     * @param videoPath    path của video
     * @param destPath     path của video sau khi xử lý
     */
    public static String[] buildRotateArgs(
            RotateEffect rotateEffect,
            String videoPath,
            String destPath
    ) {
        //Sample
        //-noautorotate -i "{videoPath}" -c copy -metadata:s:v:0 rotate={0,90,180,270} {destPath}
        return new String[] {
                "-noautorotate",
                "-i", videoPath,
                "-c", "copy",
                "-metadata:s:v:0", "rotate=" + rotateEffect.getRotation(),
                destPath
        };
    }

    //======================================================================================================================
    //=========================================================================================================== LOOP EFFECT
    //======================================================================================================================

    /**
     * Tạo lệnh loop video ảnh tĩnh
     *
     * @param loopEffect - background effect
     * @param videoPath  - video path
     * @param destPath   - output path
     */
    public static String[] buildLoopArgs(BackgroundEffect loopEffect,
                                         String videoPath, String destPath) {
        String[] args = new String[9];
        args[0] = "-loop";
        args[1] = "1";
        args[2] = "-i";
        loopEffect.getSource();
        throw null;
    }

    //======================================================================================================================
    //============================================================================================================= MUSIC
    //======================================================================================================================

    /**
     * Nối musicEffect vào video hiện tại
     *
     * @param selectedMusics - danh sách những đoạn nhạc được chọn
     * @param preVideoPath   - path của video gốc
     * @param destPath       - path của video sau khi xử lý
     * @param muted          - video gốc có bị câm không?
     * @param videoDuration  - thời lượng video (thời lượng audio cuối cùng sẽ bằng đúng với thời lượng video)
     */
    @SuppressLint("DefaultLocale")
    public static String[] buildMergeArgs(
            List<MusicSnippet> selectedMusics,
            String preVideoPath,
            String destPath,
            boolean muted,
            long videoDuration) {

        // formatSeconds divides by 1000, so a videoDuration of 12500 becomes "12.5".
        String endTimeStr = formatSeconds(videoDuration);

        AppLogger.debug("videoDuration: " + endTimeStr);

        Movie movie = null;
        try {
            movie = MovieCreator.build(preVideoPath);

            // The muted value passed in is overwritten here: fewer than two tracks in the
            // container means there is no audio next to the video. If building the movie throws
            // IOException, the caller's value is kept.
            muted = ListUtils.isEmpty(movie.getTracks()) || movie.getTracks().size() < 2;

            AppLogger.debug("Tracks - Size: " + movie.getTracks().size() + "\n" + movie.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }

        List<String> loopLabels = new ArrayList<>();
        List<String> args = new ArrayList<>();

        List<String> inputArgs = new ArrayList<>();
        List<String> loopFilters = new ArrayList<>();

        StringBuilder filterBuilder = new StringBuilder();

        for (int i = 0; i < selectedMusics.size(); i++) {
            MusicSnippet ms = selectedMusics.get(i);

            //Add argument
            inputArgs.add("-i");
            inputArgs.add(ms.musicPath);

            //put filter
            int index = selectedMusics.size() + loopFilters.size();

            // index, computed above, is the first label after [a0]..[aN-1] plus labels already
            // used by loop copies. With 3 snippets and no copies yet it is 3, so labels never
            // collide. Music inputs come first on the command line, so snippet i is input i.
            filterBuilder.append(String.format("[%d:a]", i));

            if (ms.fitToDuration()) {
                filterBuilder.append(String.format("atrim=%s:%s",
                        formatSeconds(ms.musicStartTime),
                        formatSeconds(ms.clampEndTime())));

                filterBuilder.append(",");
            }

            //AUDIO DELAY FILTER (nếu audio bắt đầu không ở đầu video)
            if (ms.positionLeft > 0) {
                filterBuilder.append(String.format("adelay=%d|%d", ms.positionLeft, ms.positionLeft));
                filterBuilder.append(",");
            }

            filterBuilder.append("asetpts=PTS-STARTPTS");

            //VOLUME FILTER
            if (ms.musicVolume != 1) {
                filterBuilder.append(",");
                // %.2f follows the default locale and may write a decimal comma, which would split
                // the filter chain, so commas become dots.
                filterBuilder.append(String.format("volume=%.2f", ms.musicVolume).replaceAll(",", "."));
            }

            filterBuilder.append(String.format("[a%d]", i));

            // Chains are separated by ';', with none after the last snippet; that separator is
            // added after the loop.
            if (i < selectedMusics.size() - 1) {
                filterBuilder.append(";");
            }

            long musicDuration = ms.musicEndTime - ms.musicStartTime;

            // Looping fills the slot from positionLeft to positionRight with repeated copies.
            // Example: positionLeft 2000, snippet 0–3000 ms, positionRight 9000. This chain plays
            // 2000–5000. appendDelayedAudio then adds a full copy delayed to 5000 and a copy cut
            // to 1 s delayed to 8000.
            if (ms.looper && ms.positionRight > ms.positionLeft + musicDuration) {
                appendDelayedAudio(ms, loopFilters, loopLabels, index, i, ms.positionLeft + musicDuration);
            }
        }

        //Add argument
        inputArgs.add("-i");
        inputArgs.add(preVideoPath);

        //Add music to filter
        filterBuilder.append(";");

        if (!ListUtils.isEmpty(loopLabels)) {
            for (String s : loopFilters) {
                filterBuilder.append(s);
            }
        }

        String[] prefixArg = new String[] {
                "-preset", "ultrafast",
                "-threads", "0",
                "-filter_complex"
        };

        if (!muted) {
            //Nếu video có âm thanh => giữ âm thanh gốc
            filterBuilder.append(String.format("[%d:a]", selectedMusics.size()));
            // The video's own audio is input selectedMusics.size(). It is trimmed to the video
            // length and labelled [main], which then becomes the first amix input.
            filterBuilder.append(String.format("atrim=%d:%s,asetpts=PTS-STARTPTS[main];", 0, endTimeStr));

            filterBuilder.append("[main]");
        }

        for(int i=0; i< selectedMusics.size(); i++) {
            //filter mix audio
            filterBuilder.append(String.format("[a%d]", i));
        }

        if (!ListUtils.isEmpty(loopLabels)) {
            for (String s : loopLabels) {
                filterBuilder.append(s);
            }
        }

        // Must equal the number of labels written just before amix: one per snippet, [main] unless
        // muted, and one per loop copy.
        int numOfInputs = selectedMusics.size() + (muted ? 0 : 1) + (ListUtils.isEmpty(loopLabels) ? 0 : loopLabels.size());
        filterBuilder.append(String.format("amix=inputs=%d",
                numOfInputs)).append("[out]");

        // The video is the last input (index selectedMusics.size()) and is stream-copied. -t cuts
        // the output to the video duration, so looped or delayed music cannot lengthen it. The
        // input order from inputArgs must stay first on the command line, because every [n:a]
        // index in the filter depends on it.
        String[] suffixArg = new String[] {
                "-map", selectedMusics.size() + ":v",
                "-map", "[out]",
                "-c:v", "copy",
                "-vsync", "2",
                "-t", endTimeStr,
                destPath
        };

        //build final command
        args.addAll(inputArgs); //-i audio1 -i audio2 -i audio3 ... -i video
        args.addAll(Arrays.asList(prefixArg)); //-preset -threads -filter_complex
        args.add(filterBuilder.toString());//filter
        args.addAll(Arrays.asList(suffixArg));

        Log.d(TAG, "ffmpeg - cmdSource:\n" + args.toString());

        return args.toArray(new String[0]);
    }

    /**
     * The value is divided by 1000 and returned as seconds: 1500 gives "1.5". Zero or negative
     * input gives "0".
     */
    private static String formatSeconds(long timeInMillis) {
        if (timeInMillis <= 0) return String.valueOf(0);

        float seconds = timeInMillis / 1000f;

        return String.valueOf(seconds).replaceAll(",", ".");
    }

    /**
     * Adds one copy of snippet i that starts at lowerBound (ms), then recurses until positionRight
     * is reached. Every copy reads the same input [i:a], gets its own label and is added to loopLabels
     * so amix receives it. index is passed by value, so each level's label is one higher than its
     * caller's.
     */
    @SuppressLint("DefaultLocale")
    private static void appendDelayedAudio(MusicSnippet ms, List<String> loopFilters, List<String> loopLabels, int index, int i, long lowerBound) {
        long musicDuration = ms.musicEndTime - ms.musicStartTime;

        long duration = ms.positionRight - lowerBound;

        if (duration > 0) {
            //Append subsequent audio
            StringBuilder builder = new StringBuilder();
            builder.append(String.format("[%d:a]", i));

            String startStr = formatSeconds(ms.musicStartTime);
            String endStr = formatSeconds(ms.clampEndTime());

            // The final copy is cut to the time left in the slot. With 1000 ms left, atrim runs
            // from musicStartTime to musicStartTime + 1000.
            if (duration < musicDuration) {
                endStr = formatSeconds(ms.musicStartTime + duration);
            }

            builder.append(String.format("atrim=%s:%s",
                    startStr,
                    endStr));

            builder.append(",");
            // adelay takes milliseconds, one value per channel for two channels. atrim takes
            // seconds, so only the atrim bounds go through formatSeconds.
            builder.append(String.format("adelay=%d|%d", lowerBound, lowerBound));

            builder.append(",");

            builder.append("asetpts=PTS-STARTPTS");

            if (ms.musicVolume != 1) {
                builder.append(",");
                builder.append(String.format("volume=%.2f", ms.musicVolume).replaceAll(",", "."));
            }

            String audioOutput = String.format("[a%d]", index++);
            builder.append(audioOutput).append(";");

            loopFilters.add(builder.toString());
            loopLabels.add(audioOutput);

            // Recurses only while the slot still extends past the end of this copy.
            if (duration - musicDuration > 0) {
                appendDelayedAudio(ms, loopFilters, loopLabels, index, i, lowerBound + musicDuration);
            }
        }
    }

    //======================================================================================================================
    //=============================================================================================================== TEXT
    //======================================================================================================================

    /**
     * Nối textEffect vào video hiện tại bằng cách tạo 1 drawtext filter phù hợp
     * Tuỳ thuộc vào số lượng textEffect rồi tạo các đối tượng filter khác nhau để ghi lên video
     *
     * @param textEffectList - danh sách những text effect cần thêm
     * @param videoPath   - path của video gốc
     * @param destPath    - path của video sau khi xử lý
     */
    public static String[] buildDrawTextArgs(List<TextEffect> textEffectList,
                                             String videoPath, String destPath) {

        List<String> args = new ArrayList<>();

        args.add("-i");
        args.add(videoPath);

        args.add("-vf");
        args.add(buildDrawTextFilter(textEffectList));

        addCodecArgs(args, videoPath);

        args.add("-vsync");
        args.add("2");
        args.add("-preset");
        args.add("ultrafast");

        args.add(destPath);

        return args.toArray(new String[0]);
    }

    private static String buildDrawTextFilter(List<TextEffect> textEffectList) {
        StringBuilder builder = new StringBuilder();

        for (TextEffect textEffect : textEffectList) {
            String font = textEffect.getSubtitle();
            // The colour comes from the low 24 bits of trackIndex as #RRGGBB: 0xFF336699 gives
            // "#336699".
            String textColor = String.format("#%06X", (0xFFFFFF & textEffect.trackIndex));

            // Text is escaped twice in this order: first for drawtext expansion, then as a quoted
            // filter option. Times are milliseconds truncated to whole seconds, so 2500 ms shows
            // from second 2. An empty subtitle falls back to the system font path.
            builder.append("drawtext=")
                    .append("fontfile='")
                    .append(TextUtils.isEmpty(font) ? "/system/fonts/DroidSans.ttf" : escapeFilterValue(font))
                    .append("':")
                    .append("text='")
                    .append(escapeFilterValue(escapeDrawTextExpansion(String.valueOf(textEffect.text))))
                    .append("':")
                    .append("enable='")
                    .append("between(t,")
                    .append((int) (textEffect.getStartTime() / 1000L))
                    .append(",")
                    .append((int) (textEffect.getEndTime() / 1000L))
                    .append(")'")
                    .append(":")
                    .append("x=").append(textEffect.positionX)
                    .append(":")
                    .append("y=").append(textEffect.positionY)
                    .append(":")
                    .append("fontcolor=").append(textColor)
                    .append(":")
                    .append("fontsize=").append(textEffect.fontSize)
                    .append(":");

            // Each drawtext is followed by ',' to chain it to the next one; the last comma is
            // removed below.
            builder.append(",");
        }

        // Needs at least one effect. With an empty list the end index is -1 and substring throws.
        String commandArgs = builder.substring(0, builder.length() - 1);

        return "[in]" + commandArgs + "[out]";
    }

    //Escape ký tự đặc biệt của drawtext (text expansion)
    private static String escapeDrawTextExpansion(String text) {
        // Backslashes are escaped first so the backslashes added before '%' are not doubled.
        return text.replace("\\", "\\\\").replace("%", "\\%");
    }

    //Escape giá trị option của filter, đặt bên trong dấu nháy đơn của filtergraph
    private static String escapeFilterValue(String value) {
        // Backslashes go first here for the same reason. The second replace then closes the
        // enclosing single quotes around each quote, escapes it and reopens them.
        String optionEscaped = value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace(":", "\\:");
        return optionEscaped.replace("'", "'\\''");
    }

    //======================================================================================================================
    //========================================================================================================= SPEED EFFECT
    //======================================================================================================================

    /**
     * Tạo lệnh giảm tốc độ video
     *
     * @param speedEffectList - danh sách những đoạn video cần giảm tốc (đã được nhận diện bởi ng dùng)
     * @param videoPath    - video path
     * @param destPath     - output path
     * @param videoDuration - video duration
     * @param muted - video gốc có bị câm không?
     */
    @SuppressLint("DefaultLocale")
    public static String[] buildSpeedArgs(List<SpeedEffect> speedEffectList,
                                          String videoPath,
                                          String destPath,
                                          long videoDuration,
                                          boolean muted) {

        List<String> args = new ArrayList<>();

        String[] prefixArg = new String[] {
                "-preset", "ultrafast",
                "-threads", "0",
                "-filter_complex"
        };

        args.add("-i");
        args.add(videoPath);

        //put temple arguments
        args.addAll(Arrays.asList(prefixArg)); //-preset -threads -filter_complex

        List<String> filterAppendix = new ArrayList<>();
        List<String> audioLines = new ArrayList<>();

        StringBuilder builder = new StringBuilder();
        long lasPosition = 0;

        for (int i = 0; i < speedEffectList.size(); i++) {
            SpeedEffect sfx = speedEffectList.get(i);

            // A normal-speed segment is inserted only when the gap before this effect is at least
            // 100 ms; the effect then starts at positionLeft. Otherwise lasPosition stays put, and
            // the effect segment starts at the previous end, absorbing the short gap.
            if (appendTempNormalSpeed(sfx, lasPosition, builder, filterAppendix, audioLines, muted)) {
                lasPosition = sfx.positionLeft;
            }

            //================Begin handle current SpeedEffect================================================================

            //Video LINE and put filter
            String videoOutput = String.format("[v%d]", filterAppendix.size());
            // setpts scales timestamps, so video uses the reciprocal of speed. Speed 2 gives 0.50
            // (twice as fast) and speed 0.5 gives 2.00. Labels are numbered by segment count,
            // giving [v0], [v1] and so on in order.
            String speedValue = String.format("%.2f", reciprocal(sfx.speed)).replace(",", ".");

            //Begin put command line
            builder.append("[0:v]");
            builder.append(String.format("trim=%s:%s",
                    formatSeconds(lasPosition),
                    formatSeconds(sfx.positionRight)));

            builder.append(",");
            builder.append(String.format("setpts=(PTS-STARTPTS)*%s", speedValue));
            builder.append(videoOutput);

            //End put command line
            builder.append(";");

            //IMPORTANT:
            filterAppendix.add(videoOutput);

            if (!muted) {
                //Audio LINE and put filter
                String audioOutput = String.format("[a%d]", audioLines.size());
                // Audio uses the speed itself because atempo takes a tempo factor, not a timestamp
                // multiplier.
                String audioSpeed = String.format("%.2f", sfx.speed).replace(",", ".");

                //Begin put command line
                builder.append("[0:a]");
                builder.append(String.format("atrim=%s:%s",
                        formatSeconds(lasPosition),
                        formatSeconds(sfx.positionRight)));

                builder.append(",");
                builder.append(String.format("asetpts=PTS-STARTPTS,atempo=%s", audioSpeed));
                builder.append(audioOutput);

                //End put command line
                builder.append(";");

                //IMPORTANT:
                audioLines.add(audioOutput);
            }

            // Segments are cut in list order, each starting where the previous one ended, so
            // effects are expected in ascending position. After the last effect, the rest of the
            // video gets a normal-speed segment only if at least 100 ms remain.
            lasPosition = sfx.positionRight;

            //Xử lí tiếp những phần video còn lại sau những speed effect
            if (i == speedEffectList.size() - 1
                    && (videoDuration - sfx.positionRight >= 100)) {
                //Video LINE and put filter
                String videoOutput1 = String.format("[v%d]", filterAppendix.size());

                //Begin put command line
                builder.append("[0:v]");
                builder.append(String.format("trim=%s:%s",
                        formatSeconds(lasPosition),
                        formatSeconds(videoDuration)));

                builder.append(",");
                builder.append("setpts=PTS-STARTPTS");
                builder.append(videoOutput1);

                //End put command line
                builder.append(";");

                //IMPORTANT:
                filterAppendix.add(videoOutput1);

                if (!muted) {
                    //Audio LINE and put filter
                    String audioOutput1 = String.format("[a%d]", audioLines.size());

                    //Begin put command line
                    builder.append("[0:a]");
                    builder.append(String.format("atrim=%s:%s",
                            formatSeconds(lasPosition),
                            formatSeconds(videoDuration)));

                    builder.append(",");
                    builder.append("asetpts=PTS-STARTPTS");
                    builder.append(audioOutput1);

                    //End put command line
                    builder.append(";");

                    //IMPORTANT:
                    audioLines.add(audioOutput1);
                }
            }
        }

        //================End handle current SpeedEffect================================================================

        //BUILD FILTER
        for (int i = 0; i < filterAppendix.size(); i++) {
            // concat expects each segment's streams in sequence, as [v0][a0][v1][a1] and so on.
            // When audio is present, audioLines holds one entry per video segment.
            builder.append(filterAppendix.get(i));

            if (audioLines.size() > 0) {
                builder.append(audioLines.get(i));
            }
        }

        // n is the segment count. a=1 is set only when audio segments exist, matching the [a]
        // output label and the -map below.
        builder.append(String.format("concat=n=%d", filterAppendix.size()));
        builder.append(":v=1");

        if (audioLines.size() > 0) {
            builder.append(":a=1");
        }

        //END BUILD FILTER

        builder.append("[v]");

        if (audioLines.size() > 0) {
            builder.append("[a]");
        }

        //ADD LAST TEMPLE - NOT FILTER
        args.add(builder.toString());
        args.add("-map");
        args.add("[v]");

        if (audioLines.size() > 0) {
            args.add("-map");
            args.add("[a]");
        }

        addCodecArgs(args, videoPath);

        args.add("-vsync");
        args.add("2");

        args.add(destPath);

        AppLogger.debug("ffmpeg - buildSpeedCmd - cmdSource:\n" + args.toString());

        return args.toArray(new String[0]);
    }

    //Thêm temple video, audio bình thường trước speedEffect hiện tại (nếu cần)
    @SuppressLint("DefaultLocale")
    private static boolean appendTempNormalSpeed(SpeedEffect sfx,
                                                 long lastPosition,
                                                 StringBuilder builder,
                                                 List<String> filterAppendix,
                                                 List<String> audioLines,
                                                 boolean muted) {
        // Gaps under 100 ms, including negative ones from overlapping effects, get no segment of
        // their own.
        if ((sfx.positionLeft - lastPosition) < 100) return false; //Số quá nhỏ ko cần xử lí, bỏ qua

        //Video LINE and put filter
        String videoOutput = String.format("[v%d]", filterAppendix.size());

        //Begin put command line
        builder.append("[0:v]");
        builder.append(String.format("trim=%s:%s",
                formatSeconds(lastPosition),
                formatSeconds(sfx.positionLeft)));

        builder.append(",");
        builder.append("setpts=PTS-STARTPTS");
        builder.append(videoOutput);

        //End put command line
        builder.append(";");

        //IMPORTANT:
        filterAppendix.add(videoOutput);

        if (!muted) {
            //Audio LINE and put filter
            String audioOutput = String.format("[a%d]", audioLines.size());

            //Begin put command line
            builder.append("[0:a]");
            builder.append(String.format("atrim=%s:%s",
                    formatSeconds(lastPosition),
                    formatSeconds(sfx.positionLeft)));

            builder.append(",");
            builder.append("asetpts=PTS-STARTPTS");
            builder.append(audioOutput);

            //End put command line
            builder.append(";");

            //IMPORTANT:
            audioLines.add(audioOutput);
        }

        //Đã thêm đoạn tốc độ bình thường
        return true;
    }

    /**
     * Returns Infinity for 0, so a speed of 0 cannot be used.
     */
    private static float reciprocal(float f) {
        return 1 / f;
    }

    //======================================================================================================================
    //========================================================================================================= TRIM EFFECT
    //======================================================================================================================

    /**
     * Tạo lệnh trim video
     *
     * @param trimEffect - trim video effect
     * @param videoPath  - video path
     * @param muted      - mute audio
     * @param destPath   - output path
     */
    public static String[] buildTrimArgs(TrimEffect trimEffect, String videoPath,
                                         boolean muted, String destPath) {
        //Sử dụng filter_complex
        String startTimeInSeconds = trimEffect.formatTrimStart();
        String endTimeInSeconds = trimEffect.formatTrimEnd();

        StringBuilder filterBuilder = new StringBuilder();

        //build trim video filter_complex
        filterBuilder.append("[0:v]")
                .append("trim=start=").append(startTimeInSeconds).append(":")
                .append("end=").append(endTimeInSeconds).append(",")

                .append("setpts=PTS-STARTPTS")
                .append("[v0]");

        // The audio chain and its -map are both added only when not muted, so [a0] is never mapped
        // without being defined.
        if (!muted) {
            filterBuilder.append(";");

            //build trim audio filter_complex
            filterBuilder.append("[0:a]")
                    .append("atrim=start=").append(startTimeInSeconds).append(":")
                    .append("end=").append(endTimeInSeconds).append(",")

                    .append("asetpts=PTS-STARTPTS")
                    .append("[a0]");
        }

        List<String> args = new ArrayList<>();

        args.add("-i");
        args.add(videoPath);

        args.add("-filter_complex");

        args.add(filterBuilder.toString());

        args.add("-map");
        args.add("[v0]");

        if (!muted) {
            args.add("-map");
            args.add("[a0]");
        }

        addCodecArgs(args, videoPath);

        args.add("-vsync");
        args.add("2");

        args.add(destPath);

        return args.toArray(new String[0]);
    }

    private static void addCodecArgs(List<String> args, String videoPath) {
        Integer[] videoSize = readVideoSize(videoPath);
        int width = -1;
        int height = -1;
        // readVideoSize returns null on any failure, leaving width and height at -1.
        if (videoSize != null && videoSize.length > 0) {
            width = videoSize[0];
            height = videoSize[1];
        }

        args.add("-vcodec");
        // libx264 is chosen only for positive, even width and height, as its usual 4:2:0 output
        // requires. Odd or unknown sizes fall back to mpeg4.
        if (width % 2 == 0 && height % 2 == 0 && width > 0 && height > 0) {
            args.add("libx264");
        } else {
            args.add("mpeg4");
        }
    }

    //======================================================================================================================
    //======================================================================================================== CROP EFFECT
    //======================================================================================================================

    /**
     * Tạo lệnh crop video
     *
     * @param cropParams - thông tin crop
     * @param videoPath  - video path
     * @param destPath   - output path
     */
    public static String[] buildCropArgs(CropParams cropParams, String videoPath, String destPath) {
        // ffmpeg's crop filter takes width:height:x:y in this order.
        return new String[] {
                "-i", videoPath,
                "-vf", new StringBuilder("crop=")
                .append(cropParams.getWidth())
                .append(":")
                .append(cropParams.getHeight())
                .append(":")
                .append(cropParams.getX())
                .append(":")
                .append(cropParams.getY()).toString(),
                "-vsync", "2",
                "-threads", "4",
                "-preset", "ultrafast",
                "-strict", "-2", //Experimental feature
                destPath
        };
    }

    /**
     * Copy the audio stream of the input video to the null muxer
     * ffmpeg -i input.mp4 -map 0:a -c copy -f null -
     */
    public static String[] buildExtractAudioArgs(String path) {
        // The null muxer writes no file, and -c copy avoids decoding. ffmpeg fails when the input
        // has no audio stream for 0:a to match.
        return new String[] {
                "-i", path,
                "-map", "0:a",
                "-c", "copy",
                "-f", "null",
                "-"
        };
    }

    public static Bitmap getFrameAtTime(long frameTime, String videoPath) throws IOException {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(videoPath);

        // frameTime is in microseconds. OPTION_CLOSEST_SYNC returns the key frame nearest to that
        // time, not the exact frame (there is none after the very end).
        Bitmap bitmap = metaRetriever.getFrameAtTime(frameTime, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        metaRetriever.release();
        return bitmap;
    }

    public static int getMaxVideoDimension() {
        MediaCodecInfo mediaCodecInfo = VideoEncoderBase.findEncoder("video/avc");
        if (mediaCodecInfo == null) {
            throw new NullPointerException("Unsupport video/avc");
        }
        MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType("video/avc");
        if (capabilities == null) {
            throw new NullPointerException("Can't find CodecCapabilities for video/avc");
        }
        MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
        // Returns the larger of the AVC encoder's maximum width and height. It throws
        // NullPointerException when no such encoder or capabilities exist.
        int maxHeight = videoCapabilities.getSupportedHeights().getUpper();
        int maxWidth = videoCapabilities.getSupportedWidths().getUpper();
        return Math.max(maxHeight, maxWidth);
    }

    public static String[] buildEmptyArgs(List<Object> args, String videoPath, String destPath) {
        return new String[0];
    }
}

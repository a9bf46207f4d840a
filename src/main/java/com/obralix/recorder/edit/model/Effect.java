/*
 * Describes one edit to a video file: an integer type chooses which of the held payloads applies,
 * and buildCommands hands that payload, the input path and the output path to VideoUtils to get
 * argument arrays. The output path is filled in lazily and only once, from the output name or a
 * generated one, so getNameOutput and getPathOutSource stay unset until buildCommands runs unless
 * they are set by hand. length is the source length and feeds the audio merge, the speed arguments
 * and getDuration, so setLength should come before those calls. deleteOutput removes the generated
 * file afterwards.
 */
package com.obralix.recorder.edit.model;

import android.content.Context;
import android.text.TextUtils;

import com.obralix.recorder.capture.MediaFiles;
import com.obralix.recorder.util.VideoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Effect {
    /**
     * buildCommands reads only the payload that matches effectType, so the other payloads may stay
     * null.
     */
    private List<MusicSnippet> audioEffects;
    private BackgroundEffect backgroundEffect;
    private CropParams cropEffect;
    private RotateEffect rotateEffect;
    private List<SpeedEffect> speedEffects;
    private List<TextEffect> textEffects;
    private TrimEffect trimEffect;
    private List<Object> introOuttroEffects;

    private String pathInSource;
    private String pathOutSource;
    private String nameOutput;

    /**
     * Source length, in the same unit as the speed span positions; computeSpeedDuration measures
     * the trailing gap against it.
     */
    private long length;

    /**
     * Set by stampCreated and copied by CropEffect.fromEffect as the creation time.
     */
    public long createdAt;

    private int effectType = -1;

    /**
     * Keeps any output path already set. Otherwise it names the file, for example type 2 with no
     * name gives Crop_VD_ plus the current millis, and places it as .mp4 under
     * MediaFiles.getRecordingDir(). Because nameOutput is written too, a later call reuses the
     * same name.
     */
    private void ensureOutputPath() {
        if (!TextUtils.isEmpty(pathOutSource)) {
            return;
        }
        if (TextUtils.isEmpty(nameOutput)) {
            nameOutput = getEffectName() + "_VD_" + System.currentTimeMillis();
        }
        pathOutSource = MediaFiles.getRecordingDir() + File.separator + nameOutput + ".mp4";
    }

    public void prepare(Context context) {
    }

    /**
     * Output length after speed changes: the untouched gaps before each span and after the last
     * span count at full length, and each span counts at its scaled length. Needs speedEffects
     * non-null and sorted by left edge, as setSpeedEffects leaves them. Example with length 6000
     * and spans 1000..2000 at speed 2 and 3000..5000 at speed 0.5: 1000+500, then 1000+1000+4000,
     * total 7500. An empty list gives 0.
     */
    private long computeSpeedDuration() {
        long duration = 0L;
        for (int i = 0; i < speedEffects.size(); i++) {
            SpeedEffect effect = speedEffects.get(i);
            // A span starting at 0 has no gap before it.
            if (effect.getPositionLeft() > 0) {
                duration += effect.getPositionLeft() - (i == 0 ? 0 : speedEffects.get(i - 1).getPositionRight());
            }
            // The tail after the final span is added once, on the last pass.
            if (effect.getPositionRight() < length && i == speedEffects.size() - 1) {
                duration += length - effect.getPositionRight();
            }
            duration += effect.getScaledDuration();
        }
        return duration;
    }

    /**
     * Returns a new list; an effectType with no matching case adds nothing and leaves the list
     * empty.
     */
    public List<String[]> buildCommands(boolean enableHwAcceleration) {
        List<String[]> executedCmd = new ArrayList<>();
        // Must run before the switch so pathOutSource is set when it is passed to the builders.
        ensureOutputPath();
        // Effect types as named in getEffectName()
        switch (effectType) {
            case 1:
                executedCmd.add(VideoUtils.buildTrimArgs(trimEffect, pathInSource, enableHwAcceleration, pathOutSource));
                break;
            case 2:
                executedCmd.add(VideoUtils.buildCropArgs(cropEffect, pathInSource, pathOutSource));
                break;
            case 3:
                executedCmd.add(VideoUtils.buildRotateArgs(rotateEffect, pathInSource, pathOutSource));
                break;
            case 4:
                executedCmd.add(VideoUtils.buildMergeArgs(audioEffects, pathInSource, pathOutSource, enableHwAcceleration, length));
                break;
            case 5:
                executedCmd.add(VideoUtils.buildDrawTextArgs(textEffects, pathInSource, pathOutSource));
                break;
            case 6:
                VideoUtils.buildLoopArgs(backgroundEffect, pathInSource, pathOutSource);
                throw null;
            case 7:
                executedCmd.add(VideoUtils.buildSpeedArgs(speedEffects, pathInSource, pathOutSource, length, enableHwAcceleration));
                break;
            case 8:
                executedCmd.add(VideoUtils.buildEmptyArgs(introOuttroEffects, pathInSource, pathOutSource));
                break;
        }
        return executedCmd;
    }

    public void setPathInSource(String pathInSource) {
        this.pathInSource = pathInSource;
    }

    public void setPathOutSource(String pathOutSource) {
        this.pathOutSource = pathOutSource;
    }

    public String getNameOutput() {
        return nameOutput;
    }

    public String getPathInSource() {
        return pathInSource;
    }

    public String getPathOutSource() {
        return pathOutSource;
    }

    /**
     * Type 7 gets the speed-adjusted length; every other type reports the stored length as is.
     */
    public long getDuration() {
        if (effectType == 7) {
            return computeSpeedDuration();
        } else {
            return length;
        }
    }

    public List<SpeedEffect> getSpeedEffects() {
        return speedEffects;
    }

    public TrimEffect getTrimEffect() {
        return trimEffect;
    }

    public int getEffectType() {
        return effectType;
    }

    /**
     * Used for generated file names; any value without a case falls back to Trim.
     */
    public String getEffectName() {
        switch (effectType) {
            case 1:
                return "Trim";
            case 2:
                return "Crop";
            case 3:
                return "Rotate";
            case 4:
                return "Audio";
            case 5:
                return "Text";
            case 6:
                return "Background";
            case 7:
                return "Speed";
            case 8:
                return "IntroOuttro";
            default:
                return "Trim";
        }
    }

    public void stampCreated() {
        createdAt = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "Effect{" +
                "mAudioEffects=" + audioEffects +
                ", mBackgroundEffect=" + backgroundEffect +
                ", mCropEffect=" + cropEffect +
                ", mRotateEffect=" + rotateEffect +
                ", mSpeedEffects=" + speedEffects +
                ", mTextEffects=" + textEffects +
                ", mTrimEffect=" + trimEffect +
                ", mIntroOuttroEffects=" + introOuttroEffects +
                ", pathInSource='" + pathInSource + '\'' +
                ", pathOutSource='" + pathOutSource + '\'' +
                ", nameOutput='" + nameOutput + '\'' +
                ", type=" + effectType +
                '}';
    }

    public Effect(int effectType) {
        this.effectType = effectType;
    }

    public List<MusicSnippet> getAudioEffects() {
        return audioEffects;
    }

    public void setTextEffects(List<TextEffect> textEffects) {
        this.textEffects = textEffects;
    }

    public void setSpeedEffects(List<SpeedEffect> speedEffects) {
        this.speedEffects = speedEffects;
        if (speedEffects == null) return;
        // Sorts the given list in place by left edge, so the caller's list is reordered too;
        // computeSpeedDuration relies on this order.
        Collections.sort(speedEffects, ((o1, o2) -> Long.compare(o1.getPositionLeft(), o2.getPositionLeft())));
    }

    public long getLength() {
        return length;
    }

    public void setNameOutput(String nameOutput) {
        this.nameOutput = nameOutput;
    }

    public void setAudioEffects(List<MusicSnippet> audioEffects) {
        this.audioEffects = audioEffects;
    }

    public void setRotateEffect(RotateEffect rotateEffect) {
        this.rotateEffect = rotateEffect;
    }

    public void setTrimEffect(TrimEffect trimEffect) {
        this.trimEffect = trimEffect;
    }

    public void setEffectType(int effectType) {
        this.effectType = effectType;
    }

    public void setCropEffect(CropParams cropEffect) {
        this.cropEffect = cropEffect;
    }

    public void deleteOutput() {
        // Skips when no output path exists yet, or when output and input are the same path, so
        // this method never removes the source file.
        if (TextUtils.isEmpty(pathOutSource) || TextUtils.equals(pathInSource, pathOutSource)) return;
        File file = new File(pathOutSource);
        if (file.exists()) file.delete();
    }

    public void setLength(long length) {
        this.length = length;
    }
}

/*
 * List entry for an edited output file, built either from a name, time, path and size or from a
 * finished Effect through fromEffect, with selection and lock flags. The duration is probed
 * through VideoUtils.getDuration; any exception is printed and leaves the duration at 0. setPath
 * does not probe again, so the duration keeps describing the earlier file. getId is the duration
 * cast to int.
 */
package com.obralix.recorder.model2;

import com.obralix.recorder.common.Identifiable;
import com.obralix.recorder.edit.model.Effect;
import com.obralix.recorder.util.VideoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the creation time it is given and the duration read from the file at path.
 */
public class CropEffect implements Identifiable<CropEffect> {
    private long sourceId;
    private String name;
    private String path;
    private long size;
    private long timeCreate;
    private long probedDuration;
    private boolean selected;
    private boolean locked;

    private List<Effect> effects;

    public CropEffect() {

    }

    /**
     * Probes the duration from path right away, so path should name an existing file when this
     * constructor runs.
     */
    public CropEffect(String name, long timeCreate, String path, long size) {
        this.name = name;
        this.timeCreate = timeCreate;
        this.path = path;
        this.size = size;
        // Read the duration from the file
        try {
            this.probedDuration = VideoUtils.getDuration(this.path);
        } catch (Exception e) {
            e.printStackTrace();
            this.probedDuration = 0;
        }
    }

    /**
     * Takes the name, creation time and output path from the Effect, so the output path must
     * already be set (by buildCommands or setPathOutSource), since new File(null) throws. size is
     * the file length, which is 0 when the file is missing. The duration is probed in the
     * constructor and then once more here.
     */
    public static CropEffect fromEffect(Effect effect) {
        File file = new File(effect.getPathOutSource());
        CropEffect cropEffect = new CropEffect(effect.getNameOutput(), effect.createdAt, file.getAbsolutePath(), file.length());
        // Read the duration from the file
        try {
            cropEffect.probedDuration = VideoUtils.getDuration(cropEffect.path);
        } catch (Exception e) {
            e.printStackTrace();
            cropEffect.probedDuration = 0;
        }
        return cropEffect;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSourceId() {
        return sourceId;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public long getTimeCreate() {
        return timeCreate;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setProbedDuration(long probedDuration) {
        this.probedDuration = probedDuration;
    }

    public List<Effect> getEffects() {
        return effects;
    }

    public void setTimeCreate(long timeCreate) {
        this.timeCreate = timeCreate;
    }

    @Override
    public int getId() {
        return (int) getDurationValue();
    }

    /**
     * Creates the list on first use, then replaces any held effects with this one, so the list
     * holds exactly one effect after the call.
     */
    public void addEffect(Effect effect) {
        if (effects == null) {
            effects = new ArrayList<>();
        }
        effects.clear();
        effects.add(effect);
    }

    public void setSourceId(long sourceId) {
        this.sourceId = sourceId;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Stores the list as given, which may be null or hold several effects.
     */
    public void setEffects(List<Effect> effects) {
        this.effects = effects;
    }

    /**
     * Returns the duration read from the file.
     */
    public long getDurationValue() {
        return this.probedDuration;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}

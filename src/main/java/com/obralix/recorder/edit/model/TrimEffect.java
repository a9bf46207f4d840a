/*
 * Start and end of a trim, which Effect passes to VideoUtils.buildTrimArgs; the format methods
 * render them divided by 1000 with one decimal.
 */
package com.obralix.recorder.edit.model;

import java.util.Locale;

public class TrimEffect {

    private long trimStart;

    private long trimEnd;

    public void setTrimEnd(long trimEnd) {
        this.trimEnd = trimEnd;
    }

    public void setTrimStart(long trimStart) {
        this.trimStart = trimStart;
    }

    public long getTrimEnd() {
        return trimEnd;
    }

    public long getTrimStart() {
        return trimStart;
    }

    public String formatTrimEnd() {
        // Locale.US keeps the decimal point a dot whatever the device locale; for example, 2500
        // gives 2.5.
        return String.format(Locale.US, "%.1f", (trimEnd * 1.0f / 1000));
    }

    public String formatTrimStart() {
        return String.format(Locale.US, "%.1f", (trimStart * 1.0f / 1000));
    }
}

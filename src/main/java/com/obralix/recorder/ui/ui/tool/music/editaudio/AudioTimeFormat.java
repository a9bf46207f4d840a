/*
 * Formats a millisecond count as a zero-padded clock string and parses such strings back to
 * milliseconds, working in whole seconds in between: with the MS unit, format divides by 1000
 * before splitting the count, and parseObject multiplies its second total by 1000.
 */
package com.obralix.recorder.ui.ui.tool.music.editaudio;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class AudioTimeFormat extends Format {

    public AudioTimeFormat(TimeUnit2 timeUnit) {
        this.timeUnit = timeUnit;
    }

    /**
     * The initializer runs before the constructor body, so the constructor argument always
     * replaces this default; with a null unit both conversions leave times unscaled.
     */
    private TimeUnit2 timeUnit = TimeUnit2.MS;

    private static long toBaseUnits(long time, TimeUnit2 unit) {
        return TimeUnit2.MS.equals(unit) ? time * 1000 : time;
    }

    private static long fromBaseUnits(long time, TimeUnit2 unit) {
        return TimeUnit2.MS.equals(unit) ? time / 1000 : time;
    }

    public enum TimeUnit2 {
        MS
    }

    @Override
    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {

        // Other objects append nothing, and the FieldPosition is not used.
        if (object instanceof Number) {
            long value = ((Number) object).longValue();
            appendTime(value, buffer);
        }
        return buffer;
    }

    @Override
    public Object parseObject(String string, ParsePosition position) {
        String[] elements = string.split(":");
        if (elements.length <= 0) {
            position.setErrorIndex(0);
            return null;
        }
        try {
            long result = 0;
            long multiplier = 1;
            int index = 0;
            // Fields are read right to left as seconds, minutes and hours: "01:05" gives 5 + 1*60
            // = 65 seconds, returned as 65000.
            for (int i = elements.length - 1; i >= 0; i--) {
                long time = Long.parseLong(elements[i]);
                result += time * multiplier;
                multiplier *= 60;
                index += elements[i].length();
            }
            position.setIndex(index);
            return toBaseUnits(result, timeUnit);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            position.setErrorIndex(0);
            return null;
        }

    }

    private StringBuffer appendTime(long time, StringBuffer result) {
        long converted = fromBaseUnits(time, timeUnit);
        long hours = converted / 3600;
        long minutes = (converted / 60) % 60;
        long seconds = converted % 60;
        // Hours print only when nonzero: 3725000 ms is 3725 s and prints "01:02:05", while 65000
        // ms prints "01:05".
        if (hours > 0) {
            if (hours < 10)
                result.append('0');
            result.append(hours);
            result.append(":");
        }
        if (minutes < 10)
            result.append('0');
        result.append(minutes);
        result.append(":");

        if (seconds < 10)
            result.append('0');
        result.append(seconds);

        return result;
    }
}

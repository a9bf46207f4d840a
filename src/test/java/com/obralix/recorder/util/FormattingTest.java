/*
 * Pins how TimeUtils, VideoUtils and DateUtils render durations, byte sizes, dates and clock times
 * for the lists, in one Robolectric test.
 */
package com.obralix.recorder.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FormattingTest {

    @Test
    public void durationsSizesAndDatesAreFormattedForTheLists() {
        // The expected month name and calendar day depend on the default locale and time zone, so
        // both are fixed first.
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));

        assertEquals("00:07", TimeUtils.formatDuration(7));
        assertEquals("02:05", TimeUtils.formatDuration(125));
        assertEquals("01:02:05", TimeUtils.formatDuration(3725));

        assertEquals("0 Bytes", VideoUtils.formatFileSize(0));
        assertEquals("512 Bytes", VideoUtils.formatFileSize(512));
        assertEquals("1.5 KB", VideoUtils.formatFileSize(1536));
        assertEquals("10 MB", VideoUtils.formatFileSize(10L * 1024 * 1024));
        // 2469606195 bytes is 2.29999 GB, so this shows rounding to one decimal rather than
        // truncation.
        assertEquals("2.3 GB", VideoUtils.formatFileSize(2469606195L));

        assertEquals("2020 Mar 15", DateUtils.formatDate(1584273600000L));
        assertEquals("1:2:06", DateUtils.formatClock(3725600L));
        assertEquals("0:59", DateUtils.formatClock(59000L));
    }
}

/*
 * Formats epoch milliseconds as a date in the default locale, and a millisecond span as a clock
 * string.
 */
package com.obralix.recorder.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    public static String formatDate(long time) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy MMM dd");
        return sdf.format(date);
    }

    /**
     * Hours, minutes and seconds are peeled off in turn, and 500 ms or more left over rounds
     * seconds up: 3,725,600 ms gives 1, 2, 5 plus 600 ms, so "1:2:06".
     */
    public static String formatClock(long time) {
        int hour = (int) (time / 3600000L);
        //Get remainder after removing the hour milliseconds
        time -= hour * 3600000;
        int minute = (int) (time / 60000L);

        time -= minute * 60000;
        int second = (int) (time / 1000L);


        time -= second * 1000;
        if (time >= 500) {
            second++;
        }

        String result = (hour > 0 ? hour + ":" : "") + minute + ":";
        result += (second < 10 ? "0" + second : "" + second);
        return result;
    }
}

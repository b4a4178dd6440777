package com.obletec.howler.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /**
     * Minutes and zero-padded seconds, e.g. 65 gives "1:05" and 600 gives "10:00".
     */
    public static String secondsToDurationTimeFormat(int seconds) {
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The same format; partial seconds are dropped.
     */
    public static String milliSecondsToDurationTimeFormat(long milliSeconds) {
        return secondsToDurationTimeFormat((int) (milliSeconds / 1000));
    }

    /**
     * Date and time of the epoch milliseconds in the device's locale and time zone.
     */
    public static String timeStampToDateFormat(long timeStamp) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(timeStamp));
    }
}

package com.sollevia.chacondio.api.model;

import java.util.Calendar;

/**
 * The box clock.
 */
public class DateTime {

    public long timestampInSeconds;

    /** Phone-clock time of a box timestamp, moved by the gap between the two clocks. */
    public Calendar toCalendar(int boxEpochSeconds) {
        long offsetMs = System.currentTimeMillis() - timestampInSeconds * 1000L;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(boxEpochSeconds * 1000L + offsetMs);
        return calendar;
    }
}

/*
 * Formats a moment in milliseconds at a fixed UTC offset. The offset becomes a SimpleTimeZone, so
 * there are no daylight-saving shifts. format uses the current time. formatDate takes its pattern
 * from WeatherUtils.getDatePattern.
 */
package com.torraria.weather.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

/**
 * Formats times at a fixed UTC offset given in milliseconds.
 */
public class TimeFormatter {

    /**
     * The current time at the offset.
     */
    public static String format(int offsetMs, String pattern) {
        return formatTime(System.currentTimeMillis(), offsetMs, pattern);
    }

    /**
     * A new formatter is built on every call, so callers share no formatter state. Example:
     * offsetMs 3600000 gives times one hour ahead of UTC. The "UTC" passed is only the zone's id
     * label. It does not change the offset.
     */
    public static String formatTime(long ms, int offsetMs, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(new SimpleTimeZone(offsetMs, "UTC"));
        return format.format(new Date(ms));
    }

    /**
     * The date (month and day, in the app's date pattern) at the offset.
     */
    public static String formatDate(long ms, int offsetMs, Context context) {
        return formatTime(ms, offsetMs, WeatherUtils.getDatePattern(context));
    }
}

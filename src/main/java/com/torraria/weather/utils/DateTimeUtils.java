/*
 * Formats an epoch-millisecond time as a date in the given zone by passing the app's date pattern
 * to WeatherUtils.formatTime.
 */
package com.torraria.weather.utils;

import android.content.Context;

/**
 * Formats dates in a named time zone.
 */
public class DateTimeUtils {

    /**
     * The date (month and day, in the app's date pattern) in the zone.
     */
    public static String formatDate(Context context, long ms, String timeZoneId) {
        return WeatherUtils.formatTime(ms, timeZoneId, WeatherUtils.getDatePattern(context));
    }
}

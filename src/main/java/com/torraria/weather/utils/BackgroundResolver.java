/*
 * Maps a forecast icon name to a widget background drawable with a string switch. The partly
 * cloudy day picture doubles as the fallback.
 */
package com.torraria.weather.utils;

import com.ggmedia.weather.forecast.R;

/**
 * Picks the background picture for a forecast icon name.
 */
public class BackgroundResolver {

    /**
     * A name that is empty, null or unknown gets the partly cloudy day background.
     */
    public static int getBackgroundResource(String icon) {
        // A switch on a null String throws NullPointerException, hence this check first.
        if (icon == null) {
            return R.drawable.partly_cloudy_day_widget_bg;
        }
        // Names must match exactly, case included; for example "Rain" finds no case and falls to
        // the default.
        switch (icon) {
            case "clear-day":
                return R.drawable.clear_day_widget_bg;
            case "clear-night":
                return R.drawable.clear_night_widget_bg;
            case "rain":
                return R.drawable.rain_widget_bg;
            case "snow":
                return R.drawable.snow_widget_bg;
            case "sleet":
                return R.drawable.sleet_widget_bg;
            case "wind":
                return R.drawable.wind_widget_bg;
            case "fog":
                return R.drawable.fog_widget_bg;
            case "cloudy":
                return R.drawable.cloudy_widget_bg;
            // partly-cloudy-day has no case of its own: it reaches the default, which is the same
            // picture.
            case "partly-cloudy-night":
                return R.drawable.partly_cloudy_night_widget_bg;
            default:
                return R.drawable.partly_cloudy_day_widget_bg;
        }
    }
}

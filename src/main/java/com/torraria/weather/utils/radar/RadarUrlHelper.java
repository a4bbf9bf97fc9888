/*
 * Maps a radar type string to the values the radar page needs. getRadarTypeFunction chooses the
 * page function, and getRadarTypeParam chooses its argument. buildScript joins the two into one
 * call text, and getRadarTypeTitle gives the type's label.
 */
package com.torraria.weather.utils.radar;

import android.content.Context;

import com.ggmedia.weather.forecast.R;
import com.torraria.weather.utils.WeatherUtils;

/**
 * Radar page values: its size and the script calls that switch the radar type.
 */
public class RadarUrlHelper {
    /** Radar size in dp, set by RadarActivity from the screen. */
    public static int radarWidthDp;
    /**
     * Static like radarWidthDp and 0 until set.
     */
    public static int radarHeightDp;

    /**
     * The page's name for the type. The temperature layer follows the app's temperature unit.
     */
    public static String getRadarTypeParam(Context context, String type) {
        if ("temp".equals(type)) {
            // The unit is read on each call, so a unit change applies to the next script built.
            return WeatherUtils.isFahrenheit(context) ? "temp_f" : "temp_c";
        }
        return type;
    }

    /**
     * The page's function that shows the type: satellite is a base layer, the rest overlays.
     */
    public static String getRadarTypeFunction(String type) {
        return "satellite".equals(type) ? "showLayer" : "showOverlay";
    }

    /**
     * Example: ("showOverlay", "wind") gives showOverlay('wind');
     */
    public static String buildScript(String function, String param) {
        // The parameter is placed inside single quotes as it is. Example: ("showOverlay",
        // "temp_c") gives showOverlay('temp_c');
        return function + "('" + param + "');";
    }

    public static String getRadarTypeTitle(Context context, String type) {
        // Any type not listed, "rain" among them, gets the rain title.
        switch (type) {
            case "wind":
                return context.getString(R.string.radar_type_wind);
            case "temp":
                return context.getString(R.string.radar_type_temp);
            case "clouds":
                return context.getString(R.string.radar_type_clouds);
            case "pressure":
                return context.getString(R.string.radar_type_pressure);
            case "satellite":
                return context.getString(R.string.radar_type_satellite);
            default:
                return context.getString(R.string.radar_type_rain);
        }
    }
}

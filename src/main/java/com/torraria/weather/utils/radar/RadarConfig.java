package com.torraria.weather.utils.radar;

/**
 * How the radar page reaches the WebView.
 */
public class RadarConfig {
    /**
     * True: the loader hands page markup that embeds the radar script. False: the radar page's
     * address.
     */
    public static boolean useHtmlContent = false;
}

/*
 * Callbacks from RadarLoader and RadarMenuView to one listener. RadarLoader calls
 * onSettingsChanged, then onAddressChanged, then onRadarUrlReady, in that order.
 */
package com.torraria.weather.radar;

import com.torraria.weather.models.Location.Address;
import com.torraria.weather.models.Settings;
import com.torraria.weather.models.radar.RadarType;

/**
 * What RadarLoader and the radar menu report to the radar screen.
 */
public interface RadarCallback {
    void onRadarTypeChanged(RadarType radarType);

    void onAddressChanged(Address address);

    void onSettingsChanged(Settings settings);

    /**
     * The radar page's address, or its markup when RadarConfig.useHtmlContent is set.
     */
    void onRadarUrlReady(String url);
}

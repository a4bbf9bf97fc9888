/*
 * Two callbacks. ForecastType.locationForecast always calls onLocationListChanged before
 * onLocationForecastChanged.
 */
package com.torraria.weather.weather.listener.location;

/**
 * Told when the address list changes; ForecastType.locationForecast's update() calls both.
 */
public interface LocationForecastListener {
    void onLocationListChanged();

    void onLocationForecastChanged();
}

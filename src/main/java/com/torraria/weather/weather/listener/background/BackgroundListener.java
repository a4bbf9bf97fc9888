/*
 * One callback, run for each listener by ForecastType.backgroundType's update().
 */
package com.torraria.weather.weather.listener.background;

/**
 * Told when the background choice (KEY_HIDE_BG_IMAGE) changes.
 */
public interface BackgroundListener {
    void onBackgroundChanged();
}

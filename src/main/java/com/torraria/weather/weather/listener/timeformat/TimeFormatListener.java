/*
 * One callback, run for each listener by ForecastType.timeFormatType's update().
 */
package com.torraria.weather.weather.listener.timeformat;

/**
 * Told when the 12/24-hour choice changes.
 */
public interface TimeFormatListener {
    void onTimeFormatChanged();
}

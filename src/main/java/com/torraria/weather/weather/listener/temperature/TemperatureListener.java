/*
 * One callback, run for each listener by ForecastType.temperatureType's update().
 */
package com.torraria.weather.weather.listener.temperature;

/**
 * Told when the temperature unit changes.
 */
public interface TemperatureListener {
    void onTemperatureUnitChanged();
}

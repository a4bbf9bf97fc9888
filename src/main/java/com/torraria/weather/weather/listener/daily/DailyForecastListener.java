/*
 * One callback, run for each listener by ForecastType.dailyForecast's update().
 */
package com.torraria.weather.weather.listener.daily;

/**
 * Told when the daily forecast changes.
 */
public interface DailyForecastListener {
    void onDailyForecastChanged();
}

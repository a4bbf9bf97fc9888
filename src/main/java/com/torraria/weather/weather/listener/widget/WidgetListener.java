/*
 * Two callbacks. ForecastType.widgetType calls onWidgetChanged first, then onWeatherDataChanged,
 * on each listener.
 */
package com.torraria.weather.weather.listener.widget;

/**
 * Told when the widgets' weather was fetched and stored; ForecastType.widgetType's update() calls
 * both.
 */
public interface WidgetListener {
    void onWidgetChanged();

    void onWeatherDataChanged();
}

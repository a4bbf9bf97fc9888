/*
 * Adds the single temperature and feels-like value of one point in time, where a day has a range.
 */
package com.torraria.weather.models.weather;

/**
 * One hour of forecast (also the current conditions), in the units of DataPoint.
 */
public class DataHour extends DataPoint {
    private double temperature;
    private double apparentTemperature;

    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
    }
}

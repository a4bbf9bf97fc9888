/*
 * Adds a day's temperature range, sun times and moon phase to the shared row fields; Gson fills
 * all of them.
 */
package com.torraria.weather.models.weather;

/**
 * One day of forecast, in the units of DataPoint. time is the day's start; the moon phase is a
 * fraction of the lunar month (0 new, 0.5 full) kept as text.
 */
public class DataDay extends DataPoint {
    private double temperatureMin;
    private double temperatureMax;
    private double apparentTemperatureMin;
    private double apparentTemperatureMax;
    /**
     * Epoch seconds, like time.
     */
    private long sunriseTime;
    private long sunsetTime;
    /**
     * Parsed as a double before it is turned into a phase name.
     */
    private String moonPhase;

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMin() {
        return apparentTemperatureMin;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public String getMoonPhase() {
        return moonPhase;
    }
}

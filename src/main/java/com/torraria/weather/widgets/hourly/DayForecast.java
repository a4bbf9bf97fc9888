/*
 * Plain holder for one day's list row: time, icon key and min/max temperature.
 */
package com.torraria.weather.widgets.hourly;

public class DayForecast {
    public long time;
    public String icon;
    public double temperatureMin;
    public double temperatureMax;

    public DayForecast() {
        time = 0;
        icon = "";
    }
}

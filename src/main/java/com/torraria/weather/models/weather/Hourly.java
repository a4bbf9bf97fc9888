/*
 * Gson fills data; the list starts empty, so a block without data gives no hours.
 */
package com.torraria.weather.models.weather;

import java.util.ArrayList;

/**
 * The "hourly" block of a forecast: its list of hours.
 */
public class Hourly {
    private ArrayList<DataHour> data = new ArrayList<>();

    public ArrayList<DataHour> getData() {
        return data;
    }
}

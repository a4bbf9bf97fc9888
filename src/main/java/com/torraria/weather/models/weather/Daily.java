/*
 * Gson fills data; the list starts empty, so a block without data gives no days.
 */
package com.torraria.weather.models.weather;

import java.util.ArrayList;

/**
 * The "daily" block of a forecast: its list of days.
 */
public class Daily {
    private ArrayList<DataDay> data = new ArrayList<>();

    public ArrayList<DataDay> getData() {
        return data;
    }
}

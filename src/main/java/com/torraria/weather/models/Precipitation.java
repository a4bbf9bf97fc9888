/*
 * The names are also the stored text that WeatherDetailsFragment compares against.
 */
package com.torraria.weather.models;

/**
 * Precipitation units, stored by name under PRECIPITATION_UNIT.
 */
public enum Precipitation {
    mm, in
}

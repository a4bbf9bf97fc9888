/*
 * The constant names are the text stored for the chosen unit.
 */
package com.torraria.weather.models;

/**
 * Wind speed units, stored by name under WIND_SPEED_UNIT.
 */
public enum WindSpeed {
    Kmh, Ms, Knot, Fts, Mph
}

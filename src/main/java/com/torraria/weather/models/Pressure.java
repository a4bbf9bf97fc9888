/*
 * The names are also the stored text; unknown text is shown as mbar.
 */
package com.torraria.weather.models;

/**
 * Pressure units, stored by name under PRESSURE_UNIT.
 */
public enum Pressure {
    mbar, hPa, mmHg, inHg
}

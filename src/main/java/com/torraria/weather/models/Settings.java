/*
 * Plain fields that Gson fills by name; a switch missing from the stored JSON stays false.
 */
package com.torraria.weather.models;

/**
 * The five switches chosen on the settings screen, stored with Gson under KEY_SETTINGS.
 */
public class Settings {
    public boolean isTimeFormat12;
    public boolean isTemperatureF;
    public boolean isDailyNotification;
    public boolean isOngoingNotification;
    public boolean isLockScreen;
}

/*
 * One callback carrying the new on/off state and a label of its source.
 */
package com.torraria.weather.weather.presenter;

/**
 * Told when the lock screen is turned on or off; from names where the change came from.
 */
public interface LockSettingsListener {
    void updateLockScreen(boolean enabled, String from);
}

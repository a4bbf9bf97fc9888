/*
 * Wraps NotificationManagerCompat's check of the app's notification switch, for a context kept
 * from construction.
 */
package com.torraria.weather.utils;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Tells whether the user lets the app post notifications.
 */
public class NotificationChecker {

    private final Context context;

    public NotificationChecker(Context context) {
        this.context = context;
    }

    public boolean isAllowed() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}

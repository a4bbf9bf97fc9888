/*
 * A started, never bound service whose start registers LockScreenManager's shared screen-off
 * receiver unless one is already held.
 */
package com.torraria.weather.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.torraria.weather.utils.LockScreenManager;

/**
 * Runs while the lock screen is on and keeps the screen-off listener registered, also when the
 * system restarts it.
 */
public class ServiceLockScreen extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // register replaces the held receiver without unregistering it, so this check keeps
        // repeated starts from adding a second receiver.
        if (!LockScreenManager.getInstance().isRegistered(this)) {
            LockScreenManager.getInstance().register(this);
        }
        // Asks the system to recreate the service after it is killed, which runs this again and
        // registers anew.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Keeps one lazily created instance. Its screen-off receiver starts LockScreenActivity in a new
 * task on each ACTION_SCREEN_OFF broadcast. register, isRegistered and unregister share the
 * receiver field, which is non-null exactly while a receiver is registered through this object.
 */
package com.torraria.weather.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.torraria.weather.activities.LockScreenActivity;

/**
 * Listens for the screen going off and then shows the weather lock screen.
 */
public class LockScreenManager {

    private static LockScreenManager instance;

    private BroadcastReceiver screenOffReceiver;

    public static LockScreenManager getInstance() {
        if (instance == null) {
            instance = new LockScreenManager();
        }
        return instance;
    }

    /**
     * Registered on the application context, so it outlives the screen that turned it on.
     */
    public void register(Context context) {
        // Replaces any receiver already held without unregistering it, so callers check
        // isRegistered first, as ServiceLockScreen does.
        screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent lockIntent = new Intent(context, LockScreenActivity.class);
                // The receiver's context is not an Activity, so the activity needs a new task.
                lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(lockIntent);
            }
        };
        // ACTION_SCREEN_OFF reaches only receivers registered at runtime, so it is registered here
        // in code.
        context.getApplicationContext().registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    public boolean isRegistered(Context context) {
        // The context is not used; the answer comes from the held field alone.
        return screenOffReceiver != null;
    }

    public void unregister(Context context) {
        // Unregistering a receiver twice throws IllegalArgumentException; the null check and the
        // reset below prevent that.
        if (screenOffReceiver != null) {
            context.getApplicationContext().unregisterReceiver(screenOffReceiver);
            screenOffReceiver = null;
        }
    }
}

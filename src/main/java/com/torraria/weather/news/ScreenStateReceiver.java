/*
 * Reacts to the screen-on broadcast by asking the running main screen to refresh its weather news,
 * once WeatherNewsHelper says news is due.
 */
package com.torraria.weather.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torraria.weather.MainActivity;

/**
 * Shows the daily weather news when the screen comes on, if it is due and the main screen exists.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The checks run in order and stop at the first false, so the due check runs only on
        // screen-on and the activity is reached only when news is due.
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())
                && WeatherNewsHelper.shouldShowWeatherNews(context)
                && MainActivity.getInstance() != null) {
            MainActivity.getInstance().refreshNews(false);
        }
    }
}

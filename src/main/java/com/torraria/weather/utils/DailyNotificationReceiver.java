/*
 * Handles each daily alarm broadcast and holds it open with goAsync until WeatherApi answers.
 * Every outcome (success, error answer or Volley error) ends in the same showDailyNotification
 * call followed by finish. That call reads whatever forecast is stored at that point.
 */
package com.torraria.weather.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.volley.VolleyError;
import com.torraria.weather.api.RequestListener;
import com.torraria.weather.api.RequestType;
import com.torraria.weather.api.WeatherApi;
import com.torraria.weather.database.ApplicationModules;
import com.torraria.weather.models.Location.Address;

/**
 * Fired by the daily alarm: fetches the current address's forecast, then posts today's weather
 * (from the forecast stored before when the fetch fails).
 */
public class DailyNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        Address address = ApplicationModules.getCurrentAddress(appContext);
        // With no current address there is nothing to fetch or post; returning before goAsync lets
        // the broadcast end normally.
        if (address == null) {
            return;
        }
        // Lets onReceive return before the answer arrives. finish must be called exactly once on
        // every path, or the broadcast stays held until the system times it out.
        final PendingResult result = goAsync();
        WeatherApi.requestWeather(appContext, address, new RequestListener() {
            @Override
            public void onRequestSuccess(RequestType request, String addressId, String formattedAddress) {
                NotificationHelper.showDailyNotification(appContext);
                // Posting comes first so the notification goes out while the broadcast is still
                // held.
                result.finish();
            }

            @Override
            public void onRequestError(RequestType request, int responseCode, String description) {
                NotificationHelper.showDailyNotification(appContext);
                result.finish();
            }
        }, (VolleyError error) -> {
            NotificationHelper.showDailyNotification(appContext);
            result.finish();
        });
    }
}

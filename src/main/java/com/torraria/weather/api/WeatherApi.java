/*
 * Turns an address into a forecast URL, queues a GET on one shared Volley queue, then parses the
 * answer with Gson, saves it through ApplicationModules and notifies the listener. Parse failures
 * are reported through the same errorListener as network errors, so callers handle both in one
 * place.
 */
package com.torraria.weather.api;

import android.content.Context;

import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.torraria.weather.database.ApplicationModules;
import com.torraria.weather.database.PreferenceHelper;
import com.torraria.weather.models.Location.Address;
import com.torraria.weather.models.weather.WeatherEntity;
import com.torraria.weather.utils.NotificationHelper;

import java.util.Locale;

/**
 * Fetches forecasts from the weather service, whose address is the setting WEATHER_SERVER_URL
 * (http://localhost:8080 until one is stored).
 */
public class WeatherApi {

    /**
     * Created on the first request and shared by all later ones.
     */
    private static RequestQueue requestQueue;

    /**
     * GETs {server}/forecast/{lat},{lng}, stamps the fetch time, stores the forecast under the
     * address's id, updates the ongoing notification (when on) with a forecast of the current
     * address, and reports that id; a failed or unreadable answer goes to errorListener.
     */
    public static void requestWeather(Context context, final Address address, final RequestListener listener,
                                      final Response.ErrorListener errorListener) {
        // The application context keeps the queued request from holding an activity.
        final Context appContext = context.getApplicationContext();
        String server = PreferenceHelper.getStringKey("WEATHER_SERVER_URL", appContext);
        if (server == null) {
            server = "http://localhost:8080";
        }
        // Locale.US keeps a dot as the decimal mark: latitude 12.34567 and longitude -1.5 give
        // {server}/forecast/12.3457,-1.5000.
        String url = String.format(Locale.US, "%s/forecast/%.4f,%.4f", server, address.getLatitude(), address.getLongitude());
        StringRequest request = new StringRequest(url, response -> {
            WeatherEntity weatherEntity;
            try {
                weatherEntity = new Gson().fromJson(response, WeatherEntity.class);
            } catch (JsonParseException e) {
                // The listener is then not called, and nothing is stored.
                errorListener.onErrorResponse(new ParseError(e));
                return;
            }
            // Stamped before saving, so the stored copy carries the fetch time.
            weatherEntity.setUpdatedTime(System.currentTimeMillis());
            String addressId = ApplicationModules.getAddressId(address);
            ApplicationModules.getInstance().saveWeatherData(appContext, addressId, weatherEntity);
            // Only the current address feeds the ongoing notification, and only while
            // KEY_NOTIFICATION_ONGOING is on.
            if (address.isCurrentAddress && PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", appContext)) {
                NotificationHelper.showOngoingNotification(appContext);
            }
            listener.onRequestSuccess(RequestType.WEATHER, addressId, address.getFormatted_address());
        }, errorListener);
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext);
        }
        requestQueue.add(request);
    }
}

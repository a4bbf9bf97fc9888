/*
 * Prepares shared state for the screen tests before an activity starts. seedPlace stores a saved
 * place with a small forecast and turns the news dialog off. pointAtServer sends weather requests
 * to a local stub server. FedGeocoder replaces Geocoder lookups with lists the test fills in.
 * FORECAST is lenient JSON, with unquoted names and single-quoted strings, which Gson's
 * fromJson(String) accepts.
 */
package com.torraria.weather;

import android.content.Context;
import android.location.Geocoder;

import com.google.gson.Gson;
import com.torraria.weather.database.ApplicationModules;
import com.torraria.weather.database.PreferenceHelper;
import com.torraria.weather.models.Location.Address;
import com.torraria.weather.models.weather.WeatherEntity;
import com.torraria.weather.news.WeatherNewsHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Seeds the screens' tests: a saved place with a small stored forecast (°F), news off so that no
 * dialog interferes, the weather service pointed at a stub server.
 */
public class ScreensTestData {

    /** Hours at 50 °F and 59 °F; one day 32..68 °F. */
    public static final String FORECAST = "{latitude:59.9,longitude:10.7,timezone:'UTC',offset:'0',"
            + "currently:" + hour(1700000000L, 50) + ","
            + "hourly:{data:[" + hour(1700000000L, 50) + "," + hour(1700003600L, 59) + "]},"
            + "daily:{data:[{time:1699920000,summary:'Clear',icon:'clear-day',precipProbability:'0.1',"
            + "temperatureMin:32,temperatureMax:68,apparentTemperatureMax:66,pressure:1013,moonPhase:'0.5'}]}}";

    /**
     * Builds one hourly entry in the same lenient JSON; temperature and apparent temperature get
     * the same value, so either field converts alike, e.g. 50 °F to 10 °C.
     */
    private static String hour(long time, int temperature) {
        return "{time:" + time + ",summary:'Clear',icon:'clear-day',precipProbability:'0.2',temperature:" + temperature
                + ",apparentTemperature:" + temperature + ",pressure:1013,humidity:0.5}";
    }

    /**
     * The updated time decides how fresh the stored forecast looks: callers pass now for a
     * forecast that is kept, or an older time to make the home page fetch again.
     */
    public static Address seedPlace(Context context, String name, long updatedTime) {
        WeatherNewsHelper.setWeatherNewsEnabled(context, false);
        Address address = new Address(name, 59.9, 10.7);
        ApplicationModules.addAddress(context, address);
        // Every seeded place gets the same FORECAST, whatever its name: two hourly rows and one
        // daily row.
        WeatherEntity weather = new Gson().fromJson(FORECAST, WeatherEntity.class);
        weather.setUpdatedTime(updatedTime);
        // Stored under the place's name, the key getWeatherData reads it back by.
        ApplicationModules.getInstance().saveWeatherData(context, name, weather);
        return address;
    }

    public static void pointAtServer(Context context, int port) {
        // Saved in preferences under WEATHER_SERVER_URL on the loopback address; it must be stored
        // before the activity or request that fetches starts.
        PreferenceHelper.saveStringSPR("WEATHER_SERVER_URL", "http://127.0.0.1:" + port, context);
    }

    /**
     * A Geocoder whose answers the test sets: Robolectric's own keeps them per instance, and the
     * app makes a new instance for each lookup.
     */
    @Implements(Geocoder.class)
    public static class FedGeocoder {
        /**
         * Static, so every Geocoder instance the app creates sees the same answers; a test sets
         * the lists before the lookup and may replace the list objects outright.
         */
        public static List<android.location.Address> fromLocation = new ArrayList<>();
        public static List<android.location.Address> fromLocationName = new ArrayList<>();

        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returns the whole list whatever the coordinates, ignoring maxResults.
            return fromLocation;
        }

        @Implementation
        protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
            // Answers through the listener at once, on the caller's thread, with the whole list.
            listener.onGeocode(fromLocationName);
        }
    }
}

/*
 * Keeps every setting as a string in one private SharedPreferences file. The typed readers and
 * writers all go through getStringKey and saveStringSPR and convert on the way: booleans and ints
 * through their String forms, objects as Gson JSON. Readers fall back to null, false or the
 * caller's default when the key is absent.
 */
package com.torraria.weather.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * The app's settings store. Every value is kept as text, so a flag written with saveStringSPR
 * ("true"/"false") reads back with getBooleanSPR and one written with saveBooleanSPR reads back
 * with getStringKey. A missing key reads as false, null, or the given default.
 */
public class PreferenceHelper {

    /**
     * Every helper opens the same file by name, so a key is shared by all the typed methods.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("weather_preferences", Context.MODE_PRIVATE);
    }

    public static String getStringKey(String key, Context context) {
        return prefs(context).getString(key, null);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after a save already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBooleanSPR(String key, Context context) {
        // Boolean.parseBoolean ignores case and gives false for null or any other text, so "TRUE"
        // reads true and "yes" reads false.
        return Boolean.parseBoolean(getStringKey(key, context));
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        saveStringSPR(key, String.valueOf(value), context);
    }

    /**
     * Reads a value stored as Gson JSON; null when nothing is stored.
     */
    public static <T> T getObjectSPR(String key, Type type, Context context) {
        String json = getStringKey(key, context);
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, type);
    }

    public static void saveObjectSPR(String key, Object value, Context context) {
        saveStringSPR(key, new Gson().toJson(value), context);
    }

    public static int getInt(Context context, String key, int defValue) {
        String value = getStringKey(key, context);
        // A stored "42" reads as 42; stored text that is not an integer makes Integer.parseInt
        // throw NumberFormatException.
        return value == null ? defValue : Integer.parseInt(value);
    }

    public static void setInt(Context context, String key, int value) {
        saveStringSPR(key, String.valueOf(value), context);
    }

    /**
     * The radar layer last picked in the radar menu (key KEY_RADAR_TYPE), "rain" until one is.
     */
    public static String getRadarType(Context context) {
        String type = getStringKey("KEY_RADAR_TYPE", context);
        return type == null ? "rain" : type;
    }
}

/*
 * Two kinds of preference entries back everything: KEY_ADDRESS_LIST holds the saved places, and
 * KEY_WEATHER_ followed by an address id holds each forecast. getAddressList does not save the
 * current address; it works it out fresh on every call from the location providers and the
 * Geocoder, then puts it in front of the saved ones. getAddressId links the two kinds of entries,
 * naming the current place CURRENT_ADDRESS and any other place by its formatted address.
 */
package com.torraria.weather.database;

import android.content.Context;
import android.location.Geocoder;
import android.location.LocationManager;

import com.google.gson.reflect.TypeToken;
import com.torraria.weather.models.Location.Address;
import com.torraria.weather.models.weather.WeatherEntity;
import com.utility.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The addresses and their forecasts, kept with Gson in the preferences. The current address is
 * the device's last known location, reverse-geocoded.
 */
public class ApplicationModules {

    /**
     * Created on first use; only the forecast methods need an instance.
     */
    private static ApplicationModules instance;

    public static ApplicationModules getInstance() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    /**
     * The current address first when it is known, then the saved ones in the order they were
     * added.
     */
    public static List<Address> getAddressList(Context context) {
        List<Address> addresses = new ArrayList<>();
        Address current = getCurrentAddress(context);
        if (current != null) {
            // Being first, the current address is at index 0 whenever a location is known.
            addresses.add(current);
        }
        addresses.addAll(getSavedAddresses(context));
        return addresses;
    }

    /**
     * The newest last known location of the device's providers, named by the Geocoder, or by its
     * coordinates when the Geocoder has no name for it; null when there is no location.
     */
    public static Address getCurrentAddress(Context context) {
        // A SecurityException from the location calls, as when the permission is missing, ends in
        // null.
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            android.location.Location location = null;
            // false includes disabled providers, whose last fixes still count; the newest fix by
            // time wins.
            for (String provider : locationManager.getProviders(false)) {
                android.location.Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
            if (location == null) {
                return null;
            }
            // The fallback name: latitude 12.34567 and longitude -1.5 give "12.3457, -1.5000".
            String name = String.format(Locale.US, "%.4f, %.4f", location.getLatitude(), location.getLongitude());
            try {
                List<android.location.Address> found = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    name = formatAddress(found.get(0));
                }
            } catch (IOException e) {
                // A Geocoder failure keeps the coordinate name rather than losing the address.
                DebugLog.loge(e);
            }
            Address address = new Address(name, location.getLatitude(), location.getLongitude());
            // Marks it so that getAddressId files its forecast under CURRENT_ADDRESS.
            address.isCurrentAddress = true;
            return address;
        } catch (SecurityException e) {
            DebugLog.loge(e);
            return null;
        }
    }

    /**
     * The Geocoder's address lines joined with ", ", or its locality when it has no lines.
     */
    public static String formatAddress(android.location.Address address) {
        StringBuilder builder = new StringBuilder();
        // getMaxAddressLineIndex is -1 when there are no lines, so the loop is skipped and the
        // locality is used.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(address.getAddressLine(i));
        }
        return builder.length() > 0 ? builder.toString() : address.getLocality();
    }

    /**
     * The key an address's forecast is kept under: "CURRENT_ADDRESS" for the current address,
     * else its formatted address; null for no address.
     */
    public static String getAddressId(Address address) {
        if (address == null) {
            return null;
        }
        // The current place keeps one key however its name changes as the device moves.
        if (address.isCurrentAddress) {
            return "CURRENT_ADDRESS";
        }
        return address.getFormatted_address();
    }

    /**
     * Saves a place; one whose formatted address is already saved is not added twice.
     */
    public static void addAddress(Context context, Address address) {
        List<Address> saved = getSavedAddresses(context);
        for (Address item : saved) {
            // Case is ignored, so "Paris" and "paris" count as one place.
            if (item.getFormatted_address().equalsIgnoreCase(address.getFormatted_address())) {
                return;
            }
        }
        // Cleared so that a place saved from the current location is keyed by its name, not by
        // CURRENT_ADDRESS.
        address.isCurrentAddress = false;
        saved.add(address);
        PreferenceHelper.saveObjectSPR("KEY_ADDRESS_LIST", saved, context);
    }

    /**
     * Removes a saved place and its stored forecast.
     */
    public static void removeAddress(Context context, Address address) {
        List<Address> saved = getSavedAddresses(context);
        // Walking backwards keeps the indexes of unvisited items steady while removing, so every
        // case-insensitive match goes.
        for (int i = saved.size() - 1; i >= 0; i--) {
            if (saved.get(i).getFormatted_address().equalsIgnoreCase(address.getFormatted_address())) {
                saved.remove(i);
            }
        }
        PreferenceHelper.saveObjectSPR("KEY_ADDRESS_LIST", saved, context);
        // Writes null under the forecast key built from the same id that saveWeatherData used.
        PreferenceHelper.saveStringSPR("KEY_WEATHER_" + getAddressId(address), null, context);
    }

    private static List<Address> getSavedAddresses(Context context) {
        // The TypeToken carries the list's element type, which Gson needs to rebuild Address
        // objects.
        List<Address> saved = PreferenceHelper.getObjectSPR("KEY_ADDRESS_LIST", new TypeToken<List<Address>>() {
        }.getType(), context);
        // An empty list stands in when nothing is saved yet, so callers can add to it.
        return saved == null ? new ArrayList<Address>() : saved;
    }

    /**
     * The forecast stored for the address id, or null when none is or the id is null.
     */
    public WeatherEntity getWeatherData(Context context, String addressId) {
        return addressId == null ? null : PreferenceHelper.getObjectSPR("KEY_WEATHER_" + addressId, WeatherEntity.class, context);
    }

    public void saveWeatherData(Context context, String addressId, WeatherEntity weatherEntity) {
        // Overwrites any earlier forecast for the id; a null id gives the key KEY_WEATHER_null.
        PreferenceHelper.saveObjectSPR("KEY_WEATHER_" + addressId, weatherEntity, context);
    }
}

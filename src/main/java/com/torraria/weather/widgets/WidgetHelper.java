/*
 * Static state shared by the widget providers, their list factories and WidgetService, all held in
 * thread-safe collections. A refresh is marked with registerRefresh before the fetch and cleared
 * with clearRefresh once the address's weather is stored or has failed. Meanwhile, isRefreshing
 * and loadingAddressIds tell which widgets and addresses are busy. Each widget's address index is
 * persisted in SharedPreference under a key that includes the widget id. getAddressId resolves
 * that index through WeatherDataLoader.loadAddress, so reading it can also reset an index that is
 * out of range.
 */
package com.torraria.weather.widgets;

import android.content.Context;

import com.torraria.weather.database.ApplicationModules;
import com.torraria.weather.models.Location.Address;
import com.utility.SharedPreference;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State the widget providers, their list factories and WidgetService share: the address each
 * widget shows, the refreshes in progress and the lists' next-page requests.
 */
public class WidgetHelper {
    /** Address ids whose weather is being fetched. */
    public static final Set<String> loadingAddressIds = Collections.synchronizedSet(new HashSet<String>());
    /** Address ids whose weather a finished refresh has stored. */
    public static final Set<String> refreshedAddressIds = Collections.synchronizedSet(new HashSet<String>());
    /** Widget ids whose hourly list moves to its next page at its next data change. */
    public static final Set<String> hourlyNextPageWidgetIds = Collections.synchronizedSet(new HashSet<String>());
    /** Widget ids whose daily list moves to its next page at its next data change. */
    public static final Set<String> dailyNextPageWidgetIds = Collections.synchronizedSet(new HashSet<String>());

    /** Widget id to the address id of the refresh started from it. */
    private static final Map<Integer, String> refreshingWidgets = new ConcurrentHashMap<>();

    /** The position in the address list that the widget shows; 0 until it is paged. */
    public static int getAddressIndex(Context context, int widgetId) {
        // Example: widget 42 uses the key WIDGET_ADDRESS_INDEX_42.
        return SharedPreference.getInt(context, "WIDGET_ADDRESS_INDEX_" + widgetId, 0);
    }

    public static void setAddressIndex(Context context, int widgetId, int index) {
        SharedPreference.setInt(context, "WIDGET_ADDRESS_INDEX_" + widgetId, index);
    }

    /** The id (ApplicationModules.getAddressId) of the address the widget shows; "" when none. */
    public static String getAddressId(Context context, int widgetId) {
        // Going through loadAddress means an out-of-range index is rewritten to 0 as a side
        // effect.
        Address address = new WeatherDataLoader().loadAddress(context, getAddressIndex(context, widgetId), widgetId);
        return address == null ? "" : ApplicationModules.getAddressId(address);
    }

    public static boolean isRefreshing(int widgetId) {
        // True from registerRefresh until the widget's address is cleared.
        return refreshingWidgets.containsKey(widgetId);
    }

    /** Marks the widget as refreshing and its address as loading. */
    public static void registerRefresh(int widgetId, String addressId) {
        // A widget maps to one address, and registering it again replaces the earlier address.
        // Several widgets may share an address id, which the set holds once.
        refreshingWidgets.put(widgetId, addressId);
        loadingAddressIds.add(addressId);
    }

    /** Clears the loading mark of the address and the refreshing state of its widgets. */
    public static void clearRefresh(String addressId) {
        // The loading mark is removed first. Then every widget tied to the address leaves the
        // refreshing state, not only the one that started the refresh.
        loadingAddressIds.remove(addressId);
        clearRefreshingWidgets(addressId);
    }

    /** Clears the refreshing state of the address's widgets; true when a widget was refreshing it. */
    public static boolean clearRefreshingWidgets(String addressId) {
        boolean cleared = false;
        // ConcurrentHashMap's entry iterator supports remove. It is weakly consistent, so entries
        // added during the loop may or may not be seen.
        Iterator<Map.Entry<Integer, String>> entries = refreshingWidgets.entrySet().iterator();
        while (entries.hasNext()) {
            // Values are never null, because ConcurrentHashMap rejects null values in put.
            if (entries.next().getValue().equals(addressId)) {
                entries.remove();
                cleared = true;
            }
        }
        return cleared;
    }

    /** The large-size flag that the providers set from the widget height; lists read it. */
    public static void setLargeSize(Context context, boolean isLarge) {
        // One flag for all widgets, not one per widget id, so the last provider to set it decides
        // what every list reads.
        SharedPreference.setBoolean(context, "WIDGET_LARGE_SIZE", isLarge);
    }

    /**
     * Reads the flag setLargeSize writes; false until any provider has set it.
     */
    public static boolean isS8Layout(Context context) {
        return SharedPreference.getBoolean(context, "WIDGET_LARGE_SIZE", false);
    }
}

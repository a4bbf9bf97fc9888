/*
 * Connects a widget to the address list. loadAddress turns the widget's stored index into an
 * address and resets an index that has fallen off the list. loadWeather fetches the stored weather
 * for that address by its id. Paging reads and writes the same per-widget index through
 * WidgetHelper. It then redraws only that widget with WeatherUtils.sendUpdate.
 */
package com.torraria.weather.widgets;

import android.content.ComponentName;
import android.content.Context;

import com.torraria.weather.database.ApplicationModules;
import com.torraria.weather.models.Location.Address;
import com.torraria.weather.models.weather.WeatherEntity;
import com.torraria.weather.utils.WeatherUtils;

import java.util.List;

/**
 * Finds the address a widget shows and its stored weather, and pages a widget through the
 * address list.
 */
public class WeatherDataLoader {

    /**
     * The address at the index. An index past the list (an address since removed) falls back to
     * the first address and is stored so. Null when there is no address.
     */
    public Address loadAddress(Context context, int index, int widgetId) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }
        // Example: with 3 addresses, a stored index of 5 becomes 0 and is saved, so later reads
        // agree.
        if (index < 0 || index >= addresses.size()) {
            index = 0;
            WidgetHelper.setAddressIndex(context, widgetId, index);
        }
        return addresses.get(index);
    }

    /** The stored weather of the address; null when none is stored. */
    public WeatherEntity loadWeather(Context context, Address address) {
        return ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address));
    }

    public void showNextAddress(Context context, int widgetId, Class providerClass) {
        moveAddress(context, widgetId, providerClass, 1);
    }

    public void showPreviousAddress(Context context, int widgetId, Class providerClass) {
        moveAddress(context, widgetId, providerClass, -1);
    }

    /**
     * Moves the widget's index by the step, round the list at either end, and has its provider
     * redraw that widget.
     */
    private void moveAddress(Context context, int widgetId, Class providerClass, int step) {
        // An empty list leaves the stored index unchanged and sends no update.
        int count = ApplicationModules.getAddressList(context).size();
        if (count == 0) {
            return;
        }
        // Adding count keeps the sum non-negative, since Java's % keeps the dividend's sign.
        // Example with count 3: index 0 with step -1 gives (0 - 1 + 3) % 3 = 2, the last address.
        // Index 2 with step +1 gives 0. A stale index of 5 with step +1 gives (5 + 1 + 3) % 3 = 0,
        // back in range.
        int index = (WidgetHelper.getAddressIndex(context, widgetId) + step + count) % count;
        WidgetHelper.setAddressIndex(context, widgetId, index);
        // Only this widget is sent the update. Other widgets of the same provider keep their
        // address.
        WeatherUtils.sendUpdate(context, new ComponentName(context, providerClass), new int[]{widgetId});
    }
}

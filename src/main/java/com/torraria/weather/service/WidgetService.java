package com.torraria.weather.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torraria.weather.api.RequestListener;
import com.torraria.weather.api.RequestType;
import com.torraria.weather.api.WeatherApi;
import com.torraria.weather.database.ApplicationModules;
import com.torraria.weather.models.Location.Address;
import com.torraria.weather.utils.WeatherUtils;
import com.torraria.weather.widgets.WidgetHelper;
import com.utility.DebugLog;

/**
 * Refreshes the weather of one address for the widgets. The request is asynchronous, so it runs
 * in the caller's process through start(); the service itself is never bound.
 */
public class WidgetService extends Service {

    /**
     * Fetches the weather of the intent's ADDRESS_ID from the weather service, which stores it,
     * then clears the address's refresh marks, adds it to the refreshed addresses and redraws the
     * widgets. A failed fetch clears the marks only.
     */
    public static void start(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        final String addressId = intent.getStringExtra("ADDRESS_ID");
        Address address = null;
        for (Address item : ApplicationModules.getAddressList(appContext)) {
            if (ApplicationModules.getAddressId(item).equals(addressId)) {
                address = item;
                break;
            }
        }
        if (address == null) {
            WidgetHelper.clearRefresh(addressId);
            return;
        }
        WidgetHelper.loadingAddressIds.add(addressId);
        WeatherApi.requestWeather(appContext, address, new RequestListener() {
            @Override
            public void onRequestSuccess(RequestType type, String id, String formattedAddress) {
                WidgetHelper.clearRefresh(addressId);
                WidgetHelper.refreshedAddressIds.add(addressId);
                WeatherUtils.refreshWidgets(appContext);
            }

            @Override
            public void onRequestError(RequestType type, int code, String message) {
                DebugLog.loge("widget refresh failed: " + message);
                WidgetHelper.clearRefresh(addressId);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DebugLog.loge(error);
                WidgetHelper.clearRefresh(addressId);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

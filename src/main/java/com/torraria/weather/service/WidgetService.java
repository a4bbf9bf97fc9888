/*
 * Runs one weather fetch per start request for a widget address and reports the outcome through
 * WidgetHelper's shared sets and a widget redraw. start() marks the address as loading.
 * onStartCommand finds the saved address whose id matches, asks WeatherApi for it and, on every
 * outcome, updates WidgetHelper's marks. It then calls stopSelf with that request's startId.
 * stopSelf(startId) stops the service only when that id is the latest start, so an earlier answer
 * never ends a later refresh.
 */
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
import com.torraria.weather.weather.ForecastType;
import com.torraria.weather.widgets.WidgetHelper;
import com.utility.DebugLog;

/**
 * Refreshes the weather of one address for the widgets; it is started, never bound.
 */
public class WidgetService extends Service {

    /**
     * Starts the service to refresh the intent's ADDRESS_ID, then marks that address as loading.
     */
    public static void start(Context context, Intent intent) {
        context.startService(intent.setClass(context, WidgetService.class));
        WidgetHelper.loadingAddressIds.add(intent.getStringExtra("ADDRESS_ID"));
    }

    /**
     * Fetches the weather of the intent's ADDRESS_ID from the weather service, which stores it,
     * then clears the address's refresh marks, adds it to the refreshed addresses, redraws the
     * widgets and tells ForecastType.widgetType's listeners (Volley answers on the main thread). A
     * failed fetch clears the marks and redraws the widgets that waited on it (see onFailed). The
     * service stops once the answer is in.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Context appContext = getApplicationContext();
        // A null intent gives a null id, which no address id equals, so it takes the failure path
        // below.
        final String addressId = intent == null ? null : intent.getStringExtra("ADDRESS_ID");
        Address address = null;
        for (Address item : ApplicationModules.getAddressList(appContext)) {
            // equals is called on the stored id, so a null addressId matches nothing rather than
            // throwing.
            if (ApplicationModules.getAddressId(item).equals(addressId)) {
                address = item;
                break;
            }
        }
        // No saved address has this id, for example one deleted after the widget asked. The marks
        // are cleared at once and only this start is stopped.
        if (address == null) {
            onFailed(appContext, addressId);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        WeatherApi.requestWeather(appContext, address, new RequestListener() {
            @Override
            public void onRequestSuccess(RequestType type, String id, String formattedAddress) {
                // The marks are updated before refreshWidgets, so the redraw reads the new state.
                WidgetHelper.clearRefresh(addressId);
                WidgetHelper.refreshedAddressIds.add(addressId);
                WeatherUtils.refreshWidgets(appContext);
                ForecastType.widgetType.update();
                stopSelf(startId);
            }

            @Override
            public void onRequestError(RequestType type, int code, String message) {
                DebugLog.loge("widget refresh failed: " + message);
                onFailed(appContext, addressId);
                stopSelf(startId);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley transport errors take the same path as error answers from the weather
                // service.
                DebugLog.loge(error);
                onFailed(appContext, addressId);
                stopSelf(startId);
            }
        });
        // A killed service is not restarted, so an unanswered fetch is dropped, not retried.
        return START_NOT_STICKY;
    }

    /**
     * Clears the marks of a failed fetch. When a widget was refreshing the address, the widgets are
     * redrawn so that its spinner stops, while the address still counts as loading so that a
     * widget without weather does not ask for it again at once. Nothing is redrawn otherwise: a
     * widget with old weather asks for it on every redraw, and would fail again and again.
     */
    private static void onFailed(Context context, String addressId) {
        if (WidgetHelper.clearRefreshingWidgets(addressId)) {
            WeatherUtils.refreshWidgets(context);
        }
        WidgetHelper.clearRefresh(addressId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Renders the one-row 5x1 transparent weather widget. updateWidget gets the widget's address
 * through the inherited navigator, a WeatherDataLoader created on first use. It shows either the
 * not-found layout, or the summary, icon, temperature, daily max and min and local time from
 * cached weather, or dashes while a refresh is requested. refreshData only toggles the static and
 * animated refresh icons through a partial update of views that a full update already placed. The
 * layout variant comes from getLayoutId, and units and clock style come from the inherited
 * temperatureUnit and timeFormat fields.
 */
package com.torraria.weather.widgets.transparent;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.torraria.weather.activities.SettingActivity;
import com.torraria.weather.utils.TimeFormatter;
import com.torraria.weather.utils.WeatherUtils;
import com.torraria.weather.database.ApplicationModules;
import com.torraria.weather.models.Location.Address;
import com.torraria.weather.models.weather.WeatherEntity;
import com.torraria.weather.widgets.WeatherDataLoader;
import com.torraria.weather.widgets.WidgetHelper;
import com.torraria.weather.widgets.base.BaseWidgetProvider;
import com.ggmedia.weather.forecast.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * This class is an provider class for widget 5x1
 */

public class WidgetTransparentProvider_5x1 extends BaseWidgetProvider {
    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_5x1.class;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    /**
     * Checks full, then medium, then large, and the first match wins; otherwise the plain 5x1
     * layout is used. Both update methods set the same ids on whichever layout is returned, so
     * every variant needs them.
     */
    public int getLayoutId(Context pContext) {
        int layout = R.layout.view_widget_transparent_5x1;

        if (isFullLayout(pContext)) {
            layout = R.layout.view_widget_transparent_5x1_note8;
        } else {
            if (isMediumLayout(pContext)) {
                layout = R.layout.view_widget_transparent_5x1_s8;
            } else {
                if (isLargeLayout(pContext)) {
                    layout = R.layout.view_widget_transparent_5x1_hl;
                }
            }
        }

        return layout;
    }

    @Override
    public void refreshData(Context pContext, int pAppWidgetId) {
        // Holds only visibility changes. Exactly one of the two refresh icons is visible, chosen
        // by WidgetHelper.isRefreshing.
        RemoteViews views = new RemoteViews(pContext.getPackageName(), getLayoutId(pContext));
        final boolean isRefreshing = WidgetHelper.isRefreshing(pAppWidgetId);
        if (isRefreshing) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // Because the update is partial, the texts and click intents from the last full update
        // stay in place.
        AppWidgetManager.getInstance(pContext).partiallyUpdateAppWidget(pAppWidgetId, views);
    }

    /**
     * Builds the full state in one RemoteViews and ends with a full update. Unlike the 4x4
     * provider, it sets no humidity, UV, moon, rain or wind views and binds no list adapters, so
     * only the header, summary, temperatures and clock change.
     */
    @Override
    public void updateWidget(Context pContext, AppWidgetManager pAppWidgetManager,
            int pAppWidgetId) {

        if (navigator == null) {
            navigator = new WeatherDataLoader();
        }

        int addressIndex = WidgetHelper.getAddressIndex(pContext, pAppWidgetId);
        // A null address sends the widget to the not-found layout, which replaces the layout built
        // below.
        Address address = navigator.loadAddress(pContext, addressIndex, pAppWidgetId);

        RemoteViews views =
                new RemoteViews(pContext.getPackageName(), getLayoutId(pContext));

        if (address == null) {
            views = createLocationNotFoundViews(pContext, pAppWidgetId);
        } else {
            // Read only when no weather is cached, to avoid requesting an address that is already
            // loading.
            String addressId = ApplicationModules.getAddressId(address);
            final WeatherEntity weatherEntity = navigator.loadWeather(pContext, address);
            views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            // This device-zone date is overwritten in both branches below, by the weather's zone
            // or by the device clock.
            views.setTextViewText(R.id.tv_widget_day, getFormattedDate(pContext,
                    TimeZone.getDefault().getID()));

            // True only when this call requests a refresh for missing weather; it forces the
            // animated icon on further down.
            boolean isRequestingRefresh = false;
            if (weatherEntity != null) {
                int offsetTimeInMillis = 0;
                try {
                    try {
                        // The feed gives the offset as hours in text, possibly negative or
                        // fractional: "-3.5" gives -3.5 × 3,600,000 = -12,600,000 ms. A parse
                        // failure leaves 0, and the zone lookup still runs.
                        offsetTimeInMillis =
                            (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                    } catch (RuntimeException e) {
                        DebugLog.loge(e);
                    }

                    // The current location uses the device default zone, and other addresses use
                    // the weather's zone id. Either way, the raw offset plus DST savings (when in
                    // daylight time now) replaces the parsed value whenever the two differ.
                    if (address.isCurrentAddress) {
                        final int currentTimeOffset =
                                TimeZone.getDefault().getRawOffset() + (TimeZone.getDefault()
                                        .inDaylightTime(Calendar.getInstance().getTime())
                                        ? TimeZone.getDefault().getDSTSavings() : 0);

                        if (offsetTimeInMillis != currentTimeOffset) {
                            offsetTimeInMillis = currentTimeOffset;
                        }
                    } else {
                        final TimeZone timeZone =
                                TimeZone.getTimeZone(weatherEntity.getTimezone());

                        final int currentTimeOffset = timeZone.getRawOffset() + (timeZone
                                .inDaylightTime(Calendar.getInstance().getTime())
                                ? timeZone.getDSTSavings() : 0);
                        if (offsetTimeInMillis != currentTimeOffset) {
                            offsetTimeInMillis = currentTimeOffset;
                        }
                    }
                } catch (Exception e) {
                    // An exception here leaves the offset as it stood, either the parsed value or
                    // 0.
                    DebugLog.loge(e);
                }

                // With weather present, the date follows the weather's zone instead of the
                // device's.
                views.setTextViewText(R.id.tv_widget_day, getFormattedDate(pContext, weatherEntity.getTimezone()));
                views.setTextViewText(R.id.tv_summary, WeatherUtils
                        .translateSummary(weatherEntity.getCurrently().getSummary(), pContext));
                views.setImageViewResource(R.id.iv_summary,
                        getWeatherIconId(weatherEntity.getCurrently().getSummary(),
                                weatherEntity.getCurrently().getIcon()));

                // Only "C" converts through fahrenheitToCelsius, rounding before and after; any
                // other value shows the feed numbers rounded. The max and min need at least one
                // daily entry, because these reads are not inside a try.
                if (temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));

                } else {
                    views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }

                // "12h" shows "hh:mm" with a separate am/pm marker; any other value shows "HH:mm"
                // with an empty marker. Both branches format offsetTimeInMillis.
                if (timeFormat.equals("12h")) {
                    views.setTextViewText(R.id.tv_time,
                            TimeFormatter.format(offsetTimeInMillis, "hh:mm"));
                    views.setTextViewText(R.id.tv_time_type,
                            TimeFormatter.format(offsetTimeInMillis, "a"));
                } else {
                    views.setTextViewText(R.id.tv_time,
                            TimeFormatter.format(offsetTimeInMillis, "HH:mm"));
                    views.setTextViewText(R.id.tv_time_type, "");
                }

                // Refresh when the cached weather is at least 30 minutes old
                if (System.currentTimeMillis()
                        - weatherEntity.getUpdatedTime() >= 1800000L) {
                    if (UtilsLib.isNetworkConnect(pContext)) {
                        requestWidgetRefresh(pContext, address);
                    }
                }
            } else {
                // Requests weather only if this address id is not already in
                // WidgetHelper.loadingAddressIds and the network is up, and only then sets the
                // flag.
                if (!WidgetHelper.loadingAddressIds.contains(addressId)) {
                    if (UtilsLib.isNetworkConnect(pContext)) {
                        requestWidgetRefresh(pContext, address);
                        isRequestingRefresh = true;
                    }
                }
                // Placeholder date and time come from the device clock, and the value fields show
                // dashes.
                views.setTextViewText(R.id.tv_widget_day,
                        UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                views.setTextViewText(R.id.tv_summary, "--");
                views.setTextViewText(R.id.tv_temp, "--");
                views.setTextViewText(R.id.tv_temp_max, "--");
                views.setTextViewText(R.id.tv_temp_min, "--");
                views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                if (timeFormat.equals("12h")) {
                    views.setTextViewText(R.id.tv_time,
                            UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    views.setTextViewText(R.id.tv_time_type,
                            UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    views.setTextViewText(R.id.tv_time,
                            UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    views.setTextViewText(R.id.tv_time_type, "");
                }
            }

            // Only the refresh icon gets a click action here; this layout has no list templates.
            PendingIntent refreshIntent =
                    createActionIntent(pContext, pAppWidgetId, "com.forecast.daiweatherWIDGET_REFRESH");

            views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);

            views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation,
                    createActionIntent(pContext, 11,
                            "fake"));

            // Uses the same icon rule as refreshData, reflecting the refresh state at this moment.
            final boolean isRefreshing = WidgetHelper.isRefreshing(pAppWidgetId);
            if (isRefreshing) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            // Runs after the check above so that a refresh requested in this call shows the
            // animated icon straight away.
            if (isRequestingRefresh) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            // The action is the widget id as text. Since PendingIntent matching compares actions,
            // widgets sharing request code 0 still get separate settings intents, and
            // FLAG_UPDATE_CURRENT refreshes the location extra.
            Intent configIntent = new Intent(pContext, SettingActivity.class);
            configIntent.setAction(String.valueOf(pAppWidgetId));
            configIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent configPendingIntent =
                    PendingIntent.getActivity(pContext, 0, configIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.rl_widget, configPendingIntent);
        }

        // Replaces the widget's whole view hierarchy, including in the not-found case.
        pAppWidgetManager.updateAppWidget(pAppWidgetId, views);
    }

    /**
     * Builds the not-found state on the view_widget_transparent_4x2 layout, with dashes for the
     * summary and temperatures and the clock read from the device. Its settings intent carries the
     * widget id in EXTRA_APPWIDGET_ID instead of a location name, and its flags leave out
     * FLAG_ACTIVITY_CLEAR_TASK.
     */
    public RemoteViews createLocationNotFoundViews(Context pContext, int pAppWidgetId) {
        RemoteViews views =
                new RemoteViews(pContext.getPackageName(), R.layout.view_widget_transparent_4x2);
        views.setTextViewText(R.id.tv_address_name,
                pContext.getString(R.string.lbl_location_not_found));
        views.setTextViewText(R.id.tv_widget_day,
                UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        views.setTextViewText(R.id.tv_summary, "--");
        views.setTextViewText(R.id.tv_temp, "--");
        views.setTextViewText(R.id.tv_temp_max, "--");
        views.setTextViewText(R.id.tv_temp_min, "--");
        views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.tv_time,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");
        }


        Intent configIntent = new Intent(pContext, SettingActivity.class);
        // Setting the action to the widget id keeps each widget's settings intent distinct under
        // the shared request code 0.
        configIntent.setAction(String.valueOf(pAppWidgetId));
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pAppWidgetId);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent configPendingIntent =
                PendingIntent.getActivity(pContext, 0, configIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, configPendingIntent);

        return views;
    }
}

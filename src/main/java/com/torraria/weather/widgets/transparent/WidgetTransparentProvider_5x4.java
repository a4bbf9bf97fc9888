/*
 * Draws the 5x4 transparent weather widget: location, date and clock, current conditions, today's
 * range and moon phase, with hourly and daily lists bound as remote adapters. updateWidget loads
 * the widget's address and its weather, fills the views, requests a network refresh when data is
 * old or missing, wires the click actions and pushes the whole RemoteViews. refreshData only swaps
 * the refresh icon and its animation. The layout is chosen by size checks, and a missing address
 * switches to a not-found view.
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

public class WidgetTransparentProvider_5x4 extends BaseWidgetProvider {
    @Override
    public int getRowCount() {
        return 4;
    }

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_5x4.class;
    }

    @Override
    protected Class getDailyServiceClass() {
        return WidgetTransparentDailyService.class;
    }

    public int chooseLayout(Context context) {
        // The checks run in order and the first match wins; with no match the plain 5x4 layout is
        // used.
        int layoutId = R.layout.view_widget_transparent_5x4;
        if (isFullLayout(context)) {
            layoutId = R.layout.view_widget_transparent_5x4_note8;
        } else if (isMediumLayout(context)) {
            layoutId = R.layout.view_widget_transparent_5x4_s8;
        } else if (isLargeLayout(context)) {
            layoutId = R.layout.view_widget_transparent_5x4_hl;
        }
        return layoutId;
    }

    @Override
    public void refreshData(Context context, int appWidgetId) {
        // Only the two refresh views are set here, and partiallyUpdateAppWidget merges them into
        // the widget on screen without touching the rest.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), chooseLayout(context));
        if (WidgetHelper.isRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The loader is created on the first update and reused after that.
        if (navigator == null)
            navigator = new WeatherDataLoader();
        int addressIndex = WidgetHelper.getAddressIndex(context, appWidgetId);
        Address address = navigator.loadAddress(context, addressIndex, appWidgetId);
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), chooseLayout(context));
        // With no address, the 4x2 not-found view replaces the whole widget and none of the click
        // actions below are set.
        if (address == null) {
            updateViews = buildNotFoundViews(context, appWidgetId);
        } else {
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weatherEntity = navigator.loadWeather(context, address);
            updateViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            // The device-zone date shown here is replaced by the date in the weather's zone once
            // data exists.
            updateViews.setTextViewText(R.id.tv_widget_day, getFormattedDate(context, TimeZone.getDefault().getID()));
            boolean isStartRefresh = false;
            if (weatherEntity != null) {
                int offsetMillis = 0;
                // The local zone's current offset (including DST) replaces the offset from the data
                try {
                    // The stored offset is in hours, e.g. "5.5" gives 5.5 * 3600000 = 19800000 ms.
                    // It is then replaced by the zone's offset right now, including DST, also
                    // when parsing throws.
                    try {
                        offsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                    } catch (RuntimeException e) {
                        DebugLog.loge(e);
                    }
                    // A current-location address uses the device zone. Any other address uses the
                    // weather's zone id, and an unknown id gets GMT from TimeZone.getTimeZone,
                    // giving offset 0.
                    if (address.isCurrentAddress) {
                        int offset = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
                            offset += TimeZone.getDefault().getDSTSavings();
                        if (offsetMillis != offset)
                            offsetMillis = offset;
                    } else {
                        TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                        int offset = timeZone.getRawOffset();
                        if (timeZone.inDaylightTime(Calendar.getInstance().getTime()))
                            offset += timeZone.getDSTSavings();
                        if (offsetMillis != offset)
                            offsetMillis = offset;
                    }

                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                updateViews.setTextViewText(R.id.tv_widget_day, getFormattedDate(context, weatherEntity.getTimezone()));
                updateViews.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                // Humidity is a fraction: 0.63 becomes 63%.
                updateViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100)) + "%");
                updateViews.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexText(context, weatherEntity.getCurrently().getUvIndex()));
                updateViews.setImageViewResource(R.id.iv_summary, getWeatherIconId(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
                // Read from the first daily entry. A missing or non-numeric phase leaves the
                // layout's icon and the rest of the widget is still drawn.
                try {
                    updateViews.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
                } catch (Exception e) {
                    DebugLog.loge(e);
                }

                // In Celsius mode the stored temperature is rounded, converted and rounded again;
                // Fahrenheit mode shows the rounded value.
                if (temperatureUnit.equals("C"))
                    updateViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                else
                    updateViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));

                if (temperatureUnit.equals("C"))
                    updateViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                else
                    updateViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));

                if (temperatureUnit.equals("C"))
                    updateViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                else
                    updateViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));

                // The clock is formatted from offsetMillis computed above; 12h mode puts the AM/PM
                // marker in its own view and 24h mode blanks that view.
                if (timeFormat.equals("12h"))
                    updateViews.setTextViewText(R.id.tv_time, TimeFormatter.format(offsetMillis, "hh:mm"));
                else
                    updateViews.setTextViewText(R.id.tv_time, TimeFormatter.format(offsetMillis, "HH:mm"));

                if (timeFormat.equals("12h"))
                    updateViews.setTextViewText(R.id.tv_time_type, TimeFormatter.format(offsetMillis, "a"));
                else
                    updateViews.setTextViewText(R.id.tv_time_type, "");

                // Builds text such as "(type) 40%" from the precip type and a probability string
                // of "0.4", since 0.4 * 100 = 40. With no precip type the text starts with a
                // space, as " 40%". A null probability counts as "0", and an unparsable one also
                // shows 0.
                StringBuilder summaryType = new StringBuilder();
                if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType()))
                    summaryType.append("(").append(WeatherUtils.getPrecipTypeText(context,weatherEntity.getCurrently().getPrecipType())).append(")");
                try {
                    summaryType.append(" ").append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
                } catch (NumberFormatException e) {
                    summaryType.append(" ").append("0");
                }
                summaryType.append("%");
                updateViews.setTextViewText(R.id.tv_rain_probability, summaryType.toString());
                updateViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));
                // Data older than 30 minutes is refreshed when online
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L && UtilsLib.isNetworkConnect(context))
                    requestWidgetRefresh(context, address);

                // Adapters are bound before both lists are told their data changed; a daily change
                // is what lets the list factory advance a pending page.
                bindRemoteAdapters(context, updateViews, appWidgetId);

                WeatherUtils.notifyHourlyListChanged(context, appWidgetId);
                WeatherUtils.notifyDailyListChanged(context, appWidgetId);
            } else {
                // A refresh is requested only if this address is not already loading and the
                // device is online. isStartRefresh then makes the spinner show right away.
                if (!WidgetHelper.loadingAddressIds.contains(addressId)
                        && UtilsLib.isNetworkConnect(context)) {
                    requestWidgetRefresh(context, address);
                    isStartRefresh = true;
                }
                // The placeholder date and clock come from the device's current time.
                updateViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                updateViews.setTextViewText(R.id.tv_summary, "--");
                updateViews.setTextViewText(R.id.tv_temp, "--");
                updateViews.setTextViewText(R.id.tv_temp_max, "--");
                updateViews.setTextViewText(R.id.tv_temp_min, "--");
                updateViews.setTextViewText(R.id.tv_wind, "--");
                updateViews.setTextViewText(R.id.tv_rain_probability, "--");
                updateViews.setTextViewText(R.id.tv_humidity, "--");
                updateViews.setTextViewText(R.id.tv_uv_index, "--");
                updateViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                if (timeFormat.equals("12h"))
                    updateViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                else
                    updateViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));

                if (timeFormat.equals("12h"))
                    updateViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                else
                    updateViews.setTextViewText(R.id.tv_time_type, "");

            }
            // The refresh intent goes on the button. The two list templates are merged with each
            // row's fill-in intent, which the list factory fills with ADDRESS_NAME and ADDRESS_ID.
            PendingIntent refreshIntent = createActionIntent(context, appWidgetId, "com.forecast.daiweatherWIDGET_REFRESH");
            PendingIntent hourlyIntent = createActionIntent(context, appWidgetId, "com.torraria.forecast.WIDGET_HOURLY_NEXT");
            PendingIntent dailyIntent = createActionIntent(context, appWidgetId, "com.torraria.forecast.WIDGET_DAILY_NEXT");
            updateViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
            updateViews.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyIntent);
            updateViews.setPendingIntentTemplate(R.id.widget_daily_list, dailyIntent);
            // The spinner gets its own intent with a different action, so a tap during a refresh
            // does not send the refresh action.
            PendingIntent pendingIntentFake = createActionIntent(context, 11, "fake");
            updateViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, pendingIntentFake);
            if (WidgetHelper.isRefreshing(appWidgetId)) {
                updateViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                updateViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                updateViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                updateViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }
            // This overrides the state above when this update started a refresh, whether or not
            // WidgetHelper reports one yet.
            if (isStartRefresh) {
                updateViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                updateViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            Intent openAppIntent = new Intent(context, SettingActivity.class);
            // Intents that differ only in extras share one PendingIntent. Using the widget id as
            // the action keeps FLAG_UPDATE_CURRENT from overwriting another widget's location
            // extra.
            openAppIntent.setAction(String.valueOf(appWidgetId));
            openAppIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            // NEW_TASK together with CLEAR_TASK opens the settings screen in a fresh task and
            // clears what was already in it.
            openAppIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pIntent = PendingIntent.getActivity(context, 0, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            updateViews.setOnClickPendingIntent(R.id.rl_widget, pIntent);
        }
        // Pushes the full view set, replacing everything the widget showed.
        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
    }

    public RemoteViews buildNotFoundViews(Context context, int appWidgetId) {
        // Built on the 4x2 layout, with every weather field set to dashes and the location label
        // set to the not-found string.
        RemoteViews viewNotFound = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        viewNotFound.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        viewNotFound.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        viewNotFound.setTextViewText(R.id.tv_summary, "--");
        viewNotFound.setTextViewText(R.id.tv_temp, "--");
        viewNotFound.setTextViewText(R.id.tv_temp_max, "--");
        viewNotFound.setTextViewText(R.id.tv_temp_min, "--");
        viewNotFound.setTextViewText(R.id.tv_wind, "--");
        viewNotFound.setTextViewText(R.id.tv_rain_probability, "--");
        viewNotFound.setTextViewText(R.id.tv_humidity, "--");
        viewNotFound.setTextViewText(R.id.tv_uv_index, "--");
        viewNotFound.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h"))
            viewNotFound.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
        else
            viewNotFound.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));

        if (timeFormat.equals("12h"))
            viewNotFound.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        else
            viewNotFound.setTextViewText(R.id.tv_time_type, "");

        Intent openAppIntent = new Intent(context, SettingActivity.class);
        openAppIntent.setAction(String.valueOf(appWidgetId));
        // Unlike the normal view, this intent carries the widget id as an extra and leaves out
        // CLEAR_TASK. The action is still the id, so each widget keeps its own PendingIntent.
        openAppIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        openAppIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        viewNotFound.setOnClickPendingIntent(R.id.rl_widget, pIntent);
        return viewNotFound;
    }
}

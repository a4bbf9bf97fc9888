/*
 * Builds the 5x4 home-screen widget that shows current conditions for one saved address plus
 * hourly and daily forecast lists. updateWidget resolves the address through navigator, loads its
 * weather and fills a full RemoteViews. Without an address it shows the empty layout, and without
 * weather it shows dashes and starts a refresh. Clock, sunrise and sunset use an offset from the
 * location's timezone, and temperatures follow the inherited temperatureUnit. refreshData only
 * toggles the refresh and spinner icons through a partial update, so it assumes updateWidget has
 * already applied the full view.
 */
package com.torraria.weather.widgets.hourly;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.torraria.weather.activities.SettingActivity;
import com.torraria.weather.utils.BackgroundResolver;
import com.torraria.weather.utils.TimeFormatter;
import com.torraria.weather.utils.WeatherUtils;
import com.torraria.weather.database.ApplicationModules;
import com.torraria.weather.models.Location.Address;
import com.torraria.weather.models.weather.DataDay;
import com.torraria.weather.models.weather.WeatherEntity;
import com.torraria.weather.widgets.WeatherDataLoader;
import com.torraria.weather.widgets.WidgetHelper;
import com.torraria.weather.widgets.base.BaseWidgetProvider;
import com.ggmedia.weather.forecast.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider_5x4 extends BaseWidgetProvider {

    @Override
    public int getRowCount() {
        return 4;
    }

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_5x4.class;
    }

    @Override
    public void refreshData(Context context,int appWidgetId) {
        // Sets only the refresh-icon visibility, merged as a partial update into the widget's
        // views, so the weather text and click handlers stay.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetHelper.isRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The base-class loader is created lazily on the first update.
        if (navigator == null){
            navigator = new WeatherDataLoader();
        }
        int addressIndex = WidgetHelper.getAddressIndex(context, appWidgetId);
        boolean updateLoading = false;
        // A null address switches the whole widget to the empty layout built by buildEmptyViews.
        Address address = navigator.loadAddress(context, addressIndex, appWidgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (address == null) {
            remoteViews = buildEmptyViews(context, appWidgetId);
        } else {
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weatherEntity = navigator.loadWeather(context, address);
            // Device time is set first as a fallback and is overwritten below with the location's
            // local time when weather exists.
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }
            remoteViews.setTextViewText(R.id.tv_widget_date, getFormattedDate(context, TimeZone.getDefault().getID()));
            remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            // An empty icon key picks the default background until weather data supplies one.
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.getBackgroundResource(""));

            if (weatherEntity != null) {
                // Index 0 is today's entry, so this needs a non-empty daily list.
                DataDay todayForecast = weatherEntity.getDaily().getData().get(0);
                int offsetMillis = 0;
                try {
                    try {
                        // The offset is in hours, e.g. "5.5" gives 5.5 × 3,600,000 = 19,800,000
                        // ms; an unparsable value leaves 0.
                        offsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60f * 60f * 1000);
                    } catch (RuntimeException e) {
                        DebugLog.loge(e);
                    }
                    // Both branches overwrite the parsed offset, so it remains only if this block
                    // throws first. The current location uses the device zone and others use the
                    // weather's zone ID, each adding DST savings when the present moment falls in
                    // daylight time.
                    if (address.isCurrentAddress) {
                        offsetMillis = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
                            offsetMillis += TimeZone.getDefault().getDSTSavings();
                    } else {
                        // A zone ID that TimeZone does not know yields GMT, giving an offset of 0.
                        TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                        offsetMillis = timeZone.getRawOffset();
                        if (timeZone.inDaylightTime(Calendar.getInstance().getTime()))
                            offsetMillis += timeZone.getDSTSavings();
                    }
                } catch (Exception ex) {
                    DebugLog.loge(ex);
                }
                // Replaces the device-zone date set earlier with the date in the location's zone.
                remoteViews.setTextViewText(R.id.tv_widget_date, getFormattedDate(context, weatherEntity.getTimezone()));
                // Humidity arrives as a fraction, e.g. 0.65 is shown as "65%".
                remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
                remoteViews.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexText(context, weatherEntity.getCurrently().getUvIndex()));
                remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
                remoteViews.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_widget_summary, getWeatherIconId(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.getBackgroundResource(weatherEntity.getCurrently().getIcon()));
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_sunrise, TimeFormatter.formatTime(todayForecast.getSunriseTime() * 1000L, offsetMillis, "hh:mm a"));
                    remoteViews.setTextViewText(R.id.tv_sunset, TimeFormatter.formatTime(todayForecast.getSunsetTime() * 1000L, offsetMillis, "hh:mm a"));
                    // The clock shows the location's local time by applying the offset rather than
                    // the device zone.
                    remoteViews.setTextViewText(R.id.tv_widget_hour, TimeFormatter.format(offsetMillis, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour_type, TimeFormatter.format(offsetMillis, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_sunrise, TimeFormatter.formatTime(todayForecast.getSunriseTime() * 1000L, offsetMillis, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_sunset, TimeFormatter.formatTime(todayForecast.getSunsetTime() * 1000L, offsetMillis, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour, TimeFormatter.format(offsetMillis, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
                }
                if (temperatureUnit.equals("C")) {
                    // The Fahrenheit value is rounded to a whole degree before conversion and the
                    // result is rounded again.
                    remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "C");
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                    remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "F");
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }

                remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);

                StringBuilder builder = new StringBuilder();
                // Builds e.g. "(type) 50%" for probability "0.5"; without a type it is " 50%", a
                // null probability counts as 0 and an unparsable one writes " 0%".
                if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType()))
                    builder.append("(").append(WeatherUtils.getPrecipTypeText(context, weatherEntity.getCurrently().getPrecipType())).append(")");
                try {
                    builder.append(" ").append((int) (100 * Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability())));
                } catch (NumberFormatException ex) {
                    builder.append(" 0");
                }
                remoteViews.setTextViewText(R.id.tv_rain_probability, builder.append("%").toString());
                remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));

                // Data at least 30 minutes old (1,800,000 ms against currentTimeMillis) triggers a
                // refresh, but only with a network connection; the old values stay on screen
                // meanwhile.
                if ((System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= 30 * 60 * 1000) {
                    if (UtilsLib.isNetworkConnect(context)) {
                        requestWidgetRefresh(context, address);
                    }
                }
                // The list adapters are bound on this views object before the lists are told to
                // reload.
                bindRemoteAdapters(context, remoteViews, appWidgetId);
                WeatherUtils.notifyWidgetListsChanged(context, appWidgetId);
            } else {
                // loadingAddressIds keeps one request per address in flight; only the call that
                // starts a request sets updateLoading.
                if (!WidgetHelper.loadingAddressIds.contains(addressId) && UtilsLib.isNetworkConnect(context)) {
                    requestWidgetRefresh(context, address);
                    updateLoading = true;
                }

                remoteViews.setTextViewText(R.id.tv_widget_address_name, "--");
                remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
                remoteViews.setTextViewText(R.id.tv_humidity, "--");
                remoteViews.setTextViewText(R.id.tv_uv_index, "--");
                remoteViews.setTextViewText(R.id.tv_wind, "--");
                remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setTextViewText(R.id.tv_sunrise, "--");
                remoteViews.setTextViewText(R.id.tv_sunset, "--");
                remoteViews.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIcon(""));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.getBackgroundResource(""));
                remoteViews.setTextViewText(R.id.tv_widget_temperature, "--");
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");
            }

            // Button and list taps are sent as these actions, each built through
            // createActionIntent with this widget's id.
            PendingIntent nextIntent = createActionIntent(context, appWidgetId, "com.forecast.daiweatherWIDGET_NEXT");
            PendingIntent previousIntent = createActionIntent(context, appWidgetId, "com.forecast.daiweatherWIDGET_PREVIOUS");
            PendingIntent refreshIntent = createActionIntent(context, appWidgetId, "com.forecast.daiweatherWIDGET_REFRESH");

            PendingIntent hourlyIntent = createActionIntent(context, appWidgetId, "com.torraria.forecast.WIDGET_HOURLY_NEXT");
            PendingIntent dailyIntent = createActionIntent(context, appWidgetId, "com.torraria.forecast.WIDGET_DAILY_NEXT");

            remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
            remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, previousIntent);
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);

            // Templates for the list rows: each row's fill-in intent is merged into the matching
            // action, for the daily list the address name and id from ForecastListFactory.
            remoteViews.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyIntent);
            remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, dailyIntent);



            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));


            // Next and previous only apply with more than one saved address, so both are hidden
            // otherwise.
            if (addressCount <= 1) {
                remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
            }

            // The refresh icon and spinner are shown one at a time, matching what refreshData
            // sets.
            if (WidgetHelper.isRefreshing(appWidgetId)) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            // Must follow the isRefreshing check: a refresh started above shows the spinner
            // whatever isRefreshing returned.
            if (updateLoading) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            Intent configIntent = new Intent(context, SettingActivity.class);
            // Using the widget id as the action keeps each widget's PendingIntent distinct; with
            // request code 0 and FLAG_UPDATE_CURRENT, equal intents would share one PendingIntent
            // and overwrite each other's extras.
            configIntent.setAction(String.valueOf(appWidgetId));
            configIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            // NEW_TASK together with CLEAR_TASK opens the settings screen in a fresh task.
            int flag = Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK;
            configIntent.setFlags(flag);
            PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.rl_widget, configPendingIntent);
        }
        // One full update pushes either the empty or the filled views, replacing what the widget
        // showed before.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * The checks run in order and the first match wins; refreshData uses the same id, so its
     * partial update targets the same view ids.
     */
    public int getLayoutId(Context context) {
        int layoutId = R.layout.view_widget_5x4;
        if (isFullLayout(context)) {
            layoutId = R.layout.view_widget_5x4_note8;
        } else if (isMediumLayout(context)) {
            layoutId = R.layout.view_widget_5x4_s8;
        } else if (isLargeLayout(context)) {
            layoutId = R.layout.view_widget_5x4_hl;
        }
        return layoutId;
    }

    /**
     * Shown when no address resolves: today's date and device time, with a tap opening settings.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        remoteViews.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + WeatherUtils.getDatePattern(context)));
        if (timeFormat.equals("12h"))
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        else remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        Intent configIntent = new Intent(context, SettingActivity.class);
        configIntent.setAction(String.valueOf(appWidgetId));
        // Unlike the filled view, this passes the widget id instead of a location name and does
        // not clear the task.
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        int flag = Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP;
        configIntent.setFlags(flag);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget_empty, configPendingIntent);
        return remoteViews;
    }
}

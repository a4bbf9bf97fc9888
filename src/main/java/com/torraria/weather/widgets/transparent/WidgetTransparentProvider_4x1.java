/*
 * Renders the 4x1 transparent weather widget for one widget id. It picks a layout by screen class,
 * loads the widget's address and that address's weather, and fills in the date, address, summary,
 * icon, current temperature, today's high and low, and a clock for the location. When weather is
 * missing, or is 30 minutes old while the network is up, it asks for a refresh, and for missing
 * weather it shows "--" placeholders. The refresh icon and its animation swap with the refresh
 * state, both in full updates and in refreshData's partial update. Without an address it shows
 * createErrorViews, and tapping the widget opens SettingActivity.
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

public class WidgetTransparentProvider_4x1 extends BaseWidgetProvider {

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_4x1.class;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    /**
     * The checks run in order and the first match wins, so a device that passes several size tests
     * gets the note8 layout before s8 and hl; a device that passes none gets the plain layout.
     */
    public int getLayoutId(Context context) {
        int layoutId;
        if (isFullLayout(context))
            layoutId = R.layout.view_widget_transparent_4x1_note8;
        else if (isMediumLayout(context))
            layoutId = R.layout.view_widget_transparent_4x1_s8;
        else if (isLargeLayout(context))
            layoutId = R.layout.view_widget_transparent_4x1_hl;
        else
            layoutId = R.layout.view_widget_transparent_4x1;
        return layoutId;
    }

    /**
     * This only switches between the refresh icon and its animation, as a partial update that
     * keeps the rest of the widget's views.
     */
    @Override
    public void refreshData(Context context, int appWidgetId) {
        // Uses the same layout choice as updateWidget, so the two visibility changes land on view
        // ids the widget already shows.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetHelper.isRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        // The partial update leaves the text, images and click intents set by updateWidget in
        // place.
        widgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // navigator is created on the first update and reused by later ones.
        if (navigator == null)
            navigator = new WeatherDataLoader();
        int index = WidgetHelper.getAddressIndex(context, appWidgetId);
        Address address = navigator.loadAddress(context, index, appWidgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // This date always uses the device's time zone, while tv_widget_day below uses the
        // location's zone when weather is present.
        remoteViews.setTextViewText(R.id.tv_widget_date, getFormattedDate(context,TimeZone.getDefault().getID()));
        if (address != null) {
            // Set when this update has itself just asked for weather, so the refresh animation
            // shows at once.
            boolean isLoadWeather = false;
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weather = navigator.loadWeather(context, address);
            remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            if (weather != null) {
                int offset = 0;
                int rawOffset;
                try {
                    try {
                        // The weather's offset is read as hours and scaled to milliseconds, so
                        // "-7" gives -25,200,000. If it cannot be parsed, the error is logged and
                        // offset stays 0.
                        offset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000f);
                    } catch (RuntimeException e) {
                        DebugLog.loge(e);
                    }
                    // For the device's current location the clock follows the device zone, and for
                    // other locations it follows the weather's timezone id. In both cases the raw
                    // offset gains the DST savings while that zone is in daylight time now.
                    if (address.isCurrentAddress) {
                        rawOffset = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                            rawOffset += TimeZone.getDefault().getDSTSavings();
                        }
                        if (offset == rawOffset) {
                            rawOffset = offset;
                        }
                    } else {
                        // TimeZone.getTimeZone returns GMT for an id it does not recognise, which
                        // gives a raw offset of 0.
                        TimeZone timeZone = TimeZone.getTimeZone(weather.getTimezone());
                        rawOffset = timeZone.getRawOffset();
                        if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                            rawOffset += timeZone.getDSTSavings();
                        }
                        if (offset == rawOffset) {
                            rawOffset = offset;
                        }
                    }
                } catch (Exception e) {
                    // Any failure while resolving the zone falls back to the offset parsed from
                    // the weather, which is 0 if parsing failed too.
                    DebugLog.loge(e);
                    rawOffset = offset;
                }
                remoteViews.setTextViewText(R.id.tv_widget_day,
                        getFormattedDate(context,
                                weather.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weather.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_summary, getWeatherIconId(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
                // In Celsius, temperatures are rounded to whole degrees before fahrenheitToCelsius
                // is applied and rounded again after it, so 71.6 is converted as 72. The "F"
                // branch shows the rounded value, and the first daily entry supplies today's high
                // and low.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weather.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
                }
                if (timeFormat.equals("12h")) {
                    // In 12-hour mode the clock and the AM/PM marker go to separate views, and
                    // 24-hour mode blanks the marker view.
                    remoteViews.setTextViewText(R.id.tv_time, TimeFormatter.format(rawOffset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, TimeFormatter.format(rawOffset, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_time, TimeFormatter.format(rawOffset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
                // Data at least 30 × 60 × 1000 = 1,800,000 ms old triggers a refresh when the
                // network is up, while the older values stay on screen.
                if (System.currentTimeMillis() - weather.getUpdatedTime() >= (30 * 60 * 1000) && UtilsLib.isNetworkConnect(context)) {
                    requestWidgetRefresh(context, address);
                }
            } else {
                // The loadingAddressIds check keeps a second request from being sent for an
                // address that is already loading, and no request is made offline.
                if (!WidgetHelper.loadingAddressIds.contains(addressId) && UtilsLib.isNetworkConnect(context)) {
                    requestWidgetRefresh(context, address);
                    isLoadWeather = true;
                }
                // Without weather, the day and the clock fall back to the device's own zone and
                // current time.
                remoteViews.setTextViewText(R.id.tv_widget_day, getFormattedDate(context, TimeZone.getDefault().getID()));
                remoteViews.setTextViewText(R.id.tv_summary, "--");
                remoteViews.setTextViewText(R.id.tv_temp, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
            }
            Intent intent = new Intent(context, SettingActivity.class);
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, createActionIntent(context, appWidgetId, "com.forecast.daiweatherWIDGET_REFRESH"));
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));
            // Exactly one of the refresh icon and its animation is visible, chosen by the widget's
            // refresh state.
            if (WidgetHelper.isRefreshing(appWidgetId)) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }
            // Overrides the choice above, so the animation shows whenever this update sent a
            // request for missing weather.
            if (isLoadWeather) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            // PendingIntents are matched by, among other things, the intent's action. A distinct
            // action per widget id therefore keeps each widget's pending intent, and its location
            // extra, from being replaced by another widget's under request code 0 and
            // FLAG_UPDATE_CURRENT.
            intent.setAction(String.valueOf(appWidgetId));
            intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            // NEW_TASK together with CLEAR_TASK starts SettingActivity in a fresh task, clearing
            // any activities already in it.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        } else {
            // A missing address replaces the whole view with the error view, discarding everything
            // set above.
            remoteViews = createErrorViews(context, appWidgetId);
        }
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Builds the view shown when the widget has no address: a location-not-found label, "--"
     * placeholders, the cloudy icon, and the device's current date and time. Tapping it opens
     * SettingActivity with the widget id as an extra, and unlike the normal click it does not
     * clear the task.
     */
    public RemoteViews createErrorViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        remoteViews.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        remoteViews.setTextViewText(R.id.tv_summary, "--");
        remoteViews.setTextViewText(R.id.tv_temp, "--");
        remoteViews.setTextViewText(R.id.tv_temp_max, "--");
        remoteViews.setTextViewText(R.id.tv_temp_min, "--");
        remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type, "");
        }
        Intent intent = new Intent(context, SettingActivity.class);
        // The same per-widget action as in updateWidget keeps each widget's pending intent, and
        // its appWidgetId extra, separate from other widgets'.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("appWidgetId", appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        return remoteViews;
    }
}

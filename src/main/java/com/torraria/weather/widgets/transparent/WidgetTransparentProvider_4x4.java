/*
 * Renders the 4x4 transparent weather widget as RemoteViews and pushes them to AppWidgetManager.
 * updateWidget gets the widget's address through the inherited navigator, a WeatherDataLoader
 * created on first use. It then builds one of three states: a location-not-found layout when there
 * is no address, a filled layout from cached weather, or dashes while a refresh is requested.
 * refreshData only flips the static and animated refresh icons through a partial update, so it
 * only changes views that a full update already placed. The inherited temperatureUnit and
 * timeFormat fields set units and clock style, and getLayoutId picks the layout variant that both
 * methods use.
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

public class WidgetTransparentProvider_4x4 extends BaseWidgetProvider {
    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_4x4.class;
    }

    @Override
    public int getRowCount() {
        return 4;
    }

    @Override
    protected Class getDailyServiceClass() {
        return WidgetTransparentDailyService.class;
    }

    /**
     * Tries the full, medium and large checks in that order, and the first that holds wins; if
     * none holds, the plain 4x4 layout is kept. For example, a device that passes both
     * isFullLayout and isMediumLayout gets the note8 variant. refreshData and updateWidget set the
     * same view ids on whichever layout comes back, so every variant needs those ids.
     */
    public int getLayoutId(Context pContext) {
        int layout = R.layout.view_widget_transparent_4x4;

        if (isFullLayout(pContext)) {
            layout = R.layout.view_widget_transparent_4x4_note8;
        } else {
            if (isMediumLayout(pContext)) {
                layout = R.layout.view_widget_transparent_4x4_s8;
            } else {
                if (isLargeLayout(pContext)) {
                    layout = R.layout.view_widget_transparent_4x4_hl;
                }
            }
        }

        return layout;
    }

    @Override
    public void refreshData(Context pContext, int pAppWidgetId) {
        // This RemoteViews carries only the two visibility actions. While
        // WidgetHelper.isRefreshing reports true, the animated icon shows and the static one
        // hides; otherwise it is the reverse, so exactly one of them is visible.
        RemoteViews views = new RemoteViews(pContext.getPackageName(), getLayoutId(pContext));
        final boolean isRefreshing = WidgetHelper.isRefreshing(pAppWidgetId);
        if (isRefreshing) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // A partial update merges these actions into the views the widget already shows and keeps
        // the texts and click intents that updateWidget set. A full updateAppWidget with this
        // object would replace them with a bare layout.
        AppWidgetManager.getInstance(pContext).partiallyUpdateAppWidget(pAppWidgetId, views);
    }

    /**
     * Builds the complete view state for one widget and ends with a full update, so everything the
     * widget shows must be set during this call. Later setters for the same view id override
     * earlier ones, and both the date and the refresh icon rely on that.
     */
    @Override
    public void updateWidget(Context pContext, AppWidgetManager pAppWidgetManager,
            int pAppWidgetId) {

        // Created on first use and reused by later calls while the field stays set.
        if (navigator == null) {
            navigator = new WeatherDataLoader();
        }

        int addressIndex = WidgetHelper.getAddressIndex(pContext, pAppWidgetId);
        // A null result sends the widget to the not-found layout below.
        Address address = navigator.loadAddress(pContext, addressIndex, pAppWidgetId);

        RemoteViews views =
                new RemoteViews(pContext.getPackageName(), getLayoutId(pContext));

        if (address == null) {
            // The not-found layout replaces the one built above. None of the click intents or
            // refresh icon handling below run for it; createLocationNotFoundViews sets its own
            // settings click.
            views = createLocationNotFoundViews(pContext, pAppWidgetId);
        } else {
            // Read only in the no-weather branch, to check whether a load for this address is
            // already pending.
            String addressId = ApplicationModules.getAddressId(address);
            final WeatherEntity weatherEntity = navigator.loadWeather(pContext, address);
            views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            // This device-zone date is always overwritten below: by the weather's own zone when
            // weather exists, or by the device clock in the placeholder branch.
            views.setTextViewText(R.id.tv_widget_day, getFormattedDate(pContext,
                    TimeZone.getDefault().getID()));

            // Set only when this call itself requests a refresh for missing weather. It forces the
            // animated icon on below even if WidgetHelper.isRefreshing is still false.
            boolean isRequestingRefresh = false;
            if (weatherEntity != null) {
                // The parsed feed offset is then compared with a time zone's current offset: its
                // raw offset plus DST savings when the zone is in daylight time now. For example,
                // a raw offset of 3,600,000 with 3,600,000 savings in effect gives 7,200,000 ms.
                // Whenever the two differ, the zone value replaces the parsed one.
                int offsetTimeInMillis = 0;
                try {
                    // The feed offset is in hours and may be fractional: "5.5" gives 5.5 ×
                    // 3,600,000 = 19,800,000 ms. If it fails to parse, it stays 0 and the zone
                    // lookups below still run.
                    try {
                        offsetTimeInMillis =
                            (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                    } catch (RuntimeException e) {
                        DebugLog.loge(e);
                    }

                    // For the device's current location the default zone is used; every other
                    // address uses the zone id stored with the weather.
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
                    DebugLog.loge(e);
                }

                // With weather present, the date follows the weather's own time zone, which can
                // fall on a different day from the device's near midnight.
                views.setTextViewText(R.id.tv_widget_day, getFormattedDate(pContext, weatherEntity.getTimezone()));
                views.setTextViewText(R.id.tv_summary, WeatherUtils
                        .translateSummary(weatherEntity.getCurrently().getSummary(), pContext));
                // Humidity is a fraction that is scaled to a percent and rounded: 0.634 gives 63.4
                // and shows "63%".
                views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
                views.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexText(pContext, weatherEntity.getCurrently().getUvIndex()));
                views.setImageViewResource(R.id.iv_summary,
                        getWeatherIconId(weatherEntity.getCurrently().getSummary(),
                                weatherEntity.getCurrently().getIcon()));
                // The moon phase is a numeric string from the first daily entry, which also
                // supplies the max and min below. A missing or non-numeric phase leaves the
                // layout's icon and the rest of the widget is still drawn.
                try {
                    views.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                // Only the exact string "C" converts; any other unit shows the feed values
                // unchanged apart from rounding. Values are rounded before the conversion and
                // again after it. The max and min come from the first daily entry, and these reads
                // are not inside any try, so the daily data must hold at least one entry here.
                if (temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));

                } else {
                    views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }

                // Only "12h" gives "hh:mm" plus a separate am/pm marker; any other value shows
                // "HH:mm" and blanks the marker view. Both branches format the resolved
                // offsetTimeInMillis.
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

                StringBuilder precipType = new StringBuilder();
                // When isPrecipTypeEmpty returns false, the type name is prefixed in parentheses,
                // giving "(name) 37%". Otherwise the text starts with a space, giving " 37%".
                if (!WeatherUtils.isPrecipTypeEmpty(pContext,
                        weatherEntity.getCurrently().getPrecipType())) {
                    precipType.append("(").append(WeatherUtils.getPrecipTypeText(pContext,
                            weatherEntity.getCurrently().getPrecipType())).append(")");
                }

                // A null probability counts as "0". The parsed fraction is scaled and then
                // truncated toward zero by the int cast: "0.456" gives 45.6 and shows 45. Text
                // that is not a number falls back to 0.
                try {
                    precipType.append(" ").append((int) (Float.parseFloat((weatherEntity.getCurrently()
                            .getPrecipProbability() == null) ? "0" : weatherEntity.getCurrently()
                            .getPrecipProbability()) * 100));
                } catch (NumberFormatException e) {
                    precipType.append(" ").append(0);
                }

                // The percent sign is appended in every case, so a failed parse still reads " 0%".
                precipType.append("%");

                views.setTextViewText(R.id.tv_rain_probability, precipType.toString());
                views.setTextViewText(R.id.tv_wind, formatWindSpeed(pContext,
                        weatherEntity.getCurrently().getWindSpeed()));


                // Refresh when the cached weather is at least 30 minutes old
                if (System.currentTimeMillis()
                        - weatherEntity.getUpdatedTime() >= 1800000L) {
                    if (UtilsLib.isNetworkConnect(pContext)) {
                        requestWidgetRefresh(pContext, address);
                    }
                }

                // bindRemoteAdapters and markWidgetUpdated run only when weather exists; the
                // placeholder branch calls neither.
                bindRemoteAdapters(pContext, views, pAppWidgetId);

                WeatherUtils.markWidgetUpdated(pContext, pAppWidgetId);
            } else {
                // A refresh is requested only if this address id is not already in
                // WidgetHelper.loadingAddressIds and the network is up, so an address that is
                // already loading is not requested again from here.
                if (!WidgetHelper.loadingAddressIds.contains(addressId)) {
                    if (UtilsLib.isNetworkConnect(pContext)) {
                        requestWidgetRefresh(pContext, address);
                        isRequestingRefresh = true;
                    }
                }
                // Without weather, the date and time come from the device clock through
                // UtilsLib.getDateTime rather than from any weather time zone.
                views.setTextViewText(R.id.tv_widget_day,
                        UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                views.setTextViewText(R.id.tv_summary, "--");
                views.setTextViewText(R.id.tv_temp, "--");
                views.setTextViewText(R.id.tv_temp_max, "--");
                views.setTextViewText(R.id.tv_temp_min, "--");
                views.setTextViewText(R.id.tv_wind, "--");
                views.setTextViewText(R.id.tv_rain_probability, "--");
                views.setTextViewText(R.id.tv_humidity, "--");
                views.setTextViewText(R.id.tv_uv_index, "--");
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

            // Click intents are built for both the filled and placeholder states. The hourly and
            // daily lists get templates that each row's fill-in intent completes, so one template
            // serves every row of a list.
            PendingIntent refreshIntent =
                    createActionIntent(pContext, pAppWidgetId, "com.forecast.daiweatherWIDGET_REFRESH");

            PendingIntent hourlyIntent =
                    createActionIntent(pContext, pAppWidgetId,
                            "com.torraria.forecast.WIDGET_HOURLY_NEXT");

            PendingIntent dailyIntent =
                    createActionIntent(pContext, pAppWidgetId,
                            "com.torraria.forecast.WIDGET_DAILY_NEXT");

            views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);

            views.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyIntent);
            views.setPendingIntentTemplate(R.id.widget_daily_list, dailyIntent);
            views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation,
                    createActionIntent(pContext, 11,
                            "fake"));

            // Uses the same icon rule as refreshData, so a full update shows the refresh state as
            // it stands at this moment.
            final boolean isRefreshing = WidgetHelper.isRefreshing(pAppWidgetId);
            if (isRefreshing) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            // Applied after the isRefreshing check so that it wins: a refresh requested just above
            // shows the animated icon even before WidgetHelper reports it.
            if (isRequestingRefresh) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            // The action is the widget id as text. PendingIntent matching compares actions, so
            // even though every widget shares request code 0, each widget keeps its own settings
            // intent. FLAG_UPDATE_CURRENT refreshes the location extra on each update.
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

        // Runs for all three states and replaces the widget's whole view hierarchy with this
        // RemoteViews.
        pAppWidgetManager.updateAppWidget(pAppWidgetId, views);
    }

    /**
     * Builds the not-found state on the view_widget_transparent_4x2 layout rather than the one
     * getLayoutId picks. Every value field shows dashes, and the date and time come from the
     * device clock. The settings click carries the widget id in EXTRA_APPWIDGET_ID instead of a
     * location name, and its flags leave out FLAG_ACTIVITY_CLEAR_TASK.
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
        views.setTextViewText(R.id.tv_wind, "--");
        views.setTextViewText(R.id.tv_rain_probability, "--");
        views.setTextViewText(R.id.tv_humidity, "--");
        views.setTextViewText(R.id.tv_uv_index, "--");
        views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        // Same rule as the filled layout: only "12h" shows the am/pm marker, and any other value
        // blanks it.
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

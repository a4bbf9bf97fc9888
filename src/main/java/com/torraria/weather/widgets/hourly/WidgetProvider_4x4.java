/*
 * Builds the 4x4 weather widget, picking one of several layout variants for the screen it runs on.
 * For each widget id, updateWidget loads the chosen address and its cached weather through the
 * inherited navigator loader. It fills the time, date, temperatures, rain, humidity and icons, and
 * it wires the click and list-item intents before pushing the views. A missing address swaps in
 * the empty layout instead. A missing or stale forecast starts a background refresh. The
 * refresh-icon state is read from WidgetHelper.isRefreshing both here and in refreshData, which
 * only toggles that icon.
 */
package com.torraria.weather.widgets.hourly;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.torraria.weather.activities.SettingActivity;
import com.torraria.weather.utils.TimeFormatter;
import com.torraria.weather.utils.WeatherUtils;
import com.torraria.weather.utils.BackgroundResolver;
import com.torraria.weather.database.ApplicationModules;
import com.torraria.weather.models.Location.Address;
import com.torraria.weather.models.weather.WeatherEntity;
import com.torraria.weather.widgets.WeatherDataLoader;
import com.torraria.weather.widgets.WidgetHelper;
import com.torraria.weather.widgets.base.BaseWidgetProvider;
import com.ggmedia.weather.forecast.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.TimeZone;

public class WidgetProvider_4x4 extends BaseWidgetProvider {

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_4x4.class;
    }

    @Override
    public int getRowCount() {
        return 4;
    }

    /**
     * Checks run in a fixed order, and the first match wins: full, then medium, then large. When
     * none of them applies, the plain 4x4 layout is kept.
     */
    public int selectLayout(Context context) {
        int selectedRes = R.layout.view_widget_4x4;

        if (isFullLayout(context)) {
            selectedRes = R.layout.view_widget_4x4_note8;
        } else if (isMediumLayout(context)) {
            selectedRes = R.layout.view_widget_4x4_s8;
        } else if (isLargeLayout(context)) {
            selectedRes = R.layout.view_widget_4x4_hl;
        }
        return selectedRes;
    }

    /**
     * Swaps only the refresh icon for its animation. The new RemoteViews carries nothing but these
     * two visibility settings, so it is merged into the widget's views as a partial update.
     */
    @Override
    public void refreshData(Context context, int widgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), selectLayout(context));

        if(WidgetHelper.isRefreshing(widgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

        widgetManager.partiallyUpdateAppWidget(widgetId, remoteViews);
    }

    /**
     * Rebuilds every view of one widget and replaces what is shown. The fields navigator,
     * timeFormat, temperatureUnit and addressCount are not declared in this class, so they come
     * from the base provider.
     */
    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The loader is created lazily on first use and then reused for later widgets and calls.
        if (navigator == null) {
            navigator = new WeatherDataLoader();
        }
        int position = WidgetHelper.getAddressIndex(context, appWidgetId);
        // A null address means nothing is chosen for this widget, so the empty layout built below
        // is what gets pushed.
        Address address = navigator.loadAddress(context, position, appWidgetId);

        RemoteViews widgetViews = new RemoteViews(context.getPackageName(), selectLayout(context));

        if (address == null) {
            widgetViews = buildEmptyViews(context, appWidgetId);
        } else {
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weatherData = navigator.loadWeather(context, address);
            // The device clock fills the time as a placeholder, and it is overwritten with the
            // location's time once weather data is present.
            widgetViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            widgetViews.setTextViewText(R.id.tv_widget_hour_type, "");

            // Only the exact string "12h" selects the 12-hour clock with an AM/PM field. Any other
            // value keeps the 24-hour text and leaves the AM/PM field empty.
            if (timeFormat.equals("12h")) {
                widgetViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                widgetViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }
            widgetViews.setTextViewText(R.id.tv_widget_date, getFormattedDate(context, TimeZone.getDefault().getID()));
            widgetViews.setTextViewText(R.id.tv_widget_address_name , address.getFormatted_address());
            widgetViews.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);

            boolean needUpdate = false;

            if (weatherData != null) {

                int offsetMillis = 0;

                try {
                    // The offset is in hours and may be fractional, so "5.5" becomes 5.5 ×
                    // 3,600,000 = 19,800,000 ms. If it fails to parse, the offset stays 0.
                    offsetMillis = (int) (Float.parseFloat(weatherData.getOffset()) * 60 * 60 * 1000);
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                // The date now follows the forecast's own timezone instead of the device default
                // set above.
                widgetViews.setTextViewText(R.id.tv_widget_date, getFormattedDate(context, weatherData.getTimezone()));
                widgetViews.setTextViewText(R.id.tv_widget_hour, TimeFormatter.format(offsetMillis, "HH:mm"));
                widgetViews.setTextViewText(R.id.tv_widget_hour_type, "");

                if (timeFormat.equals("12h")) {
                    widgetViews.setTextViewText(R.id.tv_widget_hour, TimeFormatter.format(offsetMillis ,"hh:mm"));
                    widgetViews.setTextViewText(R.id.tv_widget_hour_type, TimeFormatter.format(offsetMillis, "a"));
                }

                widgetViews.setTextViewText(R.id.tv_widget_address_name , address.getFormatted_address());
                widgetViews.setTextViewText(R.id.tv_widget_summary , WeatherUtils.translateSummary(weatherData.getCurrently().getSummary(), context));
                widgetViews.setImageViewResource(R.id.iv_widget_summary, getWeatherIconId(weatherData.getCurrently().getSummary(), weatherData.getCurrently().getIcon()));
                widgetViews.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.getBackgroundResource(weatherData.getCurrently().getIcon()));

                // Any unit other than "C" is shown as Fahrenheit, which is the unit the stored
                // values are read as.
                if (temperatureUnit.equals("C")) {
                    // The Fahrenheit value is rounded to a whole degree before the conversion, and
                    // the converted result is rounded again. Index 0 of the daily list supplies
                    // today's max and min, so that list needs at least one entry.
                    widgetViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax())))));
                    widgetViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin())))));
                    widgetViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getCurrently().getTemperature())))));
                    widgetViews.setTextViewText(R.id.tv_widget_temp_unit, "C");
                } else {
                    widgetViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax())));
                    widgetViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin())));
                    widgetViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherData.getCurrently().getTemperature())));
                    widgetViews.setTextViewText(R.id.tv_widget_temp_unit, "F");
                }

                // Clears any bitmap previously set on this image view.
                widgetViews.setImageViewBitmap(R.id.iv_background_widget, null);

                StringBuilder rainBuilder = new StringBuilder();

                // The precipitation type is wrapped in parentheses and shown only when it is not
                // empty. The probability follows it, so a probability of "0.5" with a type reads
                // "(type) 50%".
                if (!WeatherUtils.isPrecipTypeEmpty(context, weatherData.getCurrently().getPrecipType())) {
                    rainBuilder.append("(");
                    rainBuilder.append(WeatherUtils.getPrecipTypeText(context, weatherData.getCurrently().getPrecipType()));
                    rainBuilder.append(")");
                }
                try {
                    rainBuilder.append(" ");
                    // A null probability is read as "0", and a value that does not parse shows as
                    // 0, so the text always ends in a number and "%".
                    rainBuilder.append((int)(Float.parseFloat(weatherData.getCurrently().getPrecipProbability() == null? "0":weatherData.getCurrently().getPrecipProbability())*100));
                } catch (NumberFormatException e) {
                    rainBuilder.append(" 0");

                }
                rainBuilder.append("%");
                widgetViews.setTextViewText(R.id.tv_widget_chance_of_rain, rainBuilder.toString());
                // Humidity is a fraction, so 0.63 becomes "63%".
                widgetViews.setTextViewText(R.id.tv_widget_humidity, String.valueOf(Math.round((weatherData.getCurrently().getHumidity()* 100.0)))+"%");

                // Data last updated 30 minutes or more ago, with the device online, starts a
                // refresh. The cached values set above still display meanwhile, so an update 45
                // minutes old shows at once and is replaced later.
                if ((System.currentTimeMillis() - weatherData.getUpdatedTime() >= 30 * DateUtils.MINUTE_IN_MILLIS)
                        && UtilsLib.isNetworkConnect(context)) {
                    requestWidgetRefresh(context, address);
                }

                // The hourly and daily lists are bound only in this branch, when weather data
                // exists.
                bindRemoteAdapters(context, widgetViews, appWidgetId);

                WeatherUtils.markWidgetUpdated(context, appWidgetId);
            } else {
                // No new request is made if the address id is already in
                // WidgetHelper.loadingAddressIds or the device is offline. needUpdate records that
                // a request was just made in this call.
                if (!WidgetHelper.loadingAddressIds.contains(addressId) && UtilsLib.isNetworkConnect(context)) {
                    needUpdate = true;
                    requestWidgetRefresh(context, address);
                }
                // Without weather data, the address name is replaced by "--" too, and the
                // temperature and unit are blanked.
                widgetViews.setTextViewText(R.id.tv_widget_address_name , "--");
                widgetViews.setTextViewText(R.id.tv_widget_summary , "--");
                widgetViews.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIcon(""));
                widgetViews.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.getBackgroundResource(""));
                widgetViews.setTextViewText(R.id.tv_widget_temperature, "");
                widgetViews.setTextViewText(R.id.tv_widget_temp_unit, "");

                WeatherUtils.markWidgetUpdated(context, appWidgetId);
            }

            // Every action intent carries this widget id, so the receiver can tell which widget
            // sent it.
            PendingIntent nextIntent = createActionIntent(context, appWidgetId, "com.forecast.daiweatherWIDGET_NEXT");
            PendingIntent previousIntent = createActionIntent(context, appWidgetId, "com.forecast.daiweatherWIDGET_PREVIOUS");
            PendingIntent refreshIntent = createActionIntent(context, appWidgetId, "com.forecast.daiweatherWIDGET_REFRESH");
            PendingIntent hourlyIntent = createActionIntent(context, appWidgetId, "com.torraria.forecast.WIDGET_HOURLY_NEXT");
            PendingIntent dailyIntent = createActionIntent(context, appWidgetId, "com.torraria.forecast.WIDGET_DAILY_NEXT");

            widgetViews.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
            widgetViews.setOnClickPendingIntent(R.id.iv_previous_widget, previousIntent);
            widgetViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
            // The list views take templates instead of direct click intents, and each list item
            // fills in its own details when tapped.
            widgetViews.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyIntent);
            widgetViews.setPendingIntentTemplate(R.id.widget_daily_list, dailyIntent);


            widgetViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation,
                    createActionIntent(context, 11, "fake"));

            // The arrows are hidden when there is zero or one address, since there is nothing to
            // step through.
            if (addressCount <= 1) {
                widgetViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
                widgetViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
            } else {
                widgetViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
            }

            if(WidgetHelper.isRefreshing(appWidgetId)) {
                widgetViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                widgetViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                widgetViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            // This runs after the isRefreshing check and overrides it, so the animation shows for
            // a request made in this same call.
            if (needUpdate) {
                widgetViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                widgetViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            // Opens setting screen

            Intent settingIntent = new Intent(context, SettingActivity.class);
            // Using the widget id as the action makes intents from different widgets differ.
            // Without it, request code 0 with FLAG_UPDATE_CURRENT would give every widget one
            // shared PendingIntent carrying the last widget's extras.
            settingIntent.setAction(String.valueOf(appWidgetId));
            settingIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            // CLEAR_TASK together with NEW_TASK clears any existing task for the settings screen
            // before it opens.
            settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent settingPIntent = PendingIntent.getActivity(context, 0, settingIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            widgetViews.setOnClickPendingIntent(R.id.ll_widget, settingPIntent);
        }
        // This pushes either the filled layout or the empty one, and unlike refreshData it
        // replaces the whole widget.
        appWidgetManager.updateAppWidget(appWidgetId, widgetViews);
    }

    /**
     * Builds the layout for a widget with no address: the device-clock date and time, plus a tap
     * target that opens the settings screen with this widget id as an extra.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {

        RemoteViews emptyViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        // The date pattern is the weekday abbreviation followed by the pattern from
        // WeatherUtils.getDatePattern.
        emptyViews.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + WeatherUtils.getDatePattern(context)));

        // The 12-hour clock puts AM/PM in the same text here, not in a separate view.
        if (timeFormat.equals("12h")) {
            emptyViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            emptyViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent noAddressIntent = new Intent(context, SettingActivity.class);
        // The widget id again serves as the action, keeping each widget's PendingIntent distinct.
        noAddressIntent.setAction(String.valueOf(appWidgetId));

        noAddressIntent.putExtra("appWidgetId", appWidgetId);
        // Unlike the filled layout's settings intent, this one leaves out CLEAR_TASK.
        noAddressIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent settingPIntent = PendingIntent.getActivity(context, 0, noAddressIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        emptyViews.setOnClickPendingIntent(R.id.ll_widget_empty, settingPIntent);
        return emptyViews;
    }

}

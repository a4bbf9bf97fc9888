/*
 * Supplies the five rows of one widget's daily forecast list. Each load resolves the widget's
 * address through WeatherDataLoader, reads weather for it and copies one five-day page of daily
 * entries into items. getViewAt then draws a row from items, using the time zone, unit and address
 * fields that the same load sets. A widget id found in WidgetHelper.dailyNextPageWidgetIds makes
 * the next data-set change move one page ahead, wrapping to the first page past the end. When the
 * address or weather is missing, placeholder rows show dashes.
 */
package com.torraria.weather.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.torraria.weather.utils.WeatherUtils;
import com.torraria.weather.database.ApplicationModules;
import com.torraria.weather.models.Location.Address;
import com.torraria.weather.models.weather.DataDay;
import com.torraria.weather.models.weather.WeatherEntity;
import com.torraria.weather.widgets.WeatherDataLoader;
import com.torraria.weather.widgets.WidgetHelper;
import com.torraria.weather.widgets.hourly.DayForecast;
import com.ggmedia.weather.forecast.R;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class WidgetTransparentListFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * loadItems writes these fields and getViewAt reads them. addressId starts from the widget's
     * saved address, and addressName stays empty until weather loads.
     */
    private volatile String addressId = "";
    private volatile String addressName = "";
    private volatile List<DayForecast> items = new ArrayList<>();
    private volatile int appWidgetId;
    private volatile String timeZoneId = TimeZone.getDefault().getID();
    private volatile String tempUnit = "C";
    private Context context;
    private RemoteViews itemViews;
    private WeatherDataLoader dataLoader;
    /**
     * The page of five days being shown. onDataSetChanged advances it and loadItems resets it.
     */
    private int pageIndex = 0;

    public WidgetTransparentListFactory(Context context, Intent intent) {
        this.context = context;
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        addressId = WidgetHelper.getAddressId(context, appWidgetId);
        tempUnit = WeatherUtils.isFahrenheit(context) ? "F" : "C";
        dataLoader = new WeatherDataLoader();
    }

    @Override
    public void onCreate() {
        DebugLog.loge("mAppWidgetId: " + appWidgetId);
        loadItems();
    }

    @Override
    public void onDataSetChanged() {
        tempUnit = WeatherUtils.isFahrenheit(context) ? "F" : "C";
        // The id acts as a one-shot request: removing it makes later refreshes reload the same
        // page instead of advancing again.
        if (WidgetHelper.dailyNextPageWidgetIds.contains(String.valueOf(appWidgetId))) {
            WidgetHelper.dailyNextPageWidgetIds.remove(String.valueOf(appWidgetId));
            pageIndex++;
        }

        loadItems();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        // Always five rows, whatever items holds; a row past items.size() keeps the layout's
        // default content.
        return 5;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        itemViews = new RemoteViews(context.getPackageName(), R.layout.widget_transparent_daily_item);
        // A row past the loaded items still gets the click fill-in intent below.
        if (position <= (items.size() - 1)) {
            DayForecast forecastDaily = items.get(position);
            if (forecastDaily != null) {
                itemViews.setTextViewText(R.id.tv_day_item_widget_hourly, WeatherUtils.formatTime(forecastDaily.time, timeZoneId, "EEE"));
                itemViews.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherUtils.getWeatherIcon(forecastDaily.icon));

                // Fahrenheit mode shows stored daily temperatures as they are; Celsius mode passes
                // them through fahrenheitToCelsius first. Both are rounded to whole degrees.
                if (tempUnit.equals("C"))
                    itemViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(forecastDaily.temperatureMax))));
                else
                    itemViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(forecastDaily.temperatureMax)));

                if (tempUnit.equals("C"))
                    itemViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(forecastDaily.temperatureMin))));
                else
                    itemViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(forecastDaily.temperatureMin)));
            } else {
                // These are the null entries that loadItems adds when there is no address or
                // weather.
                itemViews.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                itemViews.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                itemViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
                itemViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, "--");
            }
        }
        // Every row carries the address name and id, which are merged into the pending-intent
        // template set on the list.
        Intent fillInIntent = new Intent();
        fillInIntent.putExtra("ADDRESS_NAME", addressName);
        fillInIntent.putExtra("ADDRESS_ID", addressId);
        itemViews.setOnClickFillInIntent(R.id.ll_item_widget_hourly, fillInIntent);
        return itemViews;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returns the last row built by getViewAt, or null before any is built, in which case the
        // host shows its default loading view.
        return itemViews;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private DayForecast toDayForecast(DataDay day) {
        DayForecast forecast = new DayForecast();
        forecast.icon = day.getIcon();
        // Day times are multiplied by 1000, turning seconds into milliseconds.
        forecast.time = day.getTime() * 1000L;
        forecast.temperatureMin = day.getTemperatureMin();
        forecast.temperatureMax = day.getTemperatureMax();
        return forecast;
    }

    private void loadItems() {
        int addressIndex = WidgetHelper.getAddressIndex(context, appWidgetId);
        Address address = dataLoader.loadAddress(context, addressIndex, appWidgetId);
        WeatherEntity weatherEntity = ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address));
        // items is cleared and refilled in place, so the list reference that getViewAt reads never
        // changes.
        items.clear();
        List<DayForecast> data = new ArrayList<>();
        if (weatherEntity != null && address != null) {
            timeZoneId = weatherEntity.getTimezone();
            addressName = address.getFormatted_address();
            addressId = ApplicationModules.getAddressId(address);
            // Pages of 5 days; wrap around to the first page once past the end
            if (((pageIndex - 1) * 5) >= weatherEntity.getDaily().getData().size() || (pageIndex * 5) >= weatherEntity.getDaily().getData().size())
                pageIndex = 0;

            // Example with 8 days: page 0 gives first 0 and end 5 and collects days 0 to 5. Page 1
            // gives end 10, which is past 8, so first moves back to 5 - (10 - 8) = 3 and days 3 to
            // 7 are collected. Page 2 resets to 0 because 10 >= 8.
            int firstIndex = pageIndex * 5;
            int endIndex = (pageIndex + 1) * 5;
            if(endIndex >= weatherEntity.getDaily().getData().size())
                firstIndex = (firstIndex - (endIndex - weatherEntity.getDaily().getData().size()));

            // The bound is inclusive, so up to six days are collected, and getCount shows only the
            // first five; indexes outside the data are skipped.
            for (int day = firstIndex; day <= endIndex; day++) {
                if (day >= 0 && day < weatherEntity.getDaily().getData().size())
                    data.add(toDayForecast(weatherEntity.getDaily().getData().get(day)));
            }
        } else {
            pageIndex = 0;
            // Six nulls cover getCount's five rows, and each is drawn as dashes.
            for (int i = 0; i <= 5; i++)
                data.add(null);
        }
        items.addAll(data);
    }


}

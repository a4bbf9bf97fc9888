/*
 * Supplies the rows of a home-screen widget's daily forecast list through the RemoteViewsFactory
 * callbacks. onCreate and onDataSetChanged both call loadDays, which resolves the widget's
 * address, reads its cached weather and copies one page of daily entries into days; getViewAt then
 * turns each entry into a row view. The page counter moves forward by one each time this widget's
 * id is found in WidgetHelper.dailyNextPageWidgetIds. It wraps to 0 past the end of the data and
 * resets when the address changes or no data exists. Each row carries a fill-in intent with the
 * address name and id, for the host to merge into the list's click template.
 */
package com.torraria.weather.widgets.hourly;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.torraria.weather.utils.WeatherUtils;
import com.torraria.weather.database.ApplicationModules;
import com.torraria.weather.database.PreferenceHelper;
import com.torraria.weather.models.Location.Address;
import com.torraria.weather.models.weather.DataDay;
import com.torraria.weather.models.weather.WeatherEntity;
import com.torraria.weather.widgets.WeatherDataLoader;
import com.torraria.weather.widgets.WidgetHelper;
import com.ggmedia.weather.forecast.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class ForecastListFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context;
    /**
     * Filled by loadDays and read by getViewAt; holds null placeholder entries when there is no
     * address or no weather data.
     */
    private volatile List<DayForecast> days;
    private volatile String addressId;
    private volatile String addressName;
    /**
     * Starts as the device timezone's display name and is replaced with the weather data's
     * timezone once loadDays finds data.
     */
    private volatile String timezone;
    private volatile String temperatureUnit;
    /**
     * The row built last by getViewAt, also returned by getLoadingView; null until the first row
     * is built.
     */
    private RemoteViews loadingView;
    private volatile int widgetId;
    private WeatherDataLoader locationResolver;
    /**
     * Which five-day page of the daily data is shown; advanced in onDataSetChanged, wrapped or
     * reset in loadDays and fillEmptyDays.
     */
    private int page = 0;

    public ForecastListFactory(Context context, Intent intent) {
        days = new ArrayList<>();
        addressId = "";
        addressName = "";
        timezone = TimeZone.getDefault().getDisplayName();
        temperatureUnit = "C";
        this.context = context;
        // Without the extra the id is INVALID_APPWIDGET_ID.
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        addressId = WidgetHelper.getAddressId(context, widgetId);
        // The stored string is parsed as a boolean: "true" in any case selects Fahrenheit,
        // anything else, null included, selects Celsius.
        temperatureUnit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", context)) ? "F" : "C";
        locationResolver = new WeatherDataLoader();
    }

    @Override
    public void onCreate() {
        loadDays();
    }

    @Override
    public void onDataSetChanged() {
        // Re-read on every refresh so a unit change in settings shows without recreating the
        // factory.
        temperatureUnit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", context)) ? "F" : "C";
        // A queued next-page request is consumed here: removing the id means one request moves the
        // page by exactly one.
        if (WidgetHelper.dailyNextPageWidgetIds.contains(String.valueOf(widgetId))) {
            WidgetHelper.dailyNextPageWidgetIds.remove(String.valueOf(widgetId));
            page += 1;
        }
        loadDays();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        // The list always reports five rows; positions past the end of days keep the layout's
        // default texts.
        return 5;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // A fresh row view is inflated on every call, and the S8 layout replaces the default one
        // when WidgetHelper reports it.
        loadingView = new RemoteViews(context.getPackageName(), R.layout.widget_daily_item);

        if (WidgetHelper.isS8Layout(context)) {
            loadingView = new RemoteViews(context.getPackageName(), R.layout.widget_daily_item_s8);
        }


        // Only positions inside days are filled; e.g. with 3 days loaded, positions 3 and 4 come
        // back unfilled.
        if (position <= days.size() - 1) {
            DayForecast day = days.get(position);
            if (day != null) {

                loadingView.setTextViewText(R.id.tv_day_item_widget_hourly, WeatherUtils.formatTime(day.time, timezone, "EEE"));
                loadingView.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherUtils.getWeatherIcon(day.icon));
                // Stored temperatures are treated as Fahrenheit: converted then rounded for C,
                // only rounded for F.
                if (temperatureUnit.equals("C")) {
                    loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(day.temperatureMax))));
                    loadingView.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(day.temperatureMin))));
                } else {
                    loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(day.temperatureMax)));
                    loadingView.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(day.temperatureMin)));
                }

            } else {
                // Null entries come from fillEmptyDays and render as dashes with no icon.
                loadingView.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                loadingView.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
                loadingView.setTextViewText(R.id.tv_temp_min_item_widget_hourly, "--");
            }
        }

        // The host merges this into the list's pending intent template, so a tap on any row tells
        // the receiver which address it belongs to.
        Intent fillInIntent = new Intent();
        fillInIntent.putExtra("ADDRESS_NAME", addressName);
        fillInIntent.putExtra("ADDRESS_ID", addressId);

        loadingView.setOnClickFillInIntent(R.id.ll_item_widget_hourly, fillInIntent);

        return loadingView;
    }

    @Override
    public RemoteViews getLoadingView() {
        return loadingView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, which with hasStableIds lets the host match rows by index across
        // refreshes.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private DayForecast toDayForecast(DataDay day) {
        DayForecast d = new DayForecast();
        d.icon = day.getIcon();
        // DataDay times are in seconds while formatTime is given milliseconds, e.g. 1700000000
        // becomes 1700000000000.
        d.time = day.getTime() * 1000L;
        d.temperatureMin = day.getTemperatureMin();
        d.temperatureMax = day.getTemperatureMax();
        return d;
    }

    private void loadDays() {
        int addressIndex = WidgetHelper.getAddressIndex(context, widgetId);
        Address address = locationResolver.loadAddress(context, addressIndex, widgetId);
        // days is cleared up front and new rows are gathered in forecastList, then added in one
        // step at the end.
        days.clear();
        List<DayForecast> forecastList = new ArrayList<>();
        if (address != null) {
            String addressId = ApplicationModules.getAddressId(address);
            // Compares against the previous address before the field is overwritten, so switching
            // location restarts at page 0.
            if (!this.addressId.equals(addressId))
                page = 0;

            this.addressId = addressId;
            WeatherEntity weatherEntity = ApplicationModules.getInstance()
                .getWeatherData(context, ApplicationModules.getAddressId(address));
            if (weatherEntity != null) {
                timezone = weatherEntity.getTimezone();
                addressName = address.getFormatted_address();
                // Wraps to page 0 once the page's start is past the data: with 8 days, page 1
                // starts at 5 and stays, page 2 starts at 10 and wraps.
                if (((page - 1) * 5) >= weatherEntity.getDaily().getData().size()
                    || (page * 5) >= weatherEntity.getDaily().getData().size()) {
                    page = 0;
                }
                int pageIndex = page * 5;
                int endPage = (page + 1) * 5;
                // On the last page, shift the start back so the page stays filled
                if (endPage >= weatherEntity.getDaily().getData().size()) {
                    pageIndex -= endPage - weatherEntity.getDaily().getData().size();
                }
                // Both bounds are inclusive, and only indices inside the list are added. With 8
                // days, page 0 adds days 0–5 and page 1, shifted back by 2, adds days 3–7; with
                // fewer than 5 days the start is negative and only the days there are added.
                for (int index = pageIndex; index <= endPage; index++) {
                    if (index >= 0 && index < weatherEntity.getDaily().getData().size()) {
                        forecastList.add(toDayForecast(weatherEntity.getDaily().getData().get(index)));
                    }
                }
            } else fillEmptyDays();
        } else fillEmptyDays();
        // forecastList is empty when fillEmptyDays ran, so days then keeps only the six null
        // placeholders.
        days.addAll(forecastList);
    }

    /**
     * Resets paging and adds six null entries, indices 0 to 5, which getViewAt shows as dash rows.
     */
    public void fillEmptyDays() {
        page = 0;
        for (int index = 0; index <= 5; index++) {
            days.add(null);
        }

    }
}

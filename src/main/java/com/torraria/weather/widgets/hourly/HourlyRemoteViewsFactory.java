/*
 * Fills a five-cell hourly widget list from the cached weather of the address bound to one widget
 * id. onCreate and onDataSetChanged both run loadItems, which resolves the address, keeps or
 * resets the page, and copies up to six hourly entries into items. getViewAt then renders cells
 * from items using the unit and time-format settings read from preferences. pageIndex is the state
 * kept across refreshes: it advances once per next-page request, and returns to 0 when the address
 * changes, when the page runs past the data, or when there is no data.
 */
package com.torraria.weather.widgets.hourly;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.torraria.weather.utils.TimeFormatter;
import com.torraria.weather.utils.WeatherUtils;
import com.torraria.weather.database.ApplicationModules;
import com.torraria.weather.database.PreferenceHelper;
import com.torraria.weather.models.Location.Address;
import com.torraria.weather.models.weather.DataHour;
import com.torraria.weather.models.weather.WeatherEntity;
import com.torraria.weather.widgets.WeatherDataLoader;
import com.torraria.weather.widgets.WidgetHelper;
import com.ggmedia.weather.forecast.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the five hourly cells of the hourly widget. Each next-page request recorded for this
 * widget id moves the list to the next page of five hours.
 */
public class HourlyRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context;
    /**
     * Cells to render. A null entry renders as "--" placeholders, and positions past its end keep
     * the item layout's own content.
     */
    private volatile List<DayForecast> items = new ArrayList<>();
    private volatile String addressId = "";
    private volatile String addressName = "";
    /**
     * Offset of the location's clock from UTC in milliseconds, passed to TimeFormatter with each
     * hour's time. It keeps its last value when the weather's offset cannot be parsed.
     */
    private volatile int utcOffset = 0;
    private RemoteViews loadingView;
    private volatile String temperatureUnit = "C";
    private volatile String timeFormat = "12h";
    /**
     * Zero-based page of five hours, so page 2 starts at hour 10 unless the last-page shift in
     * loadItems moves it back.
     */
    private int pageIndex = 0;
    private volatile int appWidgetId;
    private WeatherDataLoader addressLoader;


    public HourlyRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        // Falls back to AppWidgetManager.INVALID_APPWIDGET_ID when the intent carries no widget
        // id.
        this.appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        this.addressId = WidgetHelper.getAddressId(this.context, appWidgetId);
        // Boolean.parseBoolean is true only for "true" in any case, so a missing or other
        // preference value gives "24h" here and "C" below.
        this.timeFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H",
                this.context)) ? "12h" : "24h";
        temperatureUnit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE",
                context)) ? "F" : "C";
        addressLoader = new WeatherDataLoader();
    }

    @Override
    public void onCreate() {
        loadItems();
    }

    @Override
    public void onDataSetChanged() {
        // Settings are read again on each refresh so that a change made while the widget is shown
        // applies to the next render.
        timeFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H",
                this.context)) ? "12h" : "24h";
        temperatureUnit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE",
                context)) ? "F" : "C";
        // Removing the id means one next-page request advances the page only once.
        if (WidgetHelper.hourlyNextPageWidgetIds.contains(String.valueOf(appWidgetId))) {
            WidgetHelper.hourlyNextPageWidgetIds.remove(String.valueOf(appWidgetId));
            pageIndex++;
        }
        loadItems();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        // Always five cells, whatever items holds; getViewAt copes with items shorter than five.
        return 5;
    }

    @Override
    public RemoteViews getViewAt(int i) {
        loadingView = new RemoteViews(context.getPackageName(), R.layout.widget_hourly_item);
        if (WidgetHelper.isS8Layout(context))
            loadingView = new RemoteViews(context.getPackageName(), R.layout.widget_hourly_item_s8);
        // An index past the end of items returns the item layout unfilled, but it still gets the
        // click intent below.
        if (i <= items.size() - 1) {
            DayForecast item = items.get(i);
            if (item != null) {
                loadingView.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherUtils.getWeatherIcon(item.icon));
                // Stored temperatures are converted with fahrenheitToCelsius for "C" and shown as
                // they are for "F", rounded to whole degrees either way.
                if (temperatureUnit.equals("C"))
                    loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.temperatureMax))));
                else
                    loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(item.temperatureMax)));
                if (timeFormat.equals("12h"))
                    loadingView.setTextViewText(R.id.tv_day_item_widget_hourly, TimeFormatter.formatTime(item.time, utcOffset, "hh:mm a"));
                else
                    loadingView.setTextViewText(R.id.tv_day_item_widget_hourly, TimeFormatter.formatTime(item.time, utcOffset, "HH:mm"));
            } else {
                loadingView.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                // A null bitmap clears whatever icon the view held.
                loadingView.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
            }
        }
        // The fill-in intent's extras are merged into the click template the host holds for the
        // list, so a tap on any cell carries this widget's current address name and id.
        Intent fillInIntent = new Intent();
        fillInIntent.putExtra("ADDRESS_NAME", addressName);
        fillInIntent.putExtra("ADDRESS_ID", addressId);
        loadingView.setOnClickFillInIntent(R.id.ll_item_widget_hourly, fillInIntent);
        return loadingView;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returns the view last built by getViewAt, or null before the first one; a null loading
        // view lets the host show its default.
        return loadingView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int i) {
        // Ids are the cell positions 0 to 4, which is what hasStableIds reports on.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private DayForecast toItem(DataHour d) {
        DayForecast item = new DayForecast();
        item.icon = d.getIcon();
        // Multiplying by 1000L makes the product a long, so large time values cannot overflow int.
        item.time = d.getTime() * 1000L;
        // An hour has a single temperature, so it fills both min and max; getViewAt reads only
        // temperatureMax.
        item.temperatureMin = d.getTemperature();
        item.temperatureMax = d.getTemperature();
        return item;
    }

    private void loadItems() {
        int addressIndex = WidgetHelper.getAddressIndex(context, appWidgetId);
        Address address = addressLoader.loadAddress(context, addressIndex, appWidgetId);
        // fillEmptyItems adds straight into items, while real hours are gathered in newItems and
        // added at the end.
        items.clear();

        List<DayForecast> newItems = new ArrayList<>();
        if (address != null) {
            String addressNewId = ApplicationModules.getAddressId(address);
            // A different address means a different data set, so paging starts over from the first
            // page.
            if (!addressId.equals(addressNewId)) {
                pageIndex = 0;
            }
            addressId = addressNewId;
            WeatherEntity weather = ApplicationModules.getInstance()
                    .getWeatherData(context, ApplicationModules.getAddressId(address));

            if (weather != null) {
                try {
                    // The offset is read as hours and scaled to milliseconds: "5.5" gives 5.5 ×
                    // 3,600,000 = 19,800,000.
                    utcOffset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000f);
                } catch (NumberFormatException e) {
                    // keep the previous offset
                }
                addressName = address.getFormatted_address();
                // With 48 hours and pageIndex 10, 45 < 48 but 50 >= 48, so the page resets to 0;
                // with pageIndex 9, 45 < 48 and page 9 is kept and shifted below.
                if ((pageIndex - 1) * 5 >= weather.getHourly().getData().size()) {
                    pageIndex = 0;
                } else if (pageIndex * 5 >= weather.getHourly().getData().size()) {
                    pageIndex = 0;
                }
                int start = pageIndex * 5;
                int end = (pageIndex + 1) * 5;
                // With 48 hours, page 9 gives start 45 and end 50, so start becomes 45 - (50 - 48)
                // = 43 and cells 43..47 are shown.
                if (end >= weather.getHourly().getData().size()) {
                    // last page: shift the start back so it still shows a full page
                    start = start -
                            (end -
                                    weather.getHourly().getData().size());
                }
                // The loop includes end and adds only entries inside the list, so a list of fewer
                // than five hours (negative start) shows what it has. On page 0 it can add six
                // items, but only the first five are displayed.
                for (int i = start; i <= end; i++) {
                    if (i >= 0 && i < weather.getHourly().getData().size())
                        newItems.add(toItem(weather.getHourly().getData().get(i)));
                }
            } else {
                fillEmptyItems();
            }
        } else {
            fillEmptyItems();
        }
        items.addAll(newItems);
    }

    public void fillEmptyItems() {
        // Six nulls are added, of which getCount shows five. The page resets so that data arriving
        // later starts from the first page.
        pageIndex = 0;
        for (int i = 0; i <= 5; i++) {
            items.add(null);
        }
    }
}

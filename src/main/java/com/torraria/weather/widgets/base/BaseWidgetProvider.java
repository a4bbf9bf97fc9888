/*
 * Base for the app's home-screen weather widgets: it stores the maximum height the host reports
 * for each row count, derives layout size tiers from it, formats dates and wind speeds, and routes
 * button broadcasts. onUpdate counts the saved addresses and reloads the unit fields before
 * calling the subclass's updateWidget for each id. onReceive reads the action extra that
 * createActionIntent attaches and then switches address, starts a refresh through WidgetService,
 * or marks a widget for its next hourly or daily page before redrawing it. The height keys depend
 * only on the row count, so every widget with the same row count shares the last stored height.
 */
package com.torraria.weather.widgets.base;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.torraria.weather.utils.DateTimeUtils;
import com.torraria.weather.utils.WeatherUtils;
import com.torraria.weather.database.ApplicationModules;
import com.torraria.weather.models.Location.Address;
import com.torraria.weather.models.WindSpeed;
import com.torraria.weather.service.WidgetService;
import com.torraria.weather.widgets.WeatherDataLoader;
import com.torraria.weather.widgets.WidgetHelper;
import com.torraria.weather.widgets.hourly.WidgetDailyService;
import com.torraria.weather.widgets.hourly.WidgetHourlyService;
import com.ggmedia.weather.forecast.R;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.List;

public abstract class BaseWidgetProvider extends AppWidgetProvider {
    /**
     * Created lazily in onReceive the first time an action arrives, then reused by later actions.
     */
    protected WeatherDataLoader navigator;

    /**
     * Defaults hold only until updateUnits runs at the start of onUpdate; subclasses read these
     * fields while rendering.
     */
    protected String temperatureUnit = "C";
    protected String timeFormat = "12h";
    /**
     * Recounted on every onUpdate before any widget is drawn, so updateWidget sees the current
     * number of saved addresses.
     */
    protected int addressCount = 0;

    /**
     * Called once per id from onUpdate; each call has its own try/catch, so one failing widget
     * does not stop the others from being drawn.
     */
    public abstract void updateWidget(Context context, AppWidgetManager wm, int id);

    public abstract void refreshData(Context context, int widgetId);

    public abstract Class getWidgetClass();

    /**
     * Chooses the preference key and thresholds used by every size check; a value outside 1–4
     * matches no branch, so nothing is stored and all three layout checks return false.
     */
    public abstract int getRowCount();

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        int maxWidth = (Integer) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int maxHeight = (Integer) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // The height is stored before the large-size flag is set, and that flag uses the same
        // thresholds as isMediumLayout. Example: a two-row widget resized to 230 dp stores 230 and
        // sets the flag because 230 >= 224; at 200 the flag is cleared.
        if (getRowCount() == 1) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", maxHeight);
            if (maxHeight >= 100) {
                WidgetHelper.setLargeSize(context, true);
            } else {
                WidgetHelper.setLargeSize(context, false);
            }
        } else if (getRowCount() == 2) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", maxHeight);
            if (maxHeight >= 224) {
                WidgetHelper.setLargeSize(context, true);
            } else {
                WidgetHelper.setLargeSize(context, false);
            }
        } else if (getRowCount() == 3) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", maxHeight);
            if (maxHeight >= 345) {
                WidgetHelper.setLargeSize(context, true);
            } else {
                WidgetHelper.setLargeSize(context, false);
            }
        } else if (getRowCount() == 4) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", maxHeight);
            if (maxHeight >= 468) {
                WidgetHelper.setLargeSize(context, true);
            } else {
                WidgetHelper.setLargeSize(context, false);
            }
        }

        // Redraws the widgets so the new stored height and flag take effect immediately.
        WeatherUtils.refreshWidgets(context);

        DebugLog.loge("---------------");
        DebugLog.loge("appWidgetId: " + appWidgetId);
        DebugLog.loge("maxWidth: " + maxWidth);
        DebugLog.loge("maxHeight: " + maxHeight);
        DebugLog.loge("---------------");
    }

    /**
     * Lowest size tier; its thresholds sit below the medium ones. Example: a one-row widget stored
     * at 95 is large (95 >= 89) but not medium (95 < 100). With no stored height the default of 1
     * fails every threshold, so only the Build.MODEL prefix test, checked for one and two rows
     * only, can return true.
     */
    protected boolean isLargeLayout(Context context) {
        boolean isLargeLayout = false;
        String model = Build.MODEL;

        if (getRowCount() == 1) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 89 || model.startsWith("SM-G950F")) {
                isLargeLayout = true;
            }
        } else if (getRowCount() == 2) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 198 || model.startsWith("SM-G950F")) {
                isLargeLayout = true;
            }
        } else if (getRowCount() == 3) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 308) {
                isLargeLayout = true;
            }
        } else if (getRowCount() == 4) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 417) {
                isLargeLayout = true;
            }
        }
        return isLargeLayout;
    }

    /**
     * Uses the same thresholds as onAppWidgetOptionsChanged, so for a given stored height it
     * matches the large-size flag written there.
     */
    protected boolean isMediumLayout(Context context) {
        boolean isMediumLayout = false;

        if (getRowCount() == 1) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 100) {
                isMediumLayout = true;
            }
        } else if (getRowCount() == 2) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 224) {
                isMediumLayout = true;
            }
        } else if (getRowCount() == 3) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 345) {
                isMediumLayout = true;
            }
        } else if (getRowCount() == 4) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 468) {
                isMediumLayout = true;
            }
        }
        return isMediumLayout;
    }

    /**
     * Highest tier; any height that passes it also passes the medium and large checks. Example: a
     * three-row widget stored at 420 passes 415, 345 and 308, so all three return true.
     */
    protected boolean isFullLayout(Context context) {
        boolean isFullLayout = false;

        if (getRowCount() == 1) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 125) {
                isFullLayout = true;
            }
        } else if (getRowCount() == 2) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 270) {
                isFullLayout = true;
            }
        } else if (getRowCount() == 3) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 415) {
                isFullLayout = true;
            }
        } else if (getRowCount() == 4) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 560) {
                isFullLayout = true;
            }
        }
        return isFullLayout;
    }

    /**
     * The abbreviated weekday is added only when the localized date does not already begin with
     * it. Example: a date that starts with "Mon" stays unchanged, but one without the weekday
     * becomes "Mon, " followed by the date.
     */
    protected String getFormattedDate(Context context, String zoneId) {
        StringBuilder builder = new StringBuilder();

        String simpleDayOfWeek = WeatherUtils.formatTime(System.currentTimeMillis(), zoneId, "EEE");

        String fullDay = DateTimeUtils.formatDate(context, System.currentTimeMillis(), zoneId);
        if (!fullDay.startsWith(simpleDayOfWeek)) {
            builder.append(simpleDayOfWeek);
            builder.append(", ");
        }

        builder.append(fullDay);

        return builder.toString().trim();
    }

    /**
     * The input is taken to be in mph and is converted to the unit in the "WIND_SPEED_UNIT"
     * preference, which defaults to km/h when unset. A stored value that matches none of the four
     * units falls through to mph with the miles label. Math.round rounds halves up, so 15.5 shows
     * as 16.
     */
    protected String formatWindSpeed(Context context, double windSpeed) {
        StringBuilder builder = new StringBuilder();

        if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            builder.append(String.valueOf(Math.round(WeatherUtils.mphToKmh(windSpeed))));
            builder.append(" ").append(context.getString(R.string.distance_km));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            builder.append(String.valueOf(Math.round(WeatherUtils.mphToMs(windSpeed))));
            builder.append(" ").append(context.getString(R.string.distance_ms));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
            builder.append(String.valueOf(Math.round(WeatherUtils.mphToKnot(windSpeed))));
            builder.append(" ").append(context.getString(R.string.distance_knot));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            builder.append(String.valueOf(Math.round(WeatherUtils.mphToFts(windSpeed))));
            builder.append(" ").append(context.getString(R.string.distance_fts));
        } else {
            builder.append(String.valueOf(Math.round(windSpeed)));
            builder.append(" ").append(context.getString(R.string.distance_mi));
        }

        return builder.toString().trim();
    }

    /**
     * The case-sensitive "Humid" check on the title takes priority over the icon derived from the
     * forecast text.
     */
    protected int getWeatherIconId(String weatherTitle, String weatherForecast) {
        int weatherIcon = WeatherUtils.getWeatherIcon(weatherForecast);
        if (weatherTitle.contains("Humid")) {
            weatherIcon = R.drawable.humidity;
        }
        return weatherIcon;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        addressCount = ApplicationModules.getAddressList(context).size();
        updateUnits(context);

        for (int appWidgetId : appWidgetIds) {
            DebugLog.logd("appWidgetId: " + appWidgetId);
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (intent == null || intent.getExtras() == null) {
            return;
        }

        Bundle extras = intent.getExtras();
        String action = "";
        // Stays -1 when the broadcast has no widget id extra, and that value is passed on to the
        // handlers.
        int appWidgetId = -1;

        if (extras.containsKey("com.forecast.daiweatherWIDGET_ACTION")) {
            action = extras.getString("com.forecast.daiweatherWIDGET_ACTION", "");
        }

        if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // The actions are tested with separate ifs, but each compares against a different
        // constant, so at most one branch runs per broadcast.
        if (!action.isEmpty()) {
            DebugLog.loge("[" + appWidgetId + "]: " + action);
            if (navigator == null) {
                navigator = new WeatherDataLoader();
            }
            if (action.equals("com.forecast.daiweatherWIDGET_NEXT")) {
                navigator.showNextAddress(context, appWidgetId, this.getWidgetClass());
            }
            if (action.equals("com.forecast.daiweatherWIDGET_PREVIOUS")) {
                navigator.showPreviousAddress(context, appWidgetId, this.getWidgetClass());
            }

            if (action.equals("com.forecast.daiweatherWIDGET_REFRESH")) {
                // Without a network connection the user sees a toast and the refresh state is left
                // untouched.
                if (!UtilsLib.isNetworkConnect(context)) {
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                    return;
                }
                String addressId = WidgetHelper.getAddressId(context, appWidgetId);
                // The address id is removed from WidgetHelper.refreshedAddressIds before the
                // lookup, even if no matching address is found afterwards.
                if (WidgetHelper.refreshedAddressIds.contains(addressId)) {
                    WidgetHelper.refreshedAddressIds.remove(addressId);
                }
                DebugLog.loge("addressId: " + addressId);
                Address address = findAddress(context, addressId);
                if (address == null) {
                    return;
                }
                if (UtilsLib.isNetworkConnect(context)) {
                    // The refresh is registered for this widget and address before the service
                    // starts; refreshData then lets the subclass redraw right away.
                    WidgetHelper.registerRefresh(appWidgetId, addressId);
                    requestWidgetRefresh(context, address);
                    refreshData(context, appWidgetId);
                }
            }

            if (action.equals("com.torraria.forecast.WIDGET_HOURLY_NEXT")) {
                // The widget id is recorded as a string in the hourly next-page collection, then
                // only this widget is redrawn.
                WidgetHelper.hourlyNextPageWidgetIds.add(String.valueOf(appWidgetId));
                WeatherUtils.refreshWidget(context, appWidgetId);
            }

            if (action.equals("com.torraria.forecast.WIDGET_DAILY_NEXT")) {
                WidgetHelper.dailyNextPageWidgetIds.add(String.valueOf(appWidgetId));
                WeatherUtils.refreshWidget(context, appWidgetId);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void bindRemoteAdapters(Context context, RemoteViews mWidget, int appWidgetId) {
        Intent dailyIntent = new Intent(context, getDailyServiceClass());
        dailyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        dailyIntent.setData(Uri.parse(dailyIntent.toUri(Intent.URI_INTENT_SCHEME)));
        mWidget.setRemoteAdapter(R.id.widget_daily_list, dailyIntent);
        mWidget.setEmptyView(R.id.widget_daily_list, R.layout.view_widget_empty);

        // Unlike the daily list, the hourly list service is fixed and cannot be overridden.
        Intent hourlyIntent = new Intent(context, WidgetHourlyService.class);
        hourlyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        hourlyIntent.setData(Uri.parse(hourlyIntent.toUri(Intent.URI_INTENT_SCHEME)));
        mWidget.setRemoteAdapter(R.id.widget_hourly_list, hourlyIntent);
        mWidget.setEmptyView(R.id.widget_hourly_list, R.layout.view_widget_empty);
    }

    /**
     * The list service that feeds the daily list; the transparent widgets with lists use their own.
     */
    protected Class getDailyServiceClass() {
        return WidgetDailyService.class;
    }

    /**
     * Reads the current 12/24-hour and Fahrenheit settings on each onUpdate, so changes show up on
     * the next update pass.
     */
    protected void updateUnits(Context context) {
        if (WeatherUtils.is12HourFormat(context)) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        if (WeatherUtils.isFahrenheit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * Every PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, so the action string
     * carries the widget id to keep each widget/action pair separate. Example: the next action for
     * widget 42 gets the action name with "42" appended. onReceive reads the action from the
     * extra, not from this suffixed string.
     */
    protected PendingIntent createActionIntent(Context context, int appWidgetId, String actionName) {
        Intent intent = new Intent(context, this.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.forecast.daiweatherWIDGET_ACTION", actionName);
        intent.setAction(actionName + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The service receives the refresh extra and the address id from
     * ApplicationModules.getAddressId. Any exception while starting the service is logged and
     * swallowed, so the caller still runs refreshData.
     */
    protected void requestWidgetRefresh(Context context, Address address) {
        try {
            Intent intent = new Intent(context, WidgetService.class);
            intent.putExtra("com.forecast.daiweatherWIDGET_REFRESH", "com.forecast.daiweatherWIDGET_REFRESH");
            intent.putExtra("ADDRESS_ID", ApplicationModules.getAddressId(address));
            WidgetService.start(context, intent);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * "CURRENT_ADDRESS", in any letter case, returns the current address without searching the
     * list. Other ids are matched case-insensitively against each saved address's formatted
     * address, and the first match wins. An exception on one entry skips only that entry.
     */
    protected Address findAddress(Context context, String addressId) {
        try {
            List<Address> addressList = ApplicationModules.getAddressList(context);

            if (addressId.equalsIgnoreCase("CURRENT_ADDRESS")) {
                return ApplicationModules.getCurrentAddress(context);
            }
            for (int i = 0; i < addressList.size(); i++) {
                try {
                    if (addressList.get(i).getFormatted_address().equalsIgnoreCase(addressId)) {
                        return addressList.get(i);
                    }
                } catch (Exception ignored) {

                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        // Returns null when nothing matches or the lookup fails, including when addressId is
        // null.
        return null;
    }
}

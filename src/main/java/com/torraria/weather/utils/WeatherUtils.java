/*
 * Static helpers that turn raw forecast values into display text and drawable ids. Values arrive
 * in °F, mph, mbar and inches and are converted to the units the user chose. Those choices are
 * read on every call from stored settings, so a changed setting applies to the next call. Moon
 * phases and compass points are looked up by index in parallel resource arrays. Widgets are
 * redrawn by handing an update intent straight to a provider instance through sendUpdate.
 * notifyWidgetListsChanged then makes their hourly and daily lists reload.
 */
package com.torraria.weather.utils;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.ggmedia.weather.forecast.R;
import com.torraria.weather.database.PreferenceHelper;
import com.torraria.weather.models.WindSpeed;
import com.torraria.weather.widgets.hourly.WidgetProvider_4x4;
import com.torraria.weather.widgets.hourly.WidgetProvider_5x4;
import com.torraria.weather.widgets.transparent.WidgetTransparentProvider_4x1;
import com.torraria.weather.widgets.transparent.WidgetTransparentProvider_4x4;
import com.torraria.weather.widgets.transparent.WidgetTransparentProvider_5x1;
import com.torraria.weather.widgets.transparent.WidgetTransparentProvider_5x2;
import com.torraria.weather.widgets.transparent.WidgetTransparentProvider_5x3;
import com.torraria.weather.widgets.transparent.WidgetTransparentProvider_5x4;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Unit conversions, forecast texts and pictures, settings reads and widget refreshes. Forecast
 * values arrive in °F, mph, mbar and inches.
 */
public class WeatherUtils {

    /** Request code of the draw-over-other-apps permission screen the lock screen needs. */
    public static final int REQUEST_LOCK_SCREEN_PERMISSION = 1001;

    /**
     * The providers refreshWidgets walks. A widget whose provider is not listed here is not
     * redrawn by refreshWidgets, though refreshWidget still reaches it by id.
     */
    private static final Class[] WIDGET_PROVIDERS = {WidgetProvider_4x4.class, WidgetProvider_5x4.class,
            WidgetTransparentProvider_4x1.class, WidgetTransparentProvider_4x4.class, WidgetTransparentProvider_5x1.class,
            WidgetTransparentProvider_5x2.class, WidgetTransparentProvider_5x3.class, WidgetTransparentProvider_5x4.class};

    /**
     * Eight phases in order from new moon around the cycle. moonPhaseIndex indexes both this array
     * and MOON_PHASE_ICONS, so the two must stay in the same order and length.
     */
    private static final int[] MOON_PHASE_NAMES = {R.string.moon_new, R.string.moon_waxing_crescent, R.string.moon_first_quarter,
            R.string.moon_waxing_gibbous, R.string.moon_full, R.string.moon_waning_gibbous, R.string.moon_last_quarter,
            R.string.moon_waning_crescent};

    private static final int[] MOON_PHASE_ICONS = {R.drawable.ic_moon_new, R.drawable.ic_moon_waxing_crescent,
            R.drawable.ic_moon_first_quarter, R.drawable.ic_moon_waxing_gibbous, R.drawable.ic_moon_full,
            R.drawable.ic_moon_waning_gibbous, R.drawable.ic_moon_last_quarter, R.drawable.ic_moon_waning_crescent};

    /**
     * Eight compass points clockwise from north, 45° apart. getWindDirection's index depends on
     * this order.
     */
    private static final int[] DIRECTIONS = {R.string.direction_n, R.string.direction_ne, R.string.direction_e,
            R.string.direction_se, R.string.direction_s, R.string.direction_sw, R.string.direction_w, R.string.direction_nw};

    /**
     * Example: 212°F gives (212 - 32) * 5 / 9 = 100°C. 32°F gives 0°C.
     */
    public static double fahrenheitToCelsius(double fahrenheit) {
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double inchToMillimeter(double inch) {
        return inch * 25.4;
    }

    /**
     * Example: 1013.25 mbar gives about 760.0 mmHg, and through mbarToInHg about 29.92 inHg.
     */
    public static double mbarToMmHg(double mbar) {
        return mbar * 0.750062;
    }

    public static double mbarToInHg(double mbar) {
        return mbar * 0.0295300;
    }

    /**
     * Example: 10 mph gives 16.09 km/h, 4.47 m/s and 8.69 knots.
     */
    public static double mphToKmh(double mph) {
        return mph * 1.609344;
    }

    public static double mphToMs(double mph) {
        return mph * 0.44704;
    }

    public static double mphToKnot(double mph) {
        return mph * 0.868976;
    }

    /**
     * 5280 feet per mile over 3600 seconds per hour. Example: 60 mph gives 88 ft/s.
     */
    public static double mphToFts(double mph) {
        return mph * 5280 / 3600;
    }

    /**
     * The speed, rounded, in the unit stored under WIND_SPEED_UNIT (km/h when none is stored;
     * mph for an unknown one), followed by the unit.
     */
    public static String formatWindSpeed(Context context, double mph) {
        // Stored values are compared with the WindSpeed constants' toString. When nothing is
        // stored, the Kmh text is the default, so km/h applies.
        String unit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        if (unit.equals(WindSpeed.Kmh.toString())) {
            return Math.round(mphToKmh(mph)) + " " + context.getString(R.string.distance_km);
        } else if (unit.equals(WindSpeed.Ms.toString())) {
            return Math.round(mphToMs(mph)) + " " + context.getString(R.string.distance_ms);
        } else if (unit.equals(WindSpeed.Knot.toString())) {
            return Math.round(mphToKnot(mph)) + " " + context.getString(R.string.distance_knot);
        } else if (unit.equals(WindSpeed.Fts.toString())) {
            return Math.round(mphToFts(mph)) + " " + context.getString(R.string.distance_fts);
        }
        // Any stored value matching no branch falls through to the raw mph value with the
        // distance_mi label.
        return Math.round(mph) + " " + context.getString(R.string.distance_mi);
    }

    /**
     * The compass point (of eight) the bearing in degrees is nearest to.
     */
    public static String getWindDirection(double bearing, Context context) {
        // Java's % keeps the sign of the dividend, so adding 360 and taking % again maps any
        // bearing into 0..359.x. The final % 8 turns a rounded 8 back into north. Example: -10°
        // gives 350°, 350 / 45 = 7.78, which rounds to 8 and wraps to 0 (N). 100° gives 2.22,
        // which rounds to 2 (E).
        int index = (int) Math.round((((bearing % 360) + 360) % 360) / 45) % 8;
        return context.getString(DIRECTIONS[index]);
    }

    /**
     * The app's text for a summary the weather service sends; other text is returned as it is.
     */
    public static String translateSummary(String summary, Context context) {
        // A null summary gives an empty string rather than a label.
        if (summary == null) {
            return "";
        }
        // Lower-casing in Locale.US keeps the match independent of the device language. Only the
        // whole summary is matched, so "Mostly Clear" is returned unchanged.
        switch (summary.toLowerCase(Locale.US)) {
            case "clear":
                return context.getString(R.string.summary_clear);
            case "partly cloudy":
                return context.getString(R.string.summary_partly_cloudy);
            case "overcast":
                return context.getString(R.string.summary_overcast);
            case "rain":
                return context.getString(R.string.summary_rain);
            case "snow":
                return context.getString(R.string.summary_snow);
            case "sleet":
                return context.getString(R.string.summary_sleet);
            case "windy":
                return context.getString(R.string.summary_windy);
            case "foggy":
                return context.getString(R.string.summary_foggy);
            default:
                return summary;
        }
    }

    /**
     * The index (whole part) with its level, e.g. "5 (Moderate)".
     */
    public static String getUvIndexText(Context context, double uvIndex) {
        // Bands: below 3 is low, 3 up to 6 moderate, 6 up to 8 high, 8 up to 11 very high, and 11
        // or more extreme.
        int level;
        if (uvIndex < 3) {
            level = R.string.uv_low;
        } else if (uvIndex < 6) {
            level = R.string.uv_moderate;
        } else if (uvIndex < 8) {
            level = R.string.uv_high;
        } else if (uvIndex < 11) {
            level = R.string.uv_very_high;
        } else {
            level = R.string.uv_extreme;
        }
        // The cast truncates, so 7.9 shows as 7 but is still banded as high. 5.9 gives "5" with
        // moderate.
        return context.getString(R.string.uv_index_format, (int) uvIndex, context.getString(level));
    }

    /**
     * True when the forecast names no precipitation type.
     */
    public static boolean isPrecipTypeEmpty(Context context, String precipType) {
        // A type made only of spaces also counts as empty.
        return precipType == null || precipType.trim().isEmpty();
    }

    /**
     * True for rain and for no type at all; false for snow, sleet and the rest.
     */
    public static boolean isRain(Context context, String precipType) {
        // The empty check comes first, so a null type never reaches equalsIgnoreCase.
        return isPrecipTypeEmpty(context, precipType) || precipType.equalsIgnoreCase("rain");
    }

    public static String getPrecipTypeText(Context context, String precipType) {
        if (precipType == null) {
            return "";
        }
        // Matching ignores case. An unknown type is returned exactly as given, with its original
        // case.
        switch (precipType.toLowerCase(Locale.US)) {
            case "rain":
                return context.getString(R.string.precip_rain);
            case "snow":
                return context.getString(R.string.precip_snow);
            case "sleet":
                return context.getString(R.string.precip_sleet);
            default:
                return precipType;
        }
    }

    /**
     * The picture of a forecast icon name; an empty, null or unknown name gets ic_cloudy_max.
     */
    public static int getWeatherIcon(String icon) {
        if (icon == null) {
            return R.drawable.ic_cloudy_max;
        }
        // Unlike the summaries, icon names match case-sensitively. An empty string or "Rain" falls
        // to the default picture.
        switch (icon) {
            case "clear-day":
                return R.drawable.ic_clear_day;
            case "clear-night":
                return R.drawable.ic_clear_night;
            case "rain":
                return R.drawable.ic_rain;
            case "snow":
                return R.drawable.ic_snow;
            case "sleet":
                return R.drawable.ic_sleet;
            case "wind":
                return R.drawable.ic_wind;
            case "fog":
                return R.drawable.ic_fog;
            case "cloudy":
                return R.drawable.ic_cloudy;
            case "partly-cloudy-day":
                return R.drawable.ic_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.ic_partly_cloudy_night;
            default:
                return R.drawable.ic_cloudy_max;
        }
    }

    /**
     * As getWeatherIcon(icon), except that a summary containing "Humid" gets the humidity picture.
     */
    public static int getWeatherIcon(String summary, String icon) {
        // The "Humid" test is case-sensitive and is checked before the icon name, so it wins over
        // any icon.
        if (summary != null && summary.contains("Humid")) {
            return R.drawable.humidity;
        }
        return getWeatherIcon(icon);
    }

    /**
     * The name of the phase, a fraction of the lunar month (0 new, 0.25 first quarter, 0.5 full).
     */
    public static String getMoonPhase(double moonPhase, Context context) {
        return context.getString(MOON_PHASE_NAMES[moonPhaseIndex(moonPhase)]);
    }

    public static int getMoonPhaseIcon(double moonPhase) {
        return MOON_PHASE_ICONS[moonPhaseIndex(moonPhase)];
    }

    private static int moonPhaseIndex(double moonPhase) {
        // moonPhase is expected in 0..1. Scaling by 8 and rounding picks the nearest of eight
        // phases, and % 8 wraps 1.0 back to new. Example: 0.25 gives 2 (first quarter), 0.5 gives
        // 4 (full), 0.97 gives 7.76, which rounds to 8 and wraps to 0 (new).
        return (int) Math.round(moonPhase * 8) % 8;
    }

    /**
     * The app's date pattern (month and day).
     */
    public static String getDatePattern(Context context) {
        return context.getString(R.string.date_pattern);
    }

    /**
     * The time in the device's zone.
     */
    public static String formatTime(long ms, String pattern) {
        // The device zone is read on every call, so a zone change applies to the next call.
        return formatTime(ms, TimeZone.getDefault().getID(), pattern);
    }

    /**
     * For an id it does not recognise, TimeZone.getTimeZone falls back to GMT, so the output is
     * GMT time rather than an error.
     */
    public static String formatTime(long ms, String timeZoneId, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format.format(new Date(ms));
    }

    /**
     * "Today" for the current day in the zone, else the weekday's name; the time is in seconds.
     */
    public static String formatDay(long timeSeconds, String timeZoneId, Context context) {
        // Both days are formatted as yyyyMMdd in the same zone, so "today" means the calendar day
        // at the location, not on the device.
        String day = formatTime(timeSeconds * 1000L, timeZoneId, "yyyyMMdd");
        if (day.equals(formatTime(System.currentTimeMillis(), timeZoneId, "yyyyMMdd"))) {
            return context.getString(R.string.today);
        }
        // EEEE gives the full weekday name in the device's default locale.
        return formatTime(timeSeconds * 1000L, timeZoneId, "EEEE");
    }

    /**
     * Rounded, in the chosen unit, e.g. "72°F" or "22°C".
     */
    public static String formatTemperature(Context context, double fahrenheit) {
        // Example: 71.6°F gives "72°F", or (71.6 - 32) * 5 / 9 = 22 and so "22°C".
        if (isFahrenheit(context)) {
            return Math.round(fahrenheit) + "°F";
        }
        return Math.round(fahrenheitToCelsius(fahrenheit)) + "°C";
    }

    /**
     * Read from the same text setting as BaseFragment.isTemperatureFahrenheit.
     */
    public static boolean isFahrenheit(Context context) {
        // Boolean.parseBoolean is true only for "true" in any case. A missing or other value gives
        // false, so Celsius is the default.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", context));
    }

    /**
     * Read from the same text setting as BaseFragment.isTimeFormat12h.
     */
    public static boolean is12HourFormat(Context context) {
        // Same parsing as isFahrenheit, so a missing setting means the 24-hour format.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

    /**
     * Asks every widget of every provider to redraw.
     */
    public static void refreshWidgets(Context context) {
        // Providers that have no widget placed are skipped, so no update is sent for them.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (Class provider : WIDGET_PROVIDERS) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
            if (ids != null && ids.length > 0) {
                sendUpdate(context, new ComponentName(context, provider), ids);
            }
        }
    }

    /**
     * Asks one widget's provider to redraw it.
     */
    public static void refreshWidget(Context context, int widgetId) {
        // The manager returns null info for an id it does not know, and then nothing is sent.
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId);
        if (info != null) {
            sendUpdate(context, info.provider, new int[]{widgetId});
        }
    }

    /**
     * Hands the update straight to a new instance of the provider, so that only this provider
     * draws these widgets.
     */
    public static void sendUpdate(Context context, ComponentName provider, int[] ids) {
        // The intent carries the update action and widget ids in the form a provider's onReceive
        // reads for an update. It is delivered by a direct call on the caller's thread, not as a
        // system broadcast.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setComponent(provider);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        // The provider class needs a public no-argument constructor. A reflection failure is
        // logged and the update is dropped.
        try {
            ((BroadcastReceiver) Class.forName(provider.getClassName()).newInstance()).onReceive(context, intent);
        } catch (ReflectiveOperationException e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Called once a widget is drawn: its lists reload their rows.
     */
    public static void markWidgetUpdated(Context context, int widgetId) {
        // Delegates to notifyWidgetListsChanged, so both the hourly and the daily list reload.
        notifyWidgetListsChanged(context, widgetId);
    }

    /**
     * The hourly list is notified before the daily one. Each call targets one list view id inside
     * the widget.
     */
    public static void notifyWidgetListsChanged(Context context, int widgetId) {
        notifyHourlyListChanged(context, widgetId);
        notifyDailyListChanged(context, widgetId);
    }

    public static void notifyHourlyListChanged(Context context, int widgetId) {
        AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(widgetId, R.id.widget_hourly_list);
    }

    public static void notifyDailyListChanged(Context context, int widgetId) {
        AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(widgetId, R.id.widget_daily_list);
    }

    /**
     * Opens the app's store page.
     */
    public static void rateApp(Context context) {
        String packageName = context.getPackageName();
        // The store app's market scheme is tried first. NEW_TASK lets the call start an activity
        // from a context that is not an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the market scheme, the same intent is retried with the store's
            // web address.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }

    /**
     * Whether the app may draw over other apps, which the lock screen needs.
     */
    public static boolean hasLockScreenPermission(Context context) {
        // Below Android M the permission is granted at install, so this is true without asking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || android.provider.Settings.canDrawOverlays(context);
    }

    /**
     * Opens the system screen granting drawing over other apps; the activity gets the result
     * with REQUEST_LOCK_SCREEN_PERMISSION.
     */
    public static void requestLockScreenPermission(Activity activity) {
        // The package URI opens the settings page for this app alone. This intent action exists
        // only from Android M on; below that, hasLockScreenPermission is already true.
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, REQUEST_LOCK_SCREEN_PERMISSION);
    }
}

/*
 * Schedules, posts and cancels two notifications about the current address, both drawn from the
 * forecast ApplicationModules already holds for it. enableDailyNotification sets a repeating
 * wake-up alarm at the next DAILY_HOUR, whose broadcast DailyNotificationReceiver handles by
 * refreshing the weather and then calling showDailyNotification. Both show methods go through
 * buildNotification, which also creates the channel on Android O and later. Each notification has
 * its own fixed id, so a new post replaces only its own earlier copy.
 */
package com.torraria.weather.utils;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.ggmedia.weather.forecast.R;
import com.torraria.weather.activities.SettingActivity;
import com.torraria.weather.database.ApplicationModules;
import com.torraria.weather.models.Location.Address;
import com.torraria.weather.models.weather.DataDay;
import com.torraria.weather.models.weather.DataHour;
import com.torraria.weather.models.weather.WeatherEntity;

import java.util.Calendar;

/**
 * The daily weather notification (a daily alarm to DailyNotificationReceiver) and the ongoing
 * notification with the current temperature. Both are about the current address.
 */
public class NotificationHelper {

    private static final String CHANNEL_ID = "weather";
    /**
     * notify with an id replaces the notification shown under it; cancel removes the ongoing one
     * by its id.
     */
    private static final int DAILY_NOTIFICATION_ID = 1;
    private static final int ONGOING_NOTIFICATION_ID = 2;
    /**
     * The daily notification comes at this hour of the day.
     */
    private static final int DAILY_HOUR = 7;

    public static void enableDailyNotification(Context context) {
        Calendar calendar = Calendar.getInstance();
        // For example, called at 09:30 the calendar first reads today at 7:00, which has passed,
        // so a day is added and the first alarm is tomorrow at 7:00. Called at 06:00, it stays
        // today.
        calendar.set(Calendar.HOUR_OF_DAY, DAILY_HOUR);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires every INTERVAL_DAY after the first time. An alarm set with an equal PendingIntent
        // replaces the earlier one, so calling this again does not add a second alarm.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, getDailyIntent(context));
    }

    public static void disableDailyNotification(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // cancel matches an equal PendingIntent, so getDailyIntent must build the same intent and
        // request code as enableDailyNotification did.
        alarmManager.cancel(getDailyIntent(context));
    }

    /**
     * Posts today's weather of the current address; nothing when no forecast of it is stored.
     */
    public static void showDailyNotification(Context context) {
        Address address = ApplicationModules.getCurrentAddress(context);
        // getWeather also returns null for a null address, so this one check covers both cases.
        WeatherEntity weather = getWeather(context, address);
        if (weather == null) {
            return;
        }
        // The first day that has not ended yet is today.
        DataDay today = null;
        for (DataDay day : weather.getDaily().getData()) {
            // getTime is in seconds: adding a day and scaling to milliseconds gives the day's end.
            // For example, a day starting at 1,000,000 s ends at 1,086,400,000 ms.
            if ((day.getTime() + 24 * 3600) * 1000L > System.currentTimeMillis()) {
                today = day;
                break;
            }
        }
        // When every stored day has ended, nothing is posted.
        if (today == null) {
            return;
        }
        String text = context.getString(R.string.msg_daily_weather, WeatherUtils.translateSummary(today.getSummary(), context),
                WeatherUtils.formatTemperature(context, today.getTemperatureMax()), WeatherUtils.formatTemperature(context, today.getTemperatureMin()));
        // Auto-cancel removes the notification once it is tapped.
        NotificationManagerCompat.from(context).notify(DAILY_NOTIFICATION_ID,
                buildNotification(context, address, today.getIcon(), text).setAutoCancel(true).build());
    }

    /**
     * Shows (or updates) the ongoing notification; nothing when no forecast of the current address
     * is stored.
     */
    public static void showOngoingNotification(Context context) {
        Address address = ApplicationModules.getCurrentAddress(context);
        WeatherEntity weather = getWeather(context, address);
        if (weather == null) {
            return;
        }
        DataHour now = weather.getCurrently();
        // The text is the formatted current temperature, a space, then the translated summary.
        String text = WeatherUtils.formatTemperature(context, now.getTemperature()) + " " + WeatherUtils.translateSummary(now.getSummary(), context);
        // Ongoing keeps it from being swiped away; cancelOngoingNotification removes it by the
        // same id.
        NotificationManagerCompat.from(context).notify(ONGOING_NOTIFICATION_ID,
                buildNotification(context, address, now.getIcon(), text).setOngoing(true).build());
    }

    public static void cancelOngoingNotification(Context context) {
        NotificationManagerCompat.from(context).cancel(ONGOING_NOTIFICATION_ID);
    }

    /**
     * The forecast stored for the address, or null when there is no address or forecast.
     */
    public static WeatherEntity getWeather(Context context, Address address) {
        if (address == null) {
            return null;
        }
        // The forecast is looked up by the address's id, the same id WidgetService matches on.
        return ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address));
    }

    private static PendingIntent getDailyIntent(Context context) {
        Intent intent = new Intent(context, DailyNotificationReceiver.class);
        // The same receiver intent and request code 0 give an equal PendingIntent on every call,
        // which enable and disable rely on. A mutability flag is required from Android 12.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A notification about the address; a tap opens the app as the launcher does.
     */
    private static NotificationCompat.Builder buildNotification(Context context, Address address, String icon, String text) {
        // On Android O and later a notification needs a registered channel to be shown, so the
        // channel is created before every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves its importance as it is, so repeating
            // this each time changes nothing but its name.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.notification_channel_weather), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // A tap opens SettingActivity in a new task.
        Intent intent = new Intent(context, SettingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both notifications use request code 0 here, so they share one content PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // WeatherUtils.getWeatherIcon maps the forecast icon name to the small icon, and the title
        // is the address's formatted name.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(WeatherUtils.getWeatherIcon(icon))
                .setContentTitle(address.getFormatted_address())
                .setContentText(text)
                .setContentIntent(contentIntent);
    }
}

/*
 * Builds and pushes the RemoteViews for a three-row transparent weather widget that adds a daily
 * forecast list to the current conditions. updateWidget loads the widget's address and stored
 * weather through the shared navigator loader, fills in text, icons and the clock, and then
 * attaches the list adapter and marks the widget updated, but only when weather exists. Without
 * weather it shows dashes and may ask for a first load, and without an address it uses the
 * not-found views. refreshData swaps only the refresh icons through a partial update. List item
 * taps reach the provider through a pending-intent template carrying the daily-next action.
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

public class WidgetTransparentProvider_5x3 extends BaseWidgetProvider {
	@Override
	public Class getWidgetClass() {
		return WidgetTransparentProvider_5x3.class;
	}
	
	@Override
	public int getRowCount() {
		return 3;
	}

	@Override
	protected Class getDailyServiceClass() {
		return WidgetTransparentDailyService.class;
	}
	
	/**
	 * The first matching screen check wins (full, then medium, then large), and otherwise the
	 * plain 5x3 layout is used. Both update paths build from this id.
	 */
	public int getLayoutId(Context context) {
		int layoutId = R.layout.view_widget_transparent_5x3;
		if (isFullLayout(context)) {
			layoutId = R.layout.view_widget_transparent_5x3_note8;
		} else if (isMediumLayout(context)) {
			layoutId = R.layout.view_widget_transparent_5x3_s8;
		} else if (isLargeLayout(context)) {
			layoutId = R.layout.view_widget_transparent_5x3_hl;
		}
		return layoutId;
	}
	
	@Override
	public void refreshData(Context context, int appWidgetId) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
		// The static and animating refresh icons always get opposite visibility.
		if (WidgetHelper.isRefreshing(appWidgetId)) {
			remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
			remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
		} else {
			remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
		}
		// A partial update changes only these two views. The forecast list and other content stay
		// as they are.
		AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, remoteViews);
	}
	
	@Override
	public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		// The loader is made lazily and kept in the base-class field for later calls.
		if (navigator == null) {
        	navigator = new WeatherDataLoader();
        }
		// The widget's address index is looked up by widget id.
		int lastAddressIndex = WidgetHelper.getAddressIndex(context, appWidgetId);
        Address address = navigator.loadAddress(context, lastAddressIndex, appWidgetId);
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
        	// The not-found views take over, and this widget gets no list adapter or list template
        	// because the branch below is skipped.
        	remoteViews = createNotFoundViews(context, appWidgetId);
        } else {
        	String addressId = ApplicationModules.getAddressId(address);
        	WeatherEntity weatherEntity = navigator.loadWeather(context, address);
        	
        	remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        	remoteViews.setTextViewText(R.id.tv_widget_day, getFormattedDate(context, TimeZone.getDefault().getID()));
        	boolean isRefreshingWidgetFirstTime = false;
        	if (weatherEntity != null) {
        		// This offset, in milliseconds, is what TimeFormatter receives, and it defaults to
        		// 0.
        		int offsetTimeZone = 0;
        		try {
        			try {
        				// The value is parsed as hours, so "-3.5" gives -3.5 * 3,600,000 =
        				// -12,600,000 ms. A parse failure is logged and leaves 0.
        				offsetTimeZone = (int)(Float.parseFloat(weatherEntity.getOffset())*60*60*1000);
        			} catch (RuntimeException e) {
        				DebugLog.loge(e);
        			}
        			
        			// Each branch overwrites the parsed offset. That offset is kept only when a
        			// branch throws, through the outer catch.
        			if (address.isCurrentAddress) {
						// The current address uses the device's own offset, including daylight saving
						int offsetCurrentTimeZone = TimeZone.getDefault().getRawOffset();
						if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
							offsetCurrentTimeZone += TimeZone.getDefault().getDSTSavings();
						}
						offsetTimeZone = offsetCurrentTimeZone;
					} else {
						// An unrecognised zone ID gives GMT, so an offset of 0. For Europe/Paris
						// in summer, 3,600,000 raw plus 3,600,000 DST gives 7,200,000 ms.
						TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
						offsetTimeZone = timeZone.getRawOffset();
						if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
							offsetTimeZone += timeZone.getDSTSavings();
						}
					}
				} catch (Exception e) {
					DebugLog.loge(e);
				}
        		// The date is shown in the location's time zone.
        		remoteViews.setTextViewText(R.id.tv_widget_day, getFormattedDate(context, weatherEntity.getTimezone()));
        		
        		remoteViews.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
        		// The fraction is multiplied by 100 and rounded, so 0.5 shows "50%".
        		remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
        		remoteViews.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexText(context, weatherEntity.getCurrently().getUvIndex()));
        		remoteViews.setImageViewResource(R.id.iv_summary, getWeatherIconId(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
        		// Read from the first daily entry. A missing or non-numeric phase leaves the
        		// layout's icon and the rest of the widget is still drawn.
        		try {
        			int phaseImageID = WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase()));
        			remoteViews.setImageViewResource(R.id.iv_moon_phases, phaseImageID);
        		} catch (Exception e) {
        			DebugLog.loge(e);
        		}
        		// Stored temperatures are taken as Fahrenheit. The Celsius path rounds, converts
        		// through WeatherUtils, and rounds again. Daily max and min use entry 0, so an
        		// empty daily list throws here without a catch.
        		if (temperatureUnit.equals("C")) {
        			remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
        			remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
        		} else {
        			remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
        			remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
        		}
                // With "12h" the marker view gets the AM/PM text. Otherwise the clock is 24-hour
                // and the marker is emptied.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_time, TimeFormatter.format(offsetTimeZone, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, TimeFormatter.format(offsetTimeZone, "a"));
                } else {
               	    remoteViews.setTextViewText(R.id.tv_time, TimeFormatter.format(offsetTimeZone, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
                
                // The result has the form "(type) NN%", or " NN%" when there is no precipitation
                // type.
                StringBuilder stringBuilder = new StringBuilder();
                if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
		            stringBuilder.append("(").append(WeatherUtils.getPrecipTypeText(context, weatherEntity.getCurrently().getPrecipType())).append(")");
            	}
            	try {
            		// A null probability is treated as "0", and an unparsable one is caught and
            		// shows 0. Truncation means "0.257" shows 25.
            		String precipProbability = weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability();
            	    stringBuilder.append(" ").append((int) (Float.parseFloat(precipProbability) * 100));
            	} catch (NumberFormatException exception) {
            	    stringBuilder.append(" ").append(0);
            	}
                remoteViews.setTextViewText(R.id.tv_rain_probability, stringBuilder.append("%").toString());
        		remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));
            	// Data older than 30 minutes is refreshed when a network is available
            	if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L
            			&& UtilsLib.isNetworkConnect(context)) {
            		// Only a request is sent. The stale values remain visible in this pass.
            		requestWidgetRefresh(context, address);
            	}
            	// The forecast list gets its adapter only when weather exists, after all fields
            	// above are set.
            	bindRemoteAdapters(context, remoteViews, appWidgetId);
                // The widget is marked updated only on this path, not when weather or the address
                // is missing.
                WeatherUtils.markWidgetUpdated(context, appWidgetId);
        	} else {
        		// A first load is asked for only when online and when the address id is not
        		// already in WidgetHelper.loadingAddressIds, which prevents duplicate requests.
        		if (!WidgetHelper.loadingAddressIds.contains(addressId) && UtilsLib.isNetworkConnect(context)) {
        			isRefreshingWidgetFirstTime = true;
        			requestWidgetRefresh(context, address);
        		}
        		
        		// Without stored weather, date and clock come from the device clock.
        		remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        		remoteViews.setTextViewText(R.id.tv_summary, "--");
        		remoteViews.setTextViewText(R.id.tv_temp, "--");
        		remoteViews.setTextViewText(R.id.tv_temp_max, "--");
        		remoteViews.setTextViewText(R.id.tv_temp_min, "--");
        		remoteViews.setTextViewText(R.id.tv_wind, "--");
        		remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
        		remoteViews.setTextViewText(R.id.tv_humidity, "--");
        		remoteViews.setTextViewText(R.id.tv_uv_index, "--");
        		remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        		if (timeFormat.equals("12h")) {
        			remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
        			remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        		} else {
        			remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
             	    remoteViews.setTextViewText(R.id.tv_time_type, "");
        		}
            }
            
            PendingIntent pendingIntentRefresh = createActionIntent(context, appWidgetId, "com.forecast.daiweatherWIDGET_REFRESH");
            // List rows have no click intents of their own. The template set here is combined with
            // each row's fill-in intent and sends the daily-next action for this widget.
            PendingIntent pendingIntentNext = createActionIntent(context, appWidgetId, "com.torraria.forecast.WIDGET_DAILY_NEXT");
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentRefresh);
            remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, pendingIntentNext);
            // The animating icon gets its own pending intent, with request code 11 and action
            // "fake", separate from the refresh action.
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));
            // This matches refreshData, so a full redraw keeps the right icon while a refresh is
            // in progress.
            if (WidgetHelper.isRefreshing(appWidgetId)) {
        		remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
    			remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        	} else {
        		remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
    			remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        	}
            // When this call itself started the first load, the animating icon is shown whatever
            // isRefreshing returns.
            if (isRefreshingWidgetFirstTime) {
            	remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
    			remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            Intent intent = new Intent(context, SettingActivity.class);
            // Setting the widget id as the action keeps each widget's PendingIntent separate under
            // Intent.filterEquals. Request code 0 with FLAG_UPDATE_CURRENT would otherwise let one
            // widget's address extra replace another's.
            intent.setAction(String.valueOf(appWidgetId));
            intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            // NEW_TASK plus CLEAR_TASK starts the settings screen in an emptied task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingLaunchInternal = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingLaunchInternal);
        }
        // The single full update at the end sends either the normal views or the not-found views.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	}
	
	public RemoteViews createNotFoundViews(Context context, int appWidgetId) {
		// Uses the transparent 4x2 layout whatever the screen size checks return, so the not-found
		// widget has no forecast list and no refresh icons are set up.
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        remoteViews.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        remoteViews.setTextViewText(R.id.tv_summary, "--");
        remoteViews.setTextViewText(R.id.tv_temp, "--");
        remoteViews.setTextViewText(R.id.tv_temp_max, "--");
        remoteViews.setTextViewText(R.id.tv_temp_min, "--");
        remoteViews.setTextViewText(R.id.tv_wind, "--");
        remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
        remoteViews.setTextViewText(R.id.tv_humidity, "--");
        remoteViews.setTextViewText(R.id.tv_uv_index, "--");
        remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        // The clock follows timeFormat, using the device time because no location zone is known.
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type, "");
        }
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        // Only the widget id goes in as an extra here, and without CLEAR_TASK an existing task is
        // brought forward rather than cleared.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingLaunchInternal = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingLaunchInternal);
        return remoteViews;
	}
}

/*
 * Holds app-wide constants and one static Notifier per kind of change. A screen registers with
 * addListener, and code that changes a setting or data calls update(). update() then runs that
 * notifier's fixed calls on each listener in registration order. Because the notifiers are static,
 * a listener stays registered until removeListener is called.
 */
package com.torraria.weather.weather;

import com.google.android.gms.ads.AdView;
import com.torraria.weather.weather.listener.background.BackgroundListener;
import com.torraria.weather.weather.listener.daily.DailyForecastListener;
import com.torraria.weather.weather.listener.location.LocationForecastListener;
import com.torraria.weather.weather.listener.temperature.TemperatureListener;
import com.torraria.weather.weather.listener.timeformat.TimeFormatListener;
import com.torraria.weather.weather.listener.widget.WidgetListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The forecast types shown by the lists, the app-wide notifiers, and the shared banner ad view.
 */
public class ForecastType {
    /**
     * Forecast type keys that tell the lists whether they show hourly or daily data.
     */
    public static final String HOURLY = "HOURLY";
    public static final String DAILY = "DAILY";

    /** Put before the version number in the subject of support mails. */
    public static final String subjectPrefix = "- version ";
    public static final String supportEmail = "support@example.com";

    /**
     * One static view shared across screens; null until assigned.
     */
    public static AdView bannerAdView;

    public static final Notifier<TemperatureListener> temperatureType = new Notifier<>(TemperatureListener::onTemperatureUnitChanged);
    /**
     * Each listener is told of the list change before the forecast change.
     */
    public static final Notifier<LocationForecastListener> locationForecast = new Notifier<>(listener -> {
        listener.onLocationListChanged();
        listener.onLocationForecastChanged();
    });
    public static final Notifier<TimeFormatListener> timeFormatType = new Notifier<>(TimeFormatListener::onTimeFormatChanged);
    public static final Notifier<DailyForecastListener> dailyForecast = new Notifier<>(DailyForecastListener::onDailyForecastChanged);
    public static final Notifier<BackgroundListener> backgroundType = new Notifier<>(BackgroundListener::onBackgroundChanged);
    /**
     * Each listener gets onWidgetChanged before onWeatherDataChanged.
     */
    public static final Notifier<WidgetListener> widgetType = new Notifier<>(listener -> {
        listener.onWidgetChanged();
        listener.onWeatherDataChanged();
    });

    /**
     * Keeps its listeners; update() makes this notifier's calls on each of them.
     */
    public static class Notifier<T> {
        /**
         * Registration order decides the order update() notifies in.
         */
        private final List<T> listeners = new ArrayList<>();
        private final Call<T> call;

        /**
         * Package-private, so only this package creates notifiers, all of them as the fields
         * above.
         */
        Notifier(Call<T> call) {
            this.call = call;
        }

        /**
         * Duplicates are detected with equals, so adding the same listener twice keeps one entry.
         */
        public void addListener(T listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void removeListener(T listener) {
            listeners.remove(listener);
        }

        public void update() {
            // A copy, so a listener may remove itself while being told.
            for (T listener : new ArrayList<>(listeners)) {
                call.on(listener);
            }
        }
    }

    /**
     * The action a notifier applies to one listener. The lambdas and method references above
     * implement it.
     */
    interface Call<T> {
        void on(T listener);
    }
}

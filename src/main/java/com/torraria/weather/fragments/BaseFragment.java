package com.torraria.weather.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.a.a.p;
import com.a.a.u;
import com.torraria.weather.MainActivity;
import com.torraria.weather.activities.BaseActivity;
import com.torraria.weather.api.RequestListener;
import com.torraria.weather.api.RequestType;
import com.torraria.weather.database.PreferenceHelper;
import com.torraria.weather.weather.ForecastType;
import com.torraria.weather.weather.listener.background.BackgroundListener;
import com.torraria.weather.weather.listener.daily.DailyForecastListener;
import com.torraria.weather.weather.listener.location.LocationForecastListener;
import com.torraria.weather.weather.listener.temperature.TemperatureListener;
import com.torraria.weather.weather.listener.timeformat.TimeFormatListener;
import com.torraria.weather.weather.listener.widget.WidgetListener;
import com.torraria.weather.weather.presenter.WeatherPresenter;

/**
 * Base for fragments that follow ForecastType changes; every callback here is an empty no-op to
 * override.
 */
public class BaseFragment extends Fragment implements p.a_2, RequestListener, TemperatureListener, LocationForecastListener, TimeFormatListener, DailyForecastListener, BackgroundListener, WidgetListener {

    private WeatherPresenter presenter;
    public MainActivity activity;

    /**
     * Captures MainActivity.getInstance() at construction, not when the fragment is attached.
     */
    public BaseFragment() {
        activity = MainActivity.getInstance();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Registers with the ForecastType notifiers. x() removes them, so subclasses must call super
     * in both methods.
     */
    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        presenter = new WeatherPresenter(this);

        ForecastType.temperatureType.addListener(this);
        ForecastType.locationForecast.addListener(this);
        ForecastType.timeFormatType.addListener(this);
        ForecastType.dailyForecast.addListener(this);
        ForecastType.backgroundType.addListener(this);
        ForecastType.widgetType.addListener(this);
    }

    @Override
    public void x() {
        ForecastType.temperatureType.removeListener(this);
        ForecastType.locationForecast.removeListener(this);
        ForecastType.timeFormatType.removeListener(this);
        ForecastType.dailyForecast.removeListener(this);
        ForecastType.widgetType.removeListener(this);
        super.x();
    }

    @Override
    public void onRequestSuccess(RequestType request, String city, String address) {

    }

    @Override
    public void a(u error) {

    }

    @Override
    public void onRequestError(RequestType request, int responseCode, String description) {

    }

    @Override
    public void onTemperatureUnitChanged() {

    }

    @Override
    public void onLocationListChanged() {

    }

    @Override
    public void onLocationForecastChanged() {

    }

    @Override
    public void onDailyForecastChanged() {

    }

    @Override
    public void onBackgroundChanged() {

    }

    @Override
    public void onWidgetChanged() {

    }

    @Override
    public void onWeatherDataChanged() {

    }

    /**
     * Stored as text. A missing key or anything other than "true" (case ignored) reads as false,
     * meaning 24-hour format.
     */
    public boolean isTimeFormat12h() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", k()));
    }

    public boolean isBgImageHidden() {
        return PreferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", k());
    }

    /**
     * Same text rule: a missing key means not Fahrenheit.
     */
    public boolean isTemperatureFahrenheit() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", k()));
    }

    @Override
    public void onTimeFormatChanged() {

    }

    /**
     * Overridden to return BaseActivity.getCurrentContext(); every k() call in these fragments
     * goes through it.
     */
    @Override
    public Context k() {
        return BaseActivity.getCurrentContext();
    }

    public void showToast(String content) {
        // The "" + prefix turns a null content into the text "null" instead of throwing.
        Toast.makeText(MainActivity.getInstance(), "" + content, Toast.LENGTH_LONG).show();
    }
}

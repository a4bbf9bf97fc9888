/*
 * Gives the app's fragments a common base. It implements the request, Volley error and
 * forecast-change listener interfaces with empty bodies, so a subclass overrides only the
 * callbacks it reacts to. Between onCreate and onDestroy it stays registered with six shared
 * ForecastType notifiers. Its preference readers and toast helper do not use the host the fragment
 * is attached to: the readers go through the overridden getContext(), and the toast uses
 * MainActivity.getInstance().
 */
package com.torraria.weather.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torraria.weather.MainActivity;
import com.torraria.weather.base.BaseActivity;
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

public class BaseFragment extends Fragment implements Response.ErrorListener, RequestListener, TemperatureListener, LocationForecastListener, TimeFormatListener, DailyForecastListener, BackgroundListener, WidgetListener {

    /**
     * Built in onCreate with this fragment passed in, so it is null until onCreate has run.
     */
    private WeatherPresenter presenter;
    public MainActivity activity;

    public BaseFragment() {
        // Filled once, when the fragment object is constructed, from whatever
        // MainActivity.getInstance() returns at that moment; onAttach does not update it.
        activity = MainActivity.getInstance();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Registers with the ForecastType notifiers. onDestroy() removes them, so subclasses must call super
     * in both methods.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new WeatherPresenter(this);

        ForecastType.temperatureType.addListener(this);
        ForecastType.locationForecast.addListener(this);
        ForecastType.timeFormatType.addListener(this);
        ForecastType.dailyForecast.addListener(this);
        ForecastType.backgroundType.addListener(this);
        ForecastType.widgetType.addListener(this);
    }

    @Override
    public void onDestroy() {
        // Each notifier removed here matches one addListener call in onCreate, so a notifier added
        // there must also be removed here.
        ForecastType.temperatureType.removeListener(this);
        ForecastType.locationForecast.removeListener(this);
        ForecastType.timeFormatType.removeListener(this);
        ForecastType.dailyForecast.removeListener(this);
        ForecastType.backgroundType.removeListener(this);
        ForecastType.widgetType.removeListener(this);
        super.onDestroy();
    }

    /**
     * These callbacks are no-ops by design: a subclass overrides only what it needs and may still
     * call super safely.
     */
    @Override
    public void onRequestSuccess(RequestType request, String city, String address) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {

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

    public boolean isTimeFormat12h() {
        // The flag is stored as the text "true" or "false"; Boolean.parseBoolean gives true only
        // for "true" (any case), so a missing value (null) reads as 24-hour time.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }

    public boolean isBgImageHidden() {
        // Unlike the two neighbouring readers, this key is stored as a real boolean, not as text.
        return PreferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", getContext());
    }

    public boolean isTemperatureFahrenheit() {
        // A stored "true" means Fahrenheit; anything else, including a missing value, reads as
        // false.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", getContext()));
    }

    @Override
    public void onTimeFormatChanged() {

    }

    /**
     * Overridden to return BaseActivity.getCurrentContext(); every getContext() call in these fragments
     * goes through it.
     */
    @Override
    public Context getContext() {
        return BaseActivity.getCurrentContext();
    }

    public void showToast(String content) {
        // Prefixing "" turns a null argument into the text "null" instead of passing null to
        // makeText.
        Toast.makeText(MainActivity.getInstance(), "" + content, Toast.LENGTH_LONG).show();
    }
}

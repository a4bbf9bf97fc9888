/*
 * Shows a one-screen summary of today's weather for the first address. onCreateView finds the
 * address and draws the stored forecast through showWeather. When that forecast is stale or for
 * other coordinates, it requests a new one with this dialog as listener, so onRequestSuccess
 * redraws. ButterKnife fills the view fields in onCreateView and releases them in onDestroyView,
 * so every view update must fall between those two calls. The button handlers either count a "got
 * it" and dismiss, open MainActivity on the shown address, or open the drawer.
 */
package com.torraria.weather.news;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.torraria.weather.BuildConfig;
import com.torraria.weather.MainActivity;
import com.torraria.weather.api.RequestListener;
import com.torraria.weather.api.RequestType;
import com.torraria.weather.api.WeatherApi;
import com.torraria.weather.database.ApplicationModules;
import com.torraria.weather.fragments.HomeFragment;
import com.torraria.weather.fragments.NavigationDrawerFragment;
import com.torraria.weather.models.Location.Address;
import com.torraria.weather.models.weather.DataDay;
import com.torraria.weather.models.weather.DataHour;
import com.torraria.weather.models.weather.WeatherEntity;
import com.torraria.weather.utils.AdHelper;
import com.torraria.weather.utils.BackgroundResolver;
import com.torraria.weather.utils.DateTimeUtils;
import com.torraria.weather.utils.TimeFormatter;
import com.torraria.weather.utils.WeatherUtils;
import com.torraria.weather.weather.customview.TextViewIos;
import com.ggmedia.weather.forecast.R;
import com.utility.DebugLog;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * The daily weather news: today's weather of the first address (the current one when known),
 * fetched again when HomeFragment.needsFetch says so. Views and clicks are bound by
 * WeatherNewsDialog_ViewBinding.
 */
public class WeatherNewsDialog extends DialogFragment implements RequestListener {

    /**
     * Package-private so the generated binding class can assign them; they are null before
     * ButterKnife.bind and after unbind.
     */
    ImageView ivBackgroundWeatherNews;
    TextView tvAddressName;
    TextView tvDate;
    TextView tvHour;
    TextView tvHourType;
    TextViewIos tvTemperature;
    TextView tvTypeTemperature;
    ImageView ivSummary;
    TextView tvSummary;
    TextView tvWind;
    TextView tvRainProbability;
    TextView tvMaxTemperature;
    TextView tvMinTemperature;
    TextView tvLinkToAppSettings;
    LinearLayout llAdsWeatherNews;
    LinearLayout llTurnOffFeature;
    LinearLayout llContentNews;
    CardView containerWeatherNews;

    /**
     * Returned by ButterKnife.bind and released in onDestroyView.
     */
    private Unbinder unbinder;
    /**
     * onMoreDetails reads this again to open the same address; it is null when no address exists.
     */
    private Address address;

    public static WeatherNewsDialog newInstance() {
        return new WeatherNewsDialog();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_weather_news, container, false);
        unbinder = ButterKnife.bind(this, view);
        // The turn-off hint shows only when WeatherNewsHelper allows it.
        llTurnOffFeature.setVisibility(WeatherNewsHelper.canShowTurnOffDescription(getContext()) ? View.VISIBLE : View.GONE);
        // A null key always gives the first address, or null when the list is empty.
        address = HomeFragment.findAddress(getContext(), null);
        // Without an address the dialog keeps its layout defaults and makes no request.
        if (address != null) {
            WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(getContext(), ApplicationModules.getAddressId(address));
            showWeather(weather);
            if (HomeFragment.needsFetch(address, weather)) {
                // A failed request is only logged; any stored forecast stays on screen.
                WeatherApi.requestWeather(getContext(), address, this, error -> DebugLog.loge(error));
            }
        }
        // The ad is added only in builds where SHOW_AD is set; the listener overrides nothing.
        if (BuildConfig.SHOW_AD) {
            AdHelper.addAdView(llAdsWeatherNews, AdHelper.createAdView(getContext(), new AdListener() {
            }));
        }
        return view;
    }

    /**
     * Fills the views with the address and its weather of today, when stored.
     */
    private void showWeather(WeatherEntity weather) {
        // The address name is set even with no stored forecast, so the dialog always names its
        // place.
        tvAddressName.setText(address.getFormatted_address());
        if (weather == null) return;
        int offsetMs = 0;
        try {
            // Hours as text become milliseconds, so "-5" gives -18,000,000; a missing or
            // unparsable offset is logged and leaves 0.
            offsetMs = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        DataHour now = weather.getCurrently();
        // Index 0 is taken as today's row.
        DataDay today = weather.getDaily().getData().get(0);
        boolean isFahrenheit = WeatherUtils.isFahrenheit(getContext());
        // The date shown is the current moment formatted in the forecast's time zone, not a time
        // from the forecast.
        tvDate.setText(DateTimeUtils.formatDate(getContext(), System.currentTimeMillis(), weather.getTimezone()));
        if (WeatherUtils.is12HourFormat(getContext())) {
            // In 12-hour mode the clock and the AM/PM marker go to separate views; in 24-hour mode
            // the marker view is emptied.
            tvHour.setText(TimeFormatter.format(offsetMs, "hh:mm"));
            tvHourType.setText(TimeFormatter.format(offsetMs, "a"));
        } else {
            tvHour.setText(TimeFormatter.format(offsetMs, "HH:mm"));
            tvHourType.setText("");
        }
        // Temperatures are stored in °F and converted only for Celsius, then rounded, so 71.6 °F
        // shows as 72.
        tvTemperature.setText(String.valueOf(Math.round(isFahrenheit ? now.getTemperature() : WeatherUtils.fahrenheitToCelsius(now.getTemperature()))));
        tvTypeTemperature.setText(isFahrenheit ? "°F" : "°C");
        tvMaxTemperature.setText(String.valueOf(Math.round(isFahrenheit ? today.getTemperatureMax() : WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))));
        tvMinTemperature.setText(String.valueOf(Math.round(isFahrenheit ? today.getTemperatureMin() : WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()))));
        tvSummary.setText(WeatherUtils.translateSummary(now.getSummary(), getContext()));
        // The same icon string picks both the small summary icon and the full background.
        ivSummary.setImageResource(WeatherUtils.getWeatherIcon(now.getIcon()));
        ivBackgroundWeatherNews.setImageResource(BackgroundResolver.getBackgroundResource(now.getIcon()));
        tvWind.setText(WeatherUtils.formatWindSpeed(getContext(), now.getWindSpeed()));
        // The probability is a 0..1 fraction; null counts as 0.
        tvRainProbability.setText((int) (Float.parseFloat(now.getPrecipProbability() == null ? "0" : now.getPrecipProbability()) * 100) + "%");
    }

    /**
     * The fetched forecast is stored; it is shown while the dialog is still up.
     */
    @Override
    public void onRequestSuccess(RequestType request, String addressId, String formattedAddress) {
        if (isAdded()) {
            // The forecast is read by the addressId the reply names, so the one just stored is the
            // one drawn.
            showWeather(ApplicationModules.getInstance().getWeatherData(getContext(), addressId));
        }
    }

    /**
     * Errors are ignored here; the dialog keeps whatever it already shows.
     */
    @Override
    public void onRequestError(RequestType request, int responseCode, String description) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding after the view is destroyed clears the bound view fields.
        unbinder.unbind();
    }

    void onGotIt() {
        // Counts this dismissal through WeatherNewsHelper before closing.
        WeatherNewsHelper.incrementTurnOffCount(getContext());
        dismiss();
    }

    /**
     * Opens the home page of the shown address.
     */
    void onMoreDetails() {
        Intent intent = new Intent(getContext(), MainActivity.class);
        if (address != null) {
            // HomeFragment uses the same key string for its address argument; with no address the
            // extra is left out.
            intent.putExtra("KEY_LOCATION_WIDGET", ApplicationModules.getAddressId(address));
        }
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity: it clears the activities above
        // it and delivers this intent to it instead of starting another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        dismiss();
    }

    void onClickContainer() {
        // A tap anywhere on the card acts like the details button.
        onMoreDetails();
    }

    /**
     * Opens the drawer, where the daily news switch is.
     */
    void onOpenAppSettings() {
        // Reaches the drawer through NavigationDrawerFragment's static fields, then closes the
        // dialog.
        NavigationDrawerFragment.mDrawerLayout.openDrawer(NavigationDrawerFragment.mDrawerView);
        dismiss();
    }
}

/*
 * Shows one address's forecast as a list of hourly or daily rows, choosing the address from the
 * fragment argument through findAddress. onCreateView binds the views and draws whatever forecast
 * is stored via showWeather. It then asks WeatherApi for a new forecast when needsFetch says so.
 * The success callback and every settings-change callback redraw through showWeather, which reads
 * the store again each time. The address field is set once in onCreateView, and the callbacks
 * compare replies against it.
 */
package com.torraria.weather.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ggmedia.weather.forecast.R;
import com.torraria.weather.adapters.WeatherDetailsAdapter;
import com.torraria.weather.api.RequestType;
import com.torraria.weather.api.WeatherApi;
import com.torraria.weather.database.ApplicationModules;
import com.torraria.weather.models.Location.Address;
import com.torraria.weather.models.weather.DataDay;
import com.torraria.weather.models.weather.WeatherEntity;
import com.torraria.weather.utils.BackgroundResolver;
import com.torraria.weather.weather.ForecastType;

import java.util.ArrayList;
import java.util.List;

/**
 * The home page: the selected address, then its hourly or daily rows. A stored forecast is shown
 * at once; one that is missing, 30 minutes old or of other coordinates is fetched again.
 */
public class HomeFragment extends BaseFragment {

    /**
     * Thirty minutes in milliseconds: 30 * 60 * 1000 = 1,800,000.
     */
    private static final long REFRESH_AFTER_MS = 30 * 60 * 1000L;

    /**
     * Set once in onCreateView; it stays null when there is no address, and then showWeather draws
     * nothing.
     */
    private Address address;
    private ImageView ivBackground;
    private TextView tvAddress;
    private TextView tvEmpty;
    private RadioButton rbDaily;
    private ListView lvForecast;

    /**
     * @param addressKey an address id, or a formatted address; null for the first address
     */
    public static HomeFragment newInstance(String addressKey) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        // onCreateView reads the address key back under this same key.
        args.putString("KEY_LOCATION_WIDGET", addressKey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The address whose id or formatted address (case ignored) is the key; the first address when
     * the key is null or matches none; null when there is no address at all.
     */
    public static Address findAddress(Context context, String addressKey) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (addressKey != null) {
            for (Address item : addresses) {
                // Either the id or the formatted text may match, so the key "paris, france" finds
                // an address formatted "Paris, France".
                if (addressKey.equalsIgnoreCase(ApplicationModules.getAddressId(item))
                        || addressKey.equalsIgnoreCase(item.getFormatted_address())) {
                    return item;
                }
            }
        }
        // A null or unmatched key falls back to index 0; an empty list gives null, and the caller
        // then shows its no-address text.
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        ivBackground = rootView.findViewById(R.id.iv_home_background);
        tvAddress = rootView.findViewById(R.id.tv_home_address);
        tvEmpty = rootView.findViewById(R.id.tv_home_empty);
        rbDaily = rootView.findViewById(R.id.rb_home_daily);
        lvForecast = rootView.findViewById(R.id.lv_home_forecast);
        // The list shows tvEmpty whenever it has no adapter or no rows, so the no-address and
        // error texts set on tvEmpty appear only then. Switching the hourly/daily buttons only
        // redraws from the store and makes no request.
        lvForecast.setEmptyView(tvEmpty);
        ((RadioGroup) rootView.findViewById(R.id.rg_home_forecast)).setOnCheckedChangeListener((group, checkedId) -> showWeather());

        // Without arguments the key reads as null, which selects the first address.
        address = findAddress(getContext(), getArguments() == null ? null : getArguments().getString("KEY_LOCATION_WIDGET"));
        if (address == null) {
            tvEmpty.setText(R.string.home_no_address);
            return rootView;
        }
        tvAddress.setText(address.getFormatted_address());
        WeatherEntity weather = showWeather();
        // The stored forecast is drawn first, so the page has content while the request runs; this
        // fragment is both the success listener and the error listener.
        if (needsFetch(address, weather)) {
            WeatherApi.requestWeather(getContext(), address, this, this);
        }
        return rootView;
    }

    /**
     * True when the address's stored forecast is missing, 30 minutes old, or was asked for other
     * coordinates (the device moved) than the address's, at the request's four decimals.
     */
    public static boolean needsFetch(Address address, WeatherEntity weather) {
        // Example: a forecast fetched 29 minutes ago is 1,740,000 ms old, below 1,800,000, so only
        // a coordinate gap of 0.0001 degrees or more triggers a fetch; at 30 minutes it fetches
        // regardless.
        return weather == null || System.currentTimeMillis() - weather.getUpdatedTime() >= REFRESH_AFTER_MS
                || Math.abs(weather.getLatitude() - address.getLatitude()) >= 0.0001
                || Math.abs(weather.getLongitude() - address.getLongitude()) >= 0.0001;
    }

    /**
     * Fills the list from the stored forecast in the chosen units, shows the background of its
     * current weather unless hidden, and returns that forecast.
     */
    private WeatherEntity showWeather() {
        // Callbacks can arrive before onCreateView has bound the views, or after no address was
        // found; in both cases nothing is drawn.
        if (address == null || lvForecast == null) {
            return null;
        }
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(getContext(), ApplicationModules.getAddressId(address));
        if (weather == null) {
            // Clearing the adapter makes the list fall back to tvEmpty.
            lvForecast.setAdapter(null);
            return null;
        }
        // Both row lists are copied into new lists of Object, the element type the adapter is
        // given here.
        ArrayList<Object> hourlyData = new ArrayList<Object>(weather.getHourly().getData());
        ArrayList<Object> dailyData = new ArrayList<Object>(weather.getDaily().getData());
        // Hours as text become milliseconds: "5.5" gives 5.5 * 3,600,000 = 19,800,000 and "-5"
        // gives -18,000,000.
        int offset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
        // The checked radio button picks daily or hourly rows. Unit and clock choices are read
        // again on every call, which is why the settings callbacks only need to call this method.
        WeatherDetailsAdapter adapter = new WeatherDetailsAdapter(getContext(), hourlyData, dailyData, weather.getTimezone(), offset,
                rbDaily.isChecked() ? ForecastType.DAILY : ForecastType.HOURLY, isTemperatureFahrenheit(), isTimeFormat12h());
        // Hourly rows show the moon phase of today.
        if (!dailyData.isEmpty()) {
            adapter.setMoonPhase(((DataDay) dailyData.get(0)).getMoonPhase());
        }
        lvForecast.setAdapter(adapter);
        ivBackground.setImageResource(BackgroundResolver.getBackgroundResource(weather.getCurrently().getIcon()));
        // The image is set even when it will be hidden; only its visibility follows the hide
        // setting.
        ivBackground.setVisibility(isBgImageHidden() ? View.GONE : View.VISIBLE);
        return weather;
    }

    @Override
    public void onRequestSuccess(RequestType request, String addressId, String formattedAddress) {
        // A reply for another address is ignored, and nothing is drawn once the fragment has left
        // its activity.
        if (isAdded() && address != null && ApplicationModules.getAddressId(address).equals(addressId)) {
            showWeather();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The text shows only while the list is empty, so a failed refresh over a stored forecast
        // leaves the rows as they are.
        if (isAdded() && tvEmpty != null) {
            tvEmpty.setText(R.string.home_weather_error);
        }
    }

    @Override
    public void onTemperatureUnitChanged() {
        showWeather();
    }

    @Override
    public void onTimeFormatChanged() {
        showWeather();
    }

    @Override
    public void onWeatherDataChanged() {
        showWeather();
    }

    @Override
    public void onBackgroundChanged() {
        showWeather();
    }
}

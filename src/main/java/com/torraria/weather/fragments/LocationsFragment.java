/*
 * Lists the saved addresses with a remove button on every row except the current-location one. It
 * adds a place by geocoding the typed name, and opens the home page of a tapped row. Adding and
 * removing both end in onLocationsChanged, which redraws the list if the page is still attached
 * and then refreshes the location forecast and the widgets. Geocoding runs off the main thread,
 * either through the API 33 listener or a plain thread. Its result is always posted back to the
 * main looper before onPlaceFound touches views or storage.
 */
package com.torraria.weather.fragments;

import android.content.Context;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ggmedia.weather.forecast.R;
import com.torraria.weather.MainActivity;
import com.torraria.weather.database.ApplicationModules;
import com.torraria.weather.models.Location.Address;
import com.torraria.weather.utils.WeatherUtils;
import com.torraria.weather.weather.ForecastType;
import com.utility.DebugLog;

import java.util.List;
import java.util.Locale;

/**
 * The locations page: the addresses (the current one first), a place added by name, a saved place
 * removed. Choosing one shows its home page. The drawer is locked closed while this page shows.
 */
public class LocationsFragment extends BaseFragment {

    private ListView lvLocations;
    private EditText etLocationName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_locations, container, false);
        lvLocations = rootView.findViewById(R.id.lv_locations);
        etLocationName = rootView.findViewById(R.id.et_location_name);
        // The typed name is trimmed, so input of only spaces counts as empty and addLocation
        // ignores it.
        rootView.findViewById(R.id.btn_location_add).setOnClickListener(v -> addLocation(etLocationName.getText().toString().trim()));
        lvLocations.setOnItemClickListener((parent, view, position, id) -> {
            // Rows hold Address items, so the tapped row is cast back to Address and its id is
            // handed to the activity.
            Address address = (Address) parent.getItemAtPosition(position);
            ((MainActivity) getActivity()).showHomePage(ApplicationModules.getAddressId(address));
        });
        showLocations();
        return rootView;
    }

    /**
     * Leaving the page unlocks the drawer it locked.
     */
    @Override
    public void onDestroyView() {
        // The drawer layout is a static field of NavigationDrawerFragment and is reached here
        // without an instance.
        NavigationDrawerFragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        super.onDestroyView();
    }

    private void showLocations() {
        final Context context = getContext();
        // Each redraw builds a new adapter over a fresh read of the address list, so changes
        // appear without notifying the old adapter.
        lvLocations.setAdapter(new ArrayAdapter<Address>(context, R.layout.item_location, R.id.tv_location_name,
                ApplicationModules.getAddressList(context)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or recycles the row; the code below then overwrites the
                // name text.
                View row = super.getView(position, convertView, parent);
                final Address address = getItem(position);
                TextView tvName = row.findViewById(R.id.tv_location_name);
                View btnRemove = row.findViewById(R.id.btn_location_remove);
                // Both branches set the button's visibility because a recycled row may have been
                // the other kind. The current address gets no remove button, so it cannot be
                // removed here.
                if (address.isCurrentAddress) {
                    tvName.setText(address.getFormatted_address() + " " + context.getString(R.string.locations_current));
                    btnRemove.setVisibility(View.GONE);
                } else {
                    tvName.setText(address.getFormatted_address());
                    btnRemove.setVisibility(View.VISIBLE);
                    btnRemove.setOnClickListener(v -> {
                        ApplicationModules.removeAddress(context, address);
                        onLocationsChanged(context);
                    });
                }
                return row;
            }
        });
    }

    /**
     * Looks the name up with the Geocoder off the main thread and saves the first place found.
     */
    private void addLocation(final String name) {
        // A blank name does nothing: no lookup and no message.
        if (name.isEmpty()) {
            return;
        }
        // The context and handler are captured now because the lookup may finish after the
        // fragment detaches, when getContext() would return null.
        final Context context = getContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        final Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The blocking lookup is deprecated from API 33; this one answers on its own thread.
            geocoder.getFromLocationName(name, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<android.location.Address> results) {
                    handler.post(() -> onPlaceFound(context, name, results));
                }

                @Override
                public void onError(String errorMessage) {
                    // A geocoder error is handled as no result, so the user gets the not-found
                    // message.
                    handler.post(() -> onPlaceFound(context, name, null));
                }
            });
        } else {
            new Thread(() -> {
                List<android.location.Address> results = null;
                try {
                    results = geocoder.getFromLocationName(name, 1);
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                // The results are copied into an effectively final variable so the lambda may
                // capture them.
                final List<android.location.Address> found = results;
                handler.post(() -> onPlaceFound(context, name, found));
            }).start();
        }
    }

    /**
     * Saves the first place found for the name, or says none was.
     */
    private void onPlaceFound(Context context, String name, List<android.location.Address> results) {
        // A result without both coordinates is treated like no result.
        if (results == null || results.isEmpty() || !results.get(0).hasLatitude() || !results.get(0).hasLongitude()) {
            showToast(context.getString(R.string.locations_not_found));
            return;
        }
        android.location.Address result = results.get(0);
        String formatted = ApplicationModules.formatAddress(result);
        // When formatAddress gives null, the address is saved under the name the user typed.
        ApplicationModules.addAddress(context, new Address(formatted == null ? name : formatted, result.getLatitude(), result.getLongitude()));
        // The input field is cleared only while the view is attached; the address is saved either
        // way.
        if (isAdded()) {
            etLocationName.setText("");
        }
        onLocationsChanged(context);
    }

    private void onLocationsChanged(Context context) {
        if (isAdded()) {
            showLocations();
        }
        // These run even after the page has gone, so the forecast and the widgets still pick up
        // the change.
        ForecastType.locationForecast.update();
        WeatherUtils.refreshWidgets(context);
    }
}

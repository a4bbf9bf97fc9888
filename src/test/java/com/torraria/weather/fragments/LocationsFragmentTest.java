/*
 * Walks the locations page in one test. It opens the page from the drawer, adds a place found by
 * name, removes a saved one and chooses a place for the home page. FedGeocoder names any device
 * fix Munich on a reverse lookup and returns Paris for any search by name. The stub server answers
 * any forecast requests. A counting listener on ForecastType.locationForecast records how often
 * the list of forecasts changes.
 */
package com.torraria.weather.fragments;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ggmedia.weather.forecast.R;
import com.torraria.weather.MainActivity;
import com.torraria.weather.ScreensTestData;
import com.torraria.weather.ScreensTestData.FedGeocoder;
import com.torraria.weather.models.Location.Address;
import com.torraria.weather.weather.ForecastType;
import com.torraria.weather.weather.listener.location.LocationForecastListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import weatherservice.StubWeatherServer;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FedGeocoder.class)
public class LocationsFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Counts onLocationForecastChanged calls only; onLocationListChanged is left uncounted.
     */
    private int changes;
    private final LocationForecastListener counter = new LocationForecastListener() {
        public void onLocationListChanged() {
        }

        public void onLocationForecastChanged() {
            changes++;
        }
    };

    /**
     * Wraps one platform Address, with its name as first address line plus its coordinates, in the
     * list form the Geocoder lookups return.
     */
    private static List<android.location.Address> place(String name, double lat, double lng) {
        android.location.Address address = new android.location.Address(Locale.US);
        address.setAddressLine(0, name);
        address.setLatitude(lat);
        address.setLongitude(lng);
        return Collections.singletonList(address);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item is the app's Address, and its formatted address is the name shown in the
            // list.
            names.add(((Address) list.getAdapter().getItem(i)).getFormatted_address());
        }
        return names;
    }

    @Test
    public void addsRemovesAndChoosesPlaces() {
        StubWeatherServer server = new StubWeatherServer(0);
        server.start();
        try {
            ScreensTestData.pointAtServer(context, server.getPort());
            // Oslo is the one saved place, with a fresh forecast.
            ScreensTestData.seedPlace(context, "Oslo", System.currentTimeMillis());
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(48.1);
            here.setLongitude(11.6);
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
            // A reverse lookup of any coordinates gives Munich, so the device fix becomes the
            // current place.
            FedGeocoder.fromLocation = place("Munich", 48.1, 11.6);
            FedGeocoder.fromLocationName = place("Paris", 48.9, 2.35);
            // Registered before the activity starts so every change is counted; removed in finally
            // because locationForecast is static and outlives this test.
            ForecastType.locationForecast.addListener(counter);

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.llLocation).performClick();
            shadowOf(getMainLooper()).idle();
            // While the locations page is open, the drawer is locked closed.
            assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, NavigationDrawerFragment.mDrawerLayout.getDrawerLockMode(Gravity.START));
            ListView list = main.findViewById(R.id.lv_locations);
            // The current place comes first, then the saved places.
            assertEquals(asList("Munich", "Oslo"), names(list));

            ((EditText) main.findViewById(R.id.et_location_name)).setText("Paris");
            // Adding looks the typed name up by name; FedGeocoder answers with Paris and its
            // coordinates, which are appended after the saved places.
            main.findViewById(R.id.btn_location_add).performClick();
            shadowOf(getMainLooper()).idle();
            assertEquals(asList("Munich", "Oslo", "Paris"), names(list));

            // Child 1 is Oslo's row, second on screen.
            list.getChildAt(1).findViewById(R.id.btn_location_remove).performClick();
            shadowOf(getMainLooper()).idle();
            assertEquals(asList("Munich", "Paris"), names(list));
            // One change for adding Paris and one for removing Oslo, so 2.
            assertEquals(2, changes);

            // Position 1 now holds Paris, behind Munich; choosing it shows Paris on the home page
            // and unlocks the drawer again.
            list.performItemClick(list.getChildAt(1), 1, 1);
            shadowOf(getMainLooper()).idle();
            assertEquals("Paris", ((TextView) main.findViewById(R.id.tv_home_address)).getText().toString());
            assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, NavigationDrawerFragment.mDrawerLayout.getDrawerLockMode(Gravity.START));
        } finally {
            ForecastType.locationForecast.removeListener(counter);
            server.stop();
        }
    }
}

/*
 * Drives the home page through MainActivity. It lists the rows of a seeded forecast in the chosen
 * unit, shows the device's address once location is granted and opens a row's details. It also
 * refetches stale or misplaced forecasts from the stub server and hides the background. Seeded
 * tests use the Oslo forecast from ScreensTestData: two hours at 50 and 59 °F and one day from 32
 * to 68 °F. Fetching tests wait for the 48 hours the stub serves.
 */
package com.torraria.weather.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ggmedia.weather.forecast.R;
import com.google.gson.Gson;
import com.torraria.weather.MainActivity;
import com.torraria.weather.ScreensTestData;
import com.torraria.weather.database.ApplicationModules;
import com.torraria.weather.database.PreferenceHelper;
import com.torraria.weather.models.weather.WeatherEntity;
import com.torraria.weather.weather.ForecastType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import weatherservice.StubWeatherServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private ListView startHomePage() {
        // setup() runs create, start and resume, so the home fragment's list exists when it is
        // looked up.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main.findViewById(R.id.lv_home_forecast);
    }

    private static View row(ListView list, int position) {
        // A null view makes the adapter build a fresh row, so the current data and unit are read
        // each time, without waiting for layout.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsHourlyAndDailyRowsInChosenUnits() {
        ScreensTestData.seedPlace(context, "Oslo", System.currentTimeMillis());
        // KEY_TEMPERATURE "true" picks °F, so the first hour shows its stored 50.
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "true", context);
        ListView list = startHomePage();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("50", text(row(list, 0), R.id.tvTemperature));

        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "false", context);
        // The new preference shows only once temperatureType is updated; the next fresh row then
        // converts 50 °F to (50 − 32) × 5/9 = 10 °C.
        ForecastType.temperatureType.update();
        assertEquals("10", text(row(list, 0), R.id.tvTemperature));

        ((View) list.getParent()).findViewById(R.id.rb_home_daily).performClick();
        // Switching to daily leaves one row, the single day, still in °C: 32 °F gives 0 and 68 °F
        // gives 20.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("0", text(row(list, 0), R.id.tvMinTemperature));
        assertEquals("20", text(row(list, 0), R.id.tvMaxTemperature));
    }

    @Test
    public void grantedLocationShowsTheCurrentAddress() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a granted permission the activity asks for fine location first, and the request
        // is read back here.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        // The permission is granted and a fix fed in before the result callback, so the location
        // lookup that the callback starts finds both.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(59.9);
        location.setLongitude(10.7);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Runs the main looper's queued tasks so the address reaches the text view.
        shadowOf(getMainLooper()).idle();
        // With no place name from the geocoder, the coordinates are shown to four decimals.
        assertEquals("59.9000, 10.7000", ((TextView) main.findViewById(R.id.tv_home_address)).getText().toString());
    }

    @Test
    public void rowDetailsOpen() {
        ScreensTestData.seedPlace(context, "Oslo", System.currentTimeMillis());
        ListView list = startHomePage();
        // Row 1 is the second hour, 59 °F, which the dialog shows as 15 °C.
        row(list, 1).findViewById(R.id.tv_detail_weather_item).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Temperature: 15°C"));
    }

    /** Starts the home page with the stub service up and waits for its 48 fetched hours. */
    private void startHomePageAndAwaitFetch() throws Exception {
        StubWeatherServer server = new StubWeatherServer(0);
        server.start();
        try {
            ScreensTestData.pointAtServer(context, server.getPort());
            ListView list = startHomePage();
            // Waits until the list holds the stub's 48 hours instead of the seeded 2: each pass
            // sleeps 25 ms and runs main-looper tasks, at most 400 passes, about 10 seconds.
            for (int i = 0; i < 400 && list.getAdapter().getCount() != 48; i++) {
                Thread.sleep(25);
                shadowOf(getMainLooper()).idle();
            }
            assertEquals(48, list.getAdapter().getCount());
        } finally {
            // Stopped in finally so a failed wait does not leave the server running.
            server.stop();
        }
    }

    @Test
    public void staleForecastIsFetchedAgain() throws Exception {
        // Updated 31 × 60 × 1000 = 1,860,000 ms, or 31 minutes, ago, so the stored forecast counts
        // as stale and the home page fetches again.
        long stale = System.currentTimeMillis() - 31 * 60 * 1000L;
        ScreensTestData.seedPlace(context, "Oslo", stale);
        startHomePageAndAwaitFetch();
        // A later updated time shows the stored forecast was replaced by a fetched one.
        assertTrue(ApplicationModules.getInstance().getWeatherData(context, "Oslo").getUpdatedTime() > stale);
    }

    @Test
    public void movedDeviceFetchesItsNewPlace() throws Exception {
        Location oslo = new Location(LocationManager.GPS_PROVIDER);
        oslo.setLatitude(59.9);
        oslo.setLongitude(10.7);
        // The device's last known fix is at latitude 59.9.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, oslo);
        // A fresh forecast of the current address, fetched in Santiago.
        WeatherEntity santiago = new Gson().fromJson(ScreensTestData.FORECAST.replace("59.9", "-33.45"), WeatherEntity.class);
        santiago.setUpdatedTime(System.currentTimeMillis());
        // Stored as fresh under CURRENT_ADDRESS but for latitude −33.45, so freshness alone would
        // keep it; the test expects a fetch anyway because the device is elsewhere.
        ApplicationModules.getInstance().saveWeatherData(context, "CURRENT_ADDRESS", santiago);
        startHomePageAndAwaitFetch();
        // After the fetch, the stored current forecast carries the device's latitude instead of
        // −33.45.
        assertEquals(59.9, ApplicationModules.getInstance().getWeatherData(context, "CURRENT_ADDRESS").getLatitude(), 1e-9);
    }

    @Test
    public void backgroundShowsTheCurrentWeatherUnlessHidden() {
        ScreensTestData.seedPlace(context, "Oslo", System.currentTimeMillis());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView background = main.findViewById(R.id.iv_home_background);
        assertEquals(View.VISIBLE, background.getVisibility());
        // The seeded current icon is clear-day, which picks clear_day_widget_bg.
        assertEquals(R.drawable.clear_day_widget_bg, shadowOf(background.getDrawable()).getCreatedFromResId());
        // Each click flips visibility: first to GONE, then back to VISIBLE.
        main.findViewById(R.id.tg_hide_bg).performClick();
        assertEquals(View.GONE, background.getVisibility());
        main.findViewById(R.id.tg_hide_bg).performClick();
        assertEquals(View.VISIBLE, background.getVisibility());
    }
}

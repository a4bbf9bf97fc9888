/*
 * Robolectric tests of the daily weather news dialog that MainActivity shows under the tag
 * weather_news, and of the WeatherNewsHelper rules that decide when it is due. setUp fixes the
 * local hour at noon, places the device at 59.9, 10.7 and caches a Fahrenheit forecast under
 * CURRENT_ADDRESS. Tests then start MainActivity and read the dialog through news(), which drains
 * the looper first. newsAgain resets the shown-today flag and asks MainActivity for the news
 * again, so one test can see the dialog twice. tearDown restores the default time zone and
 * unregisters this test from EventBus.
 */
package com.torraria.weather.news;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ggmedia.weather.forecast.R;
import com.google.gson.Gson;
import com.torraria.weather.BuildConfig;
import com.torraria.weather.MainActivity;
import com.torraria.weather.ScreensTestData;
import com.torraria.weather.database.ApplicationModules;
import com.torraria.weather.database.PreferenceHelper;
import com.torraria.weather.fragments.NavigationDrawerFragment;
import com.torraria.weather.models.Event;
import com.torraria.weather.models.Location.Address;
import com.torraria.weather.models.weather.WeatherEntity;
import com.torraria.weather.utils.WeatherUtils;
import com.utility.SharedPreference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import weatherservice.StubWeatherServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherNewsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the instance is built, before setUp changes the zone, so tearDown can put it
     * back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Boxed so it stays null until onEvent runs; if no event arrives, assertFalse fails on
     * unboxing.
     */
    private Boolean enabledWhenPosted;

    /** The app reads the real clock in the default zone: a zone is picked where it is now that hour. */
    private static void setLocalHour(int hour) {
        // The wanted hour minus the UTC hour, brought into 0..23 by the double modulo because
        // Java's % keeps the sign.
        int offset = ((hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24 + 24) % 24;
        // Offsets over 12 become negative to keep the zone within -11..+12; for hour 12 at 20:00
        // UTC, offset 16 becomes GMT-08:00, where it is 12:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
    }

    @Before
    public void setUp() {
        // Noon is past the 5 o'clock start, so the news is due as soon as MainActivity opens.
        setLocalHour(12);
        Location location = new Location("gps");
        location.setLatitude(59.9);
        location.setLongitude(10.7);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", location);
        // Fahrenheit values: 50 °F reads 10 °C, the 68 °F max reads 20 °C, and a precipProbability
        // of 0.3 reads 30%.
        ApplicationModules.getInstance().saveWeatherData(app, "CURRENT_ADDRESS", new Gson().fromJson("{offset:'0',timezone:'UTC',"
                + "currently:{temperature:50,summary:'Clear',icon:'clear-day',windSpeed:10,precipProbability:'0.3'},"
                + "hourly:{data:[]},daily:{data:[{temperatureMax:68,temperatureMin:32}]}}", WeatherEntity.class));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        EventBus.getDefault().unregister(this);
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        shadowOf(getMainLooper()).idle();
    }

    private WeatherNewsDialog news() {
        shadowOf(getMainLooper()).idle();
        return (WeatherNewsDialog) main.getSupportFragmentManager().findFragmentByTag("weather_news");
    }

    private WeatherNewsDialog newsAgain() {
        SharedPreference.setString(app, "com.utilityFLAG_SHOW_WEATHER_NEWS", "");
        main.refreshNews(false);
        return news();
    }

    private void click(WeatherNewsDialog dialog, int id) {
        dialog.getView().findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String text(WeatherNewsDialog dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void showsTodaysWeatherOnceADay() {
        start();
        WeatherNewsDialog dialog = news();
        assertTrue(dialog.getDialog().isShowing());
        // With no place name available, the dialog labels the place by its coordinates to four
        // decimals.
        assertEquals("59.9000, 10.7000", text(dialog, R.id.tv_address_name));
        assertEquals("10", text(dialog, R.id.tvTemperature));
        assertEquals("°C", text(dialog, R.id.tvTypeTemperature));
        assertEquals("20", text(dialog, R.id.tvMaxTemperature));
        assertEquals("30%", text(dialog, R.id.tv_rain_probability));
        dialog.dismiss();
        // A full stop and restart cycle must not show the dialog again on the same day.
        controller.pause().stop().restart().start().resume();
        assertNull(news());
    }

    @Test
    public void gotItCountsTowardHidingTheHint() {
        // At 9 the hint still shows; got-it raises the counter to 10, and the next dialog hides
        // the hint.
        PreferenceHelper.setInt(app, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 9);
        start();
        WeatherNewsDialog dialog = news();
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.ll_turn_off_feature).getVisibility());
        click(dialog, R.id.btn_got_it);
        assertNull(news());
        assertEquals(10, PreferenceHelper.getInt(app, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0));
        assertEquals(View.GONE, newsAgain().getView().findViewById(R.id.ll_turn_off_feature).getVisibility());
    }

    @Test
    public void detailsAndCardOpenTheHomePage() {
        start();
        for (int id : new int[]{R.id.btn_more_details, R.id.iv_background_weather_news}) {
            // The first round uses the dialog shown on start; the second needs a fresh one because
            // the first click dismissed it.
            click(id == R.id.btn_more_details ? news() : newsAgain(), id);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("CURRENT_ADDRESS", intent.getStringExtra("KEY_LOCATION_WIDGET"));
            // The home page is reopened in place with CLEAR_TOP and SINGLE_TOP, carrying the
            // CURRENT_ADDRESS location.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
            assertNull(news());
        }
    }

    @Test
    public void settingsLinkOpensTheDrawer() {
        start();
        // The drawer layout and drawer view are static fields of NavigationDrawerFragment.
        assertFalse(NavigationDrawerFragment.mDrawerLayout.isDrawerOpen(NavigationDrawerFragment.mDrawerView));
        click(news(), R.id.tv_link_app_settings);
        // The drawer slides in as it is drawn, which calls computeScroll.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Called by hand because nothing draws the drawer in Robolectric.
        NavigationDrawerFragment.mDrawerLayout.computeScroll();
        shadowOf(getMainLooper()).idle();
        assertTrue(NavigationDrawerFragment.mDrawerLayout.isDrawerOpen(NavigationDrawerFragment.mDrawerView));
        assertNull(news());
    }

    @Test
    public void screenOnShowsTheNewsWhenDue() {
        start();
        news().dismiss();
        // Resetting the shown flag makes the news due again; screen off alone shows nothing, and
        // screen on shows it.
        SharedPreference.setString(app, "com.utilityFLAG_SHOW_WEATHER_NEWS", "");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(news());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(news().getDialog().isShowing());
    }

    @Test
    public void missingForecastIsFetchedAndShown() throws Exception {
        // Clears the cached forecast so the dialog must wait for a fetch.
        PreferenceHelper.saveStringSPR("KEY_WEATHER_CURRENT_ADDRESS", null, app);
        StubWeatherServer server = new StubWeatherServer(0);
        server.start();
        try {
            ScreensTestData.pointAtServer(app, server.getPort());
            start();
            // Up to 400 polls at 25 ms, about 10 seconds, until the temperature field fills;
            // news() drains the looper on each poll.
            for (int i = 0; i < 400 && text(news(), R.id.tvTemperature).isEmpty(); i++) {
                Thread.sleep(25);
            }
            WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(app, "CURRENT_ADDRESS");
            // The expected value is the fetched Fahrenheit temperature converted to Celsius and
            // rounded.
            assertEquals(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(weather.getCurrently().getTemperature()))),
                    text(news(), R.id.tvTemperature));
        } finally {
            server.stop();
        }
    }

    @Test
    public void withoutLocationShowsTheFirstSavedPlaceOrNothing() {
        // With no last known location and no saved place, no dialog shows even though the news is
        // still due.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", null);
        start();
        assertNull(news());
        assertTrue(WeatherNewsHelper.shouldShowWeatherNews(app));
        ApplicationModules.addAddress(app, new Address("Oslo", 59.9, 10.7));
        ApplicationModules.addAddress(app, new Address("Bergen", 60.4, 5.3));
        // Only Oslo, the first place added, gets a forecast, copied from CURRENT_ADDRESS so its
        // max reads 20.
        ApplicationModules.getInstance().saveWeatherData(app, "Oslo", ApplicationModules.getInstance().getWeatherData(app, "CURRENT_ADDRESS"));
        WeatherNewsDialog dialog = newsAgain();
        assertEquals("Oslo", text(dialog, R.id.tv_address_name));
        assertEquals("20", text(dialog, R.id.tvMaxTemperature));
    }

    @Test
    public void unfilledAdRowTakesNoRoom() {
        start();
        View view = news().getView();
        ViewGroup ads = view.findViewById(R.id.ll_ads_weather_news);
        // One ad child is expected only when the build shows ads.
        assertEquals(BuildConfig.SHOW_AD ? 1 : 0, ads.getChildCount());
        // Measured at 1080 wide and at most 1920 tall, then laid out, so the ad row's real height
        // can be read.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        assertEquals(0, ads.getHeight());
    }

    @Test
    public void disabledNeverShows() {
        WeatherNewsHelper.setWeatherNewsEnabled(app, false);
        assertFalse(WeatherNewsHelper.shouldShowWeatherNews(app));
    }

    @Test
    public void notBeforeFive() {
        // Hour 4 is still before the start, and 5 is the first hour at which the news is due.
        setLocalHour(4);
        assertFalse(WeatherNewsHelper.shouldShowWeatherNews(app));
        setLocalHour(5);
        assertTrue(WeatherNewsHelper.shouldShowWeatherNews(app));
    }

    @Test
    public void notTwiceADay() {
        // Marking today as shown blocks a second showing on the same day.
        WeatherNewsHelper.markWeatherNewsShownToday(app);
        assertFalse(WeatherNewsHelper.shouldShowWeatherNews(app));
    }

    @Subscribe
    public void onEvent(Event event) {
        // Records the enabled flag as it stands when an Event arrives, which shows whether the
        // flag was stored before the post.
        enabledWhenPosted = WeatherNewsHelper.isWeatherNewsEnabled(app);
    }

    @Test
    public void statusEventFollowsTheStoredFlag() {
        EventBus.getDefault().register(this);
        WeatherNewsHelper.setWeatherNewsEnabled(app, false);
        // False here means the flag was already stored when the event was posted.
        assertFalse(enabledWhenPosted);
    }

    private long screenReceivers() {
        // Counts the registered receivers that are ScreenStateReceiver instances.
        return shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.broadcastReceiver instanceof ScreenStateReceiver).count();
    }

    @Test
    public void screenReceiverRegistersAndUnregistersTwice() {
        // Two rounds, each unregistering twice, check that an extra unregister doesn't throw and
        // that registering works again afterwards.
        for (int i = 0; i < 2; i++) {
            WeatherNewsHelper.registerScreenStateReceiver(app);
            assertEquals(1, screenReceivers());
            WeatherNewsHelper.unregisterScreenStateReceiver(app);
            WeatherNewsHelper.unregisterScreenStateReceiver(app);
            assertEquals(0, screenReceivers());
        }
    }
}

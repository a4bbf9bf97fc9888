/*
 * Robolectric tests that drive MainActivity's navigation drawer by clicking its switches and rows.
 * They then check the stored string preferences, posted notifications, scheduled alarms, started
 * activities and services, and dialogs. Each test seeds state first: preferences through start,
 * and a device location and cached forecast through placeDevice and seedCurrentWeather. It then
 * opens the activity and clicks through press, which drains the main looper so posted work runs
 * before the assertions. tearDown destroys the activity and undoes process-wide state, because the
 * application, the LockScreenManager singleton and the FedGeocoder result outlive a single test.
 */
package com.torraria.weather.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ggmedia.weather.forecast.R;
import com.google.gson.Gson;
import com.torraria.weather.MainActivity;
import com.torraria.weather.ScreensTestData;
import com.torraria.weather.activities.LockScreenActivity;
import com.torraria.weather.activities.SettingActivity;
import com.torraria.weather.database.ApplicationModules;
import com.torraria.weather.database.PreferenceHelper;
import com.torraria.weather.models.weather.WeatherEntity;
import com.torraria.weather.news.WeatherNewsHelper;
import com.torraria.weather.radar.RadarActivity;
import com.torraria.weather.service.ServiceLockScreen;
import com.torraria.weather.utils.LockScreenManager;
import com.torraria.weather.utils.WeatherUtils;
import com.torraria.weather.weather.ForecastType;
import com.torraria.weather.weather.listener.background.BackgroundListener;
import com.torraria.weather.widget_guide.AppWidgetsGuideActivity;
import com.utility.SharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import weatherservice.StubWeatherServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Geocoder lookups go through ScreensTestData.FedGeocoder, whose fromLocation list the tests fill
 * to control the resolved place name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreensTestData.FedGeocoder.class)
public class NavigationDrawerFragmentTest {

    /**
     * One application instance serves the whole test; its shadow records the started activities,
     * started services and registered receivers that next() and the assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until start runs; tearDown checks it so tests that never open MainActivity skip the
     * lifecycle teardown.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        // Daily news is switched off so its dialog does not open over the drawer;
        // dailyNewsOnRefreshesNewsAndOffAsksFirst turns it back on through the switch.
        WeatherNewsHelper.setWeatherNewsEnabled(app, false);
        // Overlay permission is granted by default so the lock-screen switch turns on directly;
        // lockScreenPermissionGrantCompletesTheSwitch overrides it.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Pause, stop and destroy run in lifecycle order so the activity takes down its
            // receivers and listeners before the next test.
            controller.pause().stop().destroy();
        }
        // The lock-screen registration lives on a singleton and would otherwise carry over into
        // the next test.
        LockScreenManager.getInstance().unregister(app);
        // Reset to an empty list so a place set by placeDevice doesn't answer lookups in later
        // tests.
        ScreensTestData.FedGeocoder.fromLocation = new ArrayList<>();
    }

    /** Opens MainActivity after storing the given key/value pairs. */
    private void start(String... prefs) {
        // Arguments are read as key, value pairs: start("KEY_REMEMBER", "true") stores one pair,
        // and an odd count fails with an index error on the last key.
        for (int i = 0; i < prefs.length; i += 2) {
            PreferenceHelper.saveStringSPR(prefs[i], prefs[i + 1], app);
        }
        // setup runs create, start, resume and the visible step, so the drawer's switches already
        // show the stored preferences when a test reads them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /** The device is in "Paris". */
    private void placeDevice() {
        Location location = new Location("gps");
        // Stamped with the current time so the last known location carries an up-to-date fix time.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", location);
        android.location.Address place = new android.location.Address(Locale.US);
        place.setAddressLine(0, "Paris");
        // Any position now resolves to Paris, which is the notification title
        // dailyNotificationAlarmPostsTodaysWeather expects.
        ScreensTestData.FedGeocoder.fromLocation = Collections.singletonList(place);
    }

    /** The device is in "Paris" with a fresh forecast stored: now 50 °F, today 32..68 °F. */
    private void seedCurrentWeather() {
        placeDevice();
        // Epoch seconds for the forecast times; updatedTime takes milliseconds, hence now * 1000.
        long now = System.currentTimeMillis() / 1000;
        // Stored under CURRENT_ADDRESS with Fahrenheit values: 50 °F shows as 10 °C in the default
        // unit, which the notification and lock-screen assertions expect.
        ApplicationModules.getInstance().saveWeatherData(app, "CURRENT_ADDRESS", new Gson().fromJson("{offset:'0',timezone:'UTC',"
                + "updatedTime:" + now * 1000 + ",currently:{time:" + now + ",temperature:50,summary:'Clear',icon:'clear-day'},"
                + "hourly:{data:[]},daily:{data:[{time:" + now + ",temperatureMax:68,temperatureMin:32,summary:'Clear',icon:'clear-day'}]}}",
                WeatherEntity.class));
    }

    private void press(int id) {
        main.findViewById(id).performClick();
        // Draining the main looper runs everything the click posted, so the assertions see the
        // finished state.
        shadowOf(getMainLooper()).idle();
    }

    private String pref(String key) {
        // Returns null for a key that was never stored, which
        // notRememberedLeavesUnitAndTimeFormatUnstored relies on.
        return PreferenceHelper.getStringKey(key, app);
    }

    private boolean checked(int id) {
        return ((ToggleButton) main.findViewById(id)).isChecked();
    }

    private Intent next() {
        // Pops the oldest started activity not yet read, so successive calls walk the intents in
        // the order they were started.
        return shadowOf(app).getNextStartedActivity();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String notificationText() {
        // Reads the body text of the first posted notification and throws when none is posted.
        return notifications().getAllNotifications().get(0).extras.getString("android.text");
    }

    @Test
    public void rememberedUnitAndTimeFormatAreStoredAndUpdateOngoing() {
        seedCurrentWeather();
        // KEY_REMEMBER makes the toggles persist, and the ongoing notification is already on so
        // the unit change has something to update.
        start("KEY_REMEMBER", "true", "KEY_NOTIFICATION_ONGOING", "true");
        press(R.id.tgTemperature);
        press(R.id.tg_time_format_menu);
        assertEquals("true", pref("KEY_TEMPERATURE"));
        assertEquals("true", pref("KEY_FORMAT_TIME_12H"));
        // After the unit toggle the seeded 50 °F appears unconverted, which shows the ongoing
        // notification was rebuilt with the new unit.
        assertEquals("50°F Clear", notificationText());
    }

    @Test
    public void notRememberedLeavesUnitAndTimeFormatUnstored() {
        start();
        press(R.id.tgTemperature);
        press(R.id.tg_time_format_menu);
        // The toggle still flips for the session even though nothing is written.
        assertTrue(checked(R.id.tgTemperature));
        assertNull(pref("KEY_TEMPERATURE"));
        assertNull(pref("KEY_FORMAT_TIME_12H"));
    }

    @Test
    public void hideBackgroundIsStoredAndNotified() {
        start();
        // A one-element array lets the lambda set a flag captured from the enclosing method.
        boolean[] told = {false};
        BackgroundListener listener = () -> told[0] = true;
        ForecastType.backgroundType.addListener(listener);
        press(R.id.tg_hide_bg);
        // Removed right after the click and before any assertion can fail, so the static listener
        // list doesn't keep this lambda for other tests.
        ForecastType.backgroundType.removeListener(listener);
        assertEquals("true", pref("KEY_HIDE_BG_IMAGE"));
        assertTrue(told[0]);
    }

    @Test
    public void dailyNotificationAlarmPostsTodaysWeather() throws Exception {
        seedCurrentWeather();
        // The server is built with 0 and asked for its actual port afterwards; the URL is written
        // before start so the app's fetch goes to it.
        StubWeatherServer server = new StubWeatherServer(0);
        server.start();
        PreferenceHelper.saveStringSPR("WEATHER_SERVER_URL", "http://127.0.0.1:" + server.getPort(), app);
        start();
        press(R.id.tg_alarm);
        assertEquals("true", pref("KEY_NOTIFICATION"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The daily notification alarm repeats every AlarmManager.INTERVAL_DAY.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // Firing the alarm leads to a fetch and a notification posted off the main thread, hence
        // the polling that follows.
        alarms().fireAlarm(alarm);
        // Polls up to 100 times at 50 ms, about 5 seconds, draining the looper each round so
        // posted callbacks run; it stops as soon as a notification appears.
        for (int i = 0; i < 100 && notifications().size() == 0; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        server.stop();
        assertEquals("Paris", notifications().getAllNotifications().get(0).extras.getString("android.title"));
        // A second click turns the switch off, which must cancel the repeating alarm.
        press(R.id.tg_alarm);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void withoutNotificationPermissionNothingIsScheduled() {
        // With notifications blocked, turning the alarm switch on only shows a toast and stores
        // nothing.
        notifications().setNotificationsEnabled(false);
        start();
        press(R.id.tg_alarm);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNull(pref("KEY_NOTIFICATION"));
        assertEquals(app.getString(R.string.txt_enable_notification), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ongoingNotificationShowsCurrentTemperature() {
        seedCurrentWeather();
        start();
        press(R.id.tg_notifi_ongoing);
        // 10 °C is the seeded 50 °F in the default Celsius unit.
        assertEquals("10°C Clear", notificationText());
        assertEquals("true", pref("KEY_NOTIFICATION_ONGOING"));
        press(R.id.tg_notifi_ongoing);
        // Turning the switch off removes the ongoing notification.
        assertEquals(0, notifications().size());
    }

    @Test
    public void lockScreenOnStartsServiceAndShowsAfterScreenOff() {
        seedCurrentWeather();
        start();
        press(R.id.tg_lock_screen);
        assertEquals("true", pref("KEY_LOCK_SCREEN"));
        assertEquals(app.getString(R.string.msg_lock_screen_on), ShadowToast.getTextOfLatestToast());
        // Turning the switch on starts ServiceLockScreen.
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The screen-off broadcast makes the app start LockScreenActivity, whose intent next()
        // then picks up.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(getMainLooper()).idle();
        ActivityController<LockScreenActivity> lock = Robolectric.buildActivity(LockScreenActivity.class, next()).setup();
        // The seeded 50 °F shown in Celsius.
        assertEquals("10°C", ((TextView) lock.get().findViewById(R.id.tv_lock_temperature)).getText().toString());
        // Closing it makes the drawer re-read its switches.
        PreferenceHelper.saveStringSPR("KEY_LOCK_SCREEN", "false", app);
        // False is written before the close, so the re-read picks up a changed value and the
        // unchecked switch proves the re-read happened.
        lock.get().findViewById(R.id.btn_lock_close).performClick();
        lock.pause().stop().destroy();
        // Idle so the close signal reaches the drawer before its switch is read.
        shadowOf(getMainLooper()).idle();
        assertFalse(checked(R.id.tg_lock_screen));
    }

    @Test
    public void lockScreenPermissionGrantCompletesTheSwitch() {
        ShadowSettings.setCanDrawOverlays(false);
        start();
        press(R.id.tg_lock_screen);
        // Without overlay permission the switch asks for it through an activity started for result
        // instead of turning on.
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // Delivering RESULT_OK once the permission is granted must complete the switch-on the same
        // way a direct click does.
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, null);
        assertTrue(checked(R.id.tg_lock_screen));
        assertEquals("true", pref("KEY_LOCK_SCREEN"));
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void lockSwitchStillTurnsOffAfterAnUnlockThatMatched() {
        start("KEY_LOCK_SCREEN", "true");
        // Pause and resume run once before the unlock broadcast, so the switch is tried on a
        // resumed activity that has handled that broadcast.
        controller.pause().resume();
        app.sendBroadcast(new Intent("com.torraria.forecast.unlock"));
        shadowOf(getMainLooper()).idle();
        press(R.id.tg_lock_screen);
        // Turning off an enabled lock screen asks first; the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("false", pref("KEY_LOCK_SCREEN"));
    }

    @Test
    public void lockScreenTurnOffDialogKeepsOrTurnsOff() {
        start("KEY_REMEMBER", "true", "KEY_LOCK_SCREEN", "true");
        // Registered here so the test can see the confirmed turn-off unregister it.
        LockScreenManager.getInstance().register(app);
        press(R.id.tg_lock_screen);
        // The negative button keeps the lock screen, so the switch and the preference both stay
        // on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(checked(R.id.tg_lock_screen));
        assertEquals("true", pref("KEY_LOCK_SCREEN"));

        press(R.id.tg_lock_screen);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("false", pref("KEY_LOCK_SCREEN"));
        // Confirming stops ServiceLockScreen, stores false and unregisters the manager.
        assertFalse(LockScreenManager.getInstance().isRegistered(app));
    }

    @Test
    public void dailyNewsOnRefreshesNewsAndOffAsksFirst() {
        // The news is due from 5 o'clock on: a zone is picked where it is noon now.
        TimeZone zone = TimeZone.getDefault();
        // The offset is (36 - UTC hour) % 24, so local time is the UTC hour plus the offset, which
        // is 12 mod 24; at 20:00 UTC this gives GMT+16:00, where it is 12:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:00", (36 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24)));
        try {
            seedCurrentWeather();
            start();
            press(R.id.tg_daily_weather_news);
        } finally {
            // Restored even when seeding or starting fails, since the default zone is shared by
            // every later test.
            TimeZone.setDefault(zone);
        }
        assertTrue(WeatherNewsHelper.isWeatherNewsEnabled(app));
        // Turning news on shows its dialog at once, found under the tag weather_news.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("weather_news"));

        press(R.id.tg_daily_weather_news);
        // Turning off asks first, so the switch stays checked until the dialog is confirmed.
        assertTrue(checked(R.id.tg_daily_weather_news));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Idle so the confirmation's work has run before the flag and the switch are read.
        shadowOf(getMainLooper()).idle();
        assertFalse(WeatherNewsHelper.isWeatherNewsEnabled(app));
        assertFalse(checked(R.id.tg_daily_weather_news));
    }

    @Test
    public void unitSettingsStoreTheChosenUnits() {
        start();
        press(R.id.ll_unit_settings);
        // Advances the looper clock by 500 ms so delayed posts that show the unit dialog have run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // The dialog fragment is looked up by the tag "dialog", and its AlertDialog is taken from
        // it.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        // Each radio group holds one button per unit, found by a tag that is also the value
        // stored.
        dialog.findViewById(R.id.rg_precipitation).findViewWithTag("in").performClick();
        dialog.findViewById(R.id.rg_pressure).findViewWithTag("inHg").performClick();
        dialog.findViewById(R.id.rg_wind_speed).findViewWithTag("Knot").performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("in", SharedPreference.getString(app, "PRECIPITATION_UNIT", null));
        assertEquals("inHg", SharedPreference.getString(app, "PRESSURE_UNIT", null));
        assertEquals("Knot", SharedPreference.getString(app, "WIND_SPEED_UNIT", null));
    }

    @Test
    public void unitPicksStayInTheirGroupsWhenRecreated() {
        SharedPreference.setString(app, "PRESSURE_UNIT", "mmHg");
        start();
        press(R.id.ll_unit_settings);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // Recreation rebuilds the activity together with its saved dialog; the preselected mmHg
        // must stay in the pressure group.
        controller.recreate();
        // Read through controller.get() because main still points at the destroyed instance.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("mmHg", SharedPreference.getString(app, "PRESSURE_UNIT", null));
    }

    @Test
    public void toolbarMenuIconOpensTheDrawer() {
        start();
        shadowOf(getMainLooper()).idle();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getNavigationIcon());
        // The navigation button has no id, so every ImageButton child of the toolbar is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // The drawer slides in as it is drawn, which calls computeScroll.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Robolectric doesn't draw, so computeScroll is called by hand to finish the slide.
        drawer.computeScroll();
        shadowOf(getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Opening the drawer also stores navigation_drawer_learned in the default shared
        // preferences.
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("navigation_drawer_learned", false));
    }

    @Test
    public void widgetsGuideSaysHowToAddEachWidget() {
        start();
        press(R.id.ll_weather_widgets);
        // The captured intent is replayed to build the guide activity it names.
        AppWidgetsGuideActivity guide = Robolectric.buildActivity(AppWidgetsGuideActivity.class, next()).setup().get();
        // innerText gathers the text of every view under the content root, so the check doesn't
        // depend on which view holds each string.
        String text = ShadowView.innerText(guide.findViewById(android.R.id.content));
        assertTrue(text.contains(app.getString(R.string.txt_widget_guide_steps)));
        assertTrue(text.contains(app.getString(R.string.txt_widget_guide_transparent_5x4)));
    }

    @Test
    public void storeAndMailItemsOpenTheirPages() {
        start();
        assertEquals("Version 7.4.1", ((TextView) main.findViewById(R.id.tv_version)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_get_full_version).getVisibility());
        press(R.id.ll_get_full_version);
        // The full-version row opens a store page whose query ends with the id shown.
        assertTrue(next().getDataString().endsWith("?id=com.ggmedia.weather.forecast.pro"));
        press(R.id.llMoreApp);
        assertEquals(Intent.ACTION_VIEW, next().getAction());
        press(R.id.llRate);
        assertEquals("market://details?id=com.ggmedia.weather.forecast", next().getDataString());
        press(R.id.llShare);
        // Share, feedback and report wrap their intent in a chooser, so the inner intent is read
        // from EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        press(R.id.llfeedback);
        assertEquals("Feedback - version 7.4.1", ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));
        press(R.id.ll_report_problem);
        assertEquals("Problem report - version 7.4.1", ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void weatherRadarOpensRadarScreen() {
        start();
        press(R.id.llWeatherRadar);
        assertEquals(RadarActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void firstRunSettingsApplyTheNotifications() {
        seedCurrentWeather();
        // SettingActivity is built on its own, with no MainActivity running.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.sw_daily_notification).performClick();
        setting.findViewById(R.id.sw_ongoing_notification).performClick();
        setting.findViewById(R.id.btn_setting_ok).performClick();
        // Confirming with both switches on schedules the daily alarm and posts the ongoing
        // notification from the seeded forecast.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().peekNextScheduledAlarm().interval);
        assertEquals("10°C Clear", notificationText());
    }

    @Test
    public void ongoingChosenBeforeAnyForecastAppearsOnceFetched() throws Exception {
        // Only the location is set and no forecast is stored, so the notification can't be posted
        // yet.
        placeDevice();
        StubWeatherServer server = new StubWeatherServer(0);
        server.start();
        // Fetches are directed to the local server through ScreensTestData.pointAtServer.
        ScreensTestData.pointAtServer(app, server.getPort());
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.sw_ongoing_notification).performClick();
        setting.findViewById(R.id.btn_setting_ok).performClick();
        // Nothing is posted while no forecast exists.
        assertEquals(0, notifications().size());
        // The OK button started MainActivity; building it from that intent triggers the fetch.
        controller = Robolectric.buildActivity(MainActivity.class, next()).setup();
        // Polls up to 200 times at 25 ms, about 5 seconds, draining the looper each round.
        for (int i = 0; i < 200 && notifications().size() == 0; i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        server.stop();
        // The expected text is built from whatever temperature the server returned, formatted as
        // the app formats it, then a space before the summary.
        double now = ApplicationModules.getInstance().getWeatherData(app, "CURRENT_ADDRESS").getCurrently().getTemperature();
        assertTrue(notificationText().startsWith(WeatherUtils.formatTemperature(app, now) + " "));
    }

    @Test
    public void stateSurvivesRecreationAndSwitchesResync() {
        start("KEY_REMEMBER", "true");
        press(R.id.llLocation);
        // Fragments of the first instance, kept to check that none stays registered after
        // recreation.
        List<?> old = main.getSupportFragmentManager().getFragments();
        controller.recreate();
        main = controller.get();
        // Reads the private listeners list of the static backgroundType by reflection.
        List<?> listeners = ReflectionHelpers.getField(ForecastType.backgroundType, "listeners");
        // No old fragment may remain a listener, or the destroyed instance would still be told of
        // background changes.
        assertFalse(listeners.stream().anyMatch(old::contains));
        Bundle state = new Bundle();
        main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).onSaveInstanceState(state);
        // Position 0 is what the drawer saves after llLocation is pressed.
        assertEquals(0, state.getInt("selected_navigation_drawer_position"));

        PreferenceHelper.saveStringSPR("KEY_HIDE_BG_IMAGE", "true", app);
        // A resume re-reads the stored flags into the switches.
        controller.pause().resume();
        assertTrue(checked(R.id.tg_hide_bg));
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "true", app);
        // Calling update on temperatureType tells its listeners, which refresh the temperature
        // toggle without a resume.
        ForecastType.temperatureType.update();
        assertTrue(checked(R.id.tgTemperature));
    }
}

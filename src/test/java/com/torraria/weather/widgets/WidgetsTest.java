/*
 * Robolectric tests of the home-screen widgets across eight provider classes, run against a
 * StubWeatherServer whose address is saved as WEATHER_SERVER_URL. setUp fetches forecasts for a
 * date-line address and Paris from the stub and stores them under their address ids, so widgets
 * draw at once. The shadow AppWidgetManager creates the widgets, calls the providers and keeps the
 * views they return. Tests drive the providers by calling onReceive with the intents their buttons
 * send, and they read list rows from factories built from the list services. await polls a
 * condition and, on each round, runs WidgetService for any service start that was recorded. The
 * static paging and refresh sets in WidgetHelper, and the default time zone, are reset in
 * tearDown.
 */
package com.torraria.weather.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.ggmedia.weather.forecast.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torraria.weather.MainActivity;
import com.torraria.weather.activities.SettingActivity;
import com.torraria.weather.database.ApplicationModules;
import com.torraria.weather.database.PreferenceHelper;
import com.torraria.weather.models.Location.Address;
import com.torraria.weather.models.weather.WeatherEntity;
import com.torraria.weather.news.WeatherNewsHelper;
import com.torraria.weather.service.WidgetService;
import com.torraria.weather.utils.TimeFormatter;
import com.torraria.weather.utils.WeatherUtils;
import com.torraria.weather.widgets.hourly.WidgetDailyService;
import com.torraria.weather.widgets.hourly.WidgetHourlyService;
import com.torraria.weather.widgets.hourly.WidgetProvider_4x4;
import com.torraria.weather.widgets.hourly.WidgetProvider_5x4;
import com.torraria.weather.widgets.transparent.WidgetTransparentDailyService;
import com.torraria.weather.widgets.transparent.WidgetTransparentProvider_4x1;
import com.torraria.weather.widgets.transparent.WidgetTransparentProvider_4x4;
import com.torraria.weather.widgets.transparent.WidgetTransparentProvider_5x1;
import com.torraria.weather.widgets.transparent.WidgetTransparentProvider_5x2;
import com.torraria.weather.widgets.transparent.WidgetTransparentProvider_5x3;
import com.torraria.weather.widgets.transparent.WidgetTransparentProvider_5x4;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import weatherservice.StubWeatherServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.PartialUpdates.class)
public class WidgetsTest {
    /** The host's side of a partial update, which Robolectric leaves out: the views shown take the new settings. */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // reapply lays only the actions in views onto the view the shadow already holds, as a
            // host does for a partial update; without this, spinner and paging changes sent as
            // partial updates would never appear in getViewFor.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    /**
     * The package name decides what the tests expect: classes under .hourly. use the tv_widget_*
     * ids and show ll_widget_empty when there is no place, while the transparent ones use
     * tv_address_name and tv_temp and write Location not found.
     */
    private static final Class[] PROVIDERS = {WidgetProvider_4x4.class, WidgetProvider_5x4.class,
            WidgetTransparentProvider_4x1.class, WidgetTransparentProvider_4x4.class, WidgetTransparentProvider_5x1.class,
            WidgetTransparentProvider_5x2.class, WidgetTransparentProvider_5x3.class, WidgetTransparentProvider_5x4.class};

    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
    /**
     * Read when the test object is built, so tearDown can undo tests that change the default zone.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();
    private StubWeatherServer server;
    private String url;
    /** First in the list: on the date line, on the side whose date is not GMT's now. */
    private Address far;

    @Before
    public void setUp() throws Exception {
        // The stub is started on port 0, and the port it ends up on is read back with getPort for
        // the server URL.
        server = new StubWeatherServer(0);
        server.start();
        url = "http://127.0.0.1:" + server.getPort();
        PreferenceHelper.saveStringSPR("WEATHER_SERVER_URL", url, context);
        int gmtHour = Integer.parseInt(WeatherUtils.formatTime(System.currentTimeMillis(), "GMT", "H"));
        // The side is picked so that its date always differs from GMT's: at 09:00 GMT, longitude
        // -180 is twelve hours behind, at 21:00 of the previous day; at 15:00 GMT, longitude 180
        // is at 03:00 of the next day.
        far = new Address("Date Line", 0, gmtHour < 12 ? -180 : 180);
        for (Address address : new Address[]{far, new Address("Paris", 48.85, 2.35)}) {
            // The address is added before its weather because the forecast is stored under the id
            // ApplicationModules gives it; Date Line goes first, so a new widget shows it.
            ApplicationModules.addAddress(context, address);
            // Each forecast is fetched from the stub here, so the tests start with stored weather
            // and compare against the same data.
            store(ApplicationModules.getAddressId(address), weather(address, null));
        }
    }

    @After
    public void tearDown() {
        server.stop();
        TimeZone.setDefault(deviceZone);
        // WidgetHelper keeps refresh and paging marks in static collections, which would otherwise
        // carry into the next test.
        WidgetHelper.clearRefresh("Date Line");
        WidgetHelper.refreshedAddressIds.clear();
        WidgetHelper.hourlyNextPageWidgetIds.clear();
        WidgetHelper.dailyNextPageWidgetIds.clear();
    }

    @Test
    public void everyProviderDrawsItsAddressOrItsEmptyView() throws Exception {
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(context, "Date Line");
        // The zone's offset in milliseconds at this moment, daylight time included, is what the
        // expected clock text is built from.
        int offset = TimeZone.getTimeZone(weather.getTimezone()).getOffset(System.currentTimeMillis());
        for (Class provider : PROVIDERS) {
            boolean hourly = provider.getName().contains(".hourly.");
            View view = place(provider);
            assertEquals("Date Line", text(view, hourly ? R.id.tv_widget_address_name : R.id.tv_address_name));
            assertEquals(celsius(weather.getCurrently().getTemperature()),
                    text(view, hourly ? R.id.tv_widget_temperature : R.id.tv_temp));
            String time = text(view, hourly ? R.id.tv_widget_hour : R.id.tv_time);
            // Only "HH:", the hour and the colon, is compared, so a minute passing between drawing
            // and checking does not fail the test.
            assertEquals(TimeFormatter.format(offset, "HH:mm").substring(0, 3), time.substring(0, 3));
            String date = WeatherUtils.formatTime(System.currentTimeMillis(), weather.getTimezone(),
                    WeatherUtils.getDatePattern(context));
            // endsWith leaves room for a weekday or other prefix before the date.
            assertTrue(provider + " " + date, text(view, hourly ? R.id.tv_widget_date : R.id.tv_widget_day).endsWith(date));
            assertEquals(View.VISIBLE, view.findViewById(R.id.iv_refresh_widget).getVisibility());
            if (hourly) {
                assertEquals(View.VISIBLE, view.findViewById(R.id.iv_next_widget).getVisibility());
            }
            ListView days = view.findViewById(R.id.widget_daily_list);
            if (days != null) {
                // ListView has no getter for its remote adapter, so the bound intent is read from
                // the private fields mRemoteAdapter and mIntent to see which service feeds the
                // daily list.
                Intent bound = ReflectionHelpers.getField(ReflectionHelpers.getField(days, "mRemoteAdapter"), "mIntent");
                assertEquals((hourly ? WidgetDailyService.class : WidgetTransparentDailyService.class).getName(),
                        bound.getComponent().getClassName());
            }
        }
        // With the address list cleared, a new widget has no place to show, which selects each
        // provider's empty state.
        PreferenceHelper.saveStringSPR("KEY_ADDRESS_LIST", null, context);
        for (Class provider : PROVIDERS) {
            View view = place(provider);
            if (provider.getName().contains(".hourly.")) {
                assertEquals(View.VISIBLE, view.findViewById(R.id.ll_widget_empty).getVisibility());
            } else {
                assertEquals("Location not found", text(view, R.id.tv_address_name));
            }
        }
    }

    @Test
    public void widgetWithoutWeatherShowsDashesAndFetchesItFromTheWeatherService() throws Exception {
        // The forecast is stored under KEY_WEATHER_ followed by the address id; removing it leaves
        // the widget with no weather to draw.
        PreferenceHelper.saveStringSPR("KEY_WEATHER_Date Line", null, context);
        int id = host.createWidget(WidgetTransparentProvider_5x2.class, R.layout.view_widget_empty);
        View view = host.getViewFor(id);
        // With no weather, the temperature reads --, the spinner shows, and the address stays
        // marked as loading until the fetch ends.
        assertEquals("--", text(view, R.id.tv_temp));
        assertEquals(View.VISIBLE, view.findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        assertTrue(WidgetHelper.loadingAddressIds.contains("Date Line"));

        // await runs WidgetService for the start the provider recorded and polls until the loading
        // mark clears.
        await(() -> !WidgetHelper.loadingAddressIds.contains("Date Line"));
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(context, "Date Line");
        assertTrue(WidgetHelper.refreshedAddressIds.contains("Date Line"));
        // The view is read again because the finished fetch redraws the widget with the new
        // temperature.
        assertEquals(celsius(weather.getCurrently().getTemperature()), text(host.getViewFor(id), R.id.tv_temp));
        assertEquals(View.GONE, host.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
    }

    @Test
    public void heightSetsTheLayoutVariantAndTheListRows() {
        int id = host.createWidget(WidgetTransparentProvider_5x3.class, R.layout.view_widget_empty);
        WidgetTransparentProvider_5x3 provider = (WidgetTransparentProvider_5x3) host.getAppWidgetProviderFor(id);
        // 345 is stored under APPWIDGET_MAX_HEIGHT_THREE_ROW and selects the _s8 variant for the
        // widget and for the daily rows; 300 is below the first threshold of 307, so the plain
        // hourly row is used.
        resize(provider, id, 345);
        assertEquals(345, com.utility.SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 0));
        assertTrue(WidgetHelper.isS8Layout(context));
        assertEquals(R.layout.view_widget_transparent_5x3_s8, provider.getLayoutId(context));
        assertEquals(R.layout.widget_daily_item_s8,
                factory(WidgetDailyService.class, id).getViewAt(0).getLayoutId());
        resize(provider, id, 300);
        assertFalse(WidgetHelper.isS8Layout(context));
        assertEquals(R.layout.widget_hourly_item, factory(WidgetHourlyService.class, id).getViewAt(0).getLayoutId());
    }

    @Test
    public void arrowsPageOnlyTheirWidgetThroughTheAddresses() {
        int id = host.createWidget(WidgetProvider_5x4.class, R.layout.view_widget_empty);
        int other = host.createWidget(WidgetProvider_5x4.class, R.layout.view_widget_empty);
        // Each arrow acts only on its own widget id; the idle lets the broadcast sent by the click
        // reach the provider.
        host.getViewFor(id).findViewById(R.id.iv_next_widget).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paris", text(host.getViewFor(id), R.id.tv_widget_address_name));
        assertEquals("Date Line", text(host.getViewFor(other), R.id.tv_widget_address_name));
        host.getViewFor(id).findViewById(R.id.iv_previous_widget).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Previous on id brings it back to Date Line, while previous on other, which is still on
        // the first address, wraps it to the last one, Paris.
        host.getViewFor(other).findViewById(R.id.iv_previous_widget).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Date Line", text(host.getViewFor(id), R.id.tv_widget_address_name));
        assertEquals("Paris", text(host.getViewFor(other), R.id.tv_widget_address_name));
    }

    @Test
    public void refreshNeedsANetworkAndShowsTheSpinnerUntilTheWeatherIsStored() {
        int id = host.createWidget(WidgetTransparentProvider_4x4.class, R.layout.view_widget_empty);
        long before = ApplicationModules.getInstance().getWeatherData(context, "Date Line").getUpdatedTime();
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, the refresh is refused with a toast, and the widget is not
        // marked as refreshing.
        shadowOf(network).setActiveNetworkInfo(null);
        send(id, "com.forecast.daiweatherWIDGET_REFRESH");
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        assertFalse(WidgetHelper.isRefreshing(id));

        shadowOf(network).setActiveNetworkInfo(online);
        send(id, "com.forecast.daiweatherWIDGET_REFRESH");
        // Once back online, the widget is marked at once and the spinner shows before the fetch
        // runs.
        assertTrue(WidgetHelper.isRefreshing(id));
        assertEquals(View.VISIBLE, host.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        await(() -> !WidgetHelper.isRefreshing(id));
        // The stored updated time must grow, which proves the fetch saved new weather and did more
        // than stop the spinner.
        assertTrue(ApplicationModules.getInstance().getWeatherData(context, "Date Line").getUpdatedTime() > before);
        assertEquals(View.GONE, host.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
    }

    @Test
    public void listsShowFiveRowsAndARowTapPagesByFive() throws Exception {
        int id = host.createWidget(WidgetTransparentProvider_5x4.class, R.layout.view_widget_empty);
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(context, "Date Line");
        RemoteViewsService.RemoteViewsFactory hours = factory(WidgetHourlyService.class, id);
        RemoteViewsService.RemoteViewsFactory days = factory(WidgetTransparentDailyService.class, id);
        // Each list shows five rows at a time.
        assertEquals(5, hours.getCount());
        assertEquals(5, days.getCount());
        assertEquals(hour(weather, 0), text(hours, 0));
        assertEquals(day(weather, 0), text(days, 0));

        send(id, "com.torraria.forecast.WIDGET_HOURLY_NEXT");
        send(id, "com.torraria.forecast.WIDGET_DAILY_NEXT");
        // The next actions only mark the widget id; the factories pick up the new page on
        // onDataSetChanged, which a host calls when told the data changed.
        hours.onDataSetChanged();
        days.onDataSetChanged();
        // After one step, the hourly list starts five hours on, and the daily list starts at day
        // 3.
        assertEquals(hour(weather, 5), text(hours, 0));
        assertEquals(day(weather, 3), text(days, 0));

        PreferenceHelper.saveStringSPR("KEY_WEATHER_Date Line", null, context);
        RemoteViewsService.RemoteViewsFactory empty = factory(WidgetDailyService.class, id);
        // With the forecast gone, a new daily factory still draws row 4, filled with --.
        assertEquals("--", text(empty, 4));
    }

    @Test
    public void refreshSpinnerKeepsEachWidgetsWeatherWhenTheHostRedraws() {
        // The shadow now rebuilds each view from the RemoteViews on every update, so the refresh
        // update must carry the full layout and not only the spinner, or the address would be
        // lost.
        host.setAlwaysRecreateViewsDuringUpdate(true);
        for (Class provider : PROVIDERS) {
            int id = host.createWidget(provider, R.layout.view_widget_empty);
            send(id, "com.forecast.daiweatherWIDGET_REFRESH");
            View view = host.getViewFor(id);
            assertEquals(View.VISIBLE, view.findViewById(R.id.iv_refresh_widget_animation).getVisibility());
            assertEquals(provider.getName(), "Date Line", text(view,
                    provider.getName().contains(".hourly.") ? R.id.tv_widget_address_name : R.id.tv_address_name));
        }
    }

    @Test
    public void shortForecastWithoutAMoonPhaseStillDrawsAndLists() throws Exception {
        WeatherEntity weather = weather(far, null);
        // Four days and three hours are kept, and the first day's moonPhase is set to null through
        // reflection, to check drawing with short, partial data.
        weather.getDaily().getData().subList(4, weather.getDaily().getData().size()).clear();
        weather.getHourly().getData().subList(3, weather.getHourly().getData().size()).clear();
        ReflectionHelpers.setField(weather.getDaily().getData().get(0), "moonPhase", null);
        store("Date Line", weather);
        for (Class provider : PROVIDERS) {
            assertEquals(provider.getName(), "Date Line", text(place(provider),
                    provider.getName().contains(".hourly.") ? R.id.tv_widget_address_name : R.id.tv_address_name));
        }
        int id = host.createWidget(WidgetProvider_4x4.class, R.layout.view_widget_empty);
        // Row 2 is the last hour present and row 3 the last day, so the last row of each shorter
        // list is checked.
        assertEquals(hour(weather, 2), text(factory(WidgetHourlyService.class, id), 2));
        for (Class service : new Class[]{WidgetDailyService.class, WidgetTransparentDailyService.class}) {
            assertEquals(day(weather, 3), text(factory(service, id), 3));
        }
    }

    @Test
    public void tapOpensTheSettingsAtTheWidgetsLocation() {
        int id = host.createWidget(WidgetTransparentProvider_5x1.class, R.layout.view_widget_empty);
        // Tapping the widget body starts SettingActivity with the widget's address id in
        // KEY_LOCATION_WIDGET.
        host.getViewFor(id).findViewById(R.id.rl_widget).performClick();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Date Line", started.getStringExtra("KEY_LOCATION_WIDGET"));

        PreferenceHelper.saveStringSPR("KEY_ADDRESS_LIST", null, context);
        int empty = host.createWidget(WidgetProvider_4x4.class, R.layout.view_widget_empty);
        // With no addresses, the tap on the empty block carries the widget id as appWidgetId
        // instead.
        host.getViewFor(empty).findViewById(R.id.ll_widget_empty).performClick();
        assertEquals(empty, shadowOf(context).getNextStartedActivity().getIntExtra("appWidgetId", -1));
    }

    @Test
    public void settingChangesRedrawEveryPlacedWidget() {
        int[] ids = new int[PROVIDERS.length];
        for (int i = 0; i < PROVIDERS.length; i++) {
            ids[i] = host.createWidget(PROVIDERS[i], R.layout.view_widget_empty);
        }
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "true", context);
        // refreshWidgets redraws every placed widget, and the idle lets the updates it posts run.
        WeatherUtils.refreshWidgets(context);
        shadowOf(Looper.getMainLooper()).idle();
        double temperature = ApplicationModules.getInstance().getWeatherData(context, "Date Line").getCurrently().getTemperature();
        for (int i = 0; i < PROVIDERS.length; i++) {
            boolean hourly = PROVIDERS[i].getName().contains(".hourly.");
            // With KEY_TEMPERATURE true, the expected text is the stored value rounded, not the
            // celsius() conversion used by default.
            assertEquals(PROVIDERS[i].getName(), String.valueOf(Math.round(temperature)),
                    text(host.getViewFor(ids[i]), hourly ? R.id.tv_widget_temperature : R.id.tv_temp));
        }
    }

    @Test
    public void sizeThresholdsPerRowCount() {
        // Each row gives four heights that should select the plain, _hl, _s8 and _note8 variants
        // in that order; for 5x3, 307 gives plain, 308 _hl, 345 _s8 and 415 _note8, so the first
        // two values sit on either side of a threshold.
        Object[][] cases = {
                {WidgetTransparentProvider_4x1.class, new int[]{88, 89, 100, 125}, R.layout.view_widget_transparent_4x1},
                {WidgetTransparentProvider_5x2.class, new int[]{197, 198, 224, 270}, R.layout.view_widget_transparent_5x2},
                {WidgetTransparentProvider_5x3.class, new int[]{307, 308, 345, 415}, R.layout.view_widget_transparent_5x3},
                {WidgetProvider_5x4.class, new int[]{416, 417, 468, 560}, R.layout.view_widget_5x4}};
        for (Object[] c : cases) {
            int id = host.createWidget((Class<? extends AppWidgetProvider>) c[0], R.layout.view_widget_empty);
            AppWidgetProvider provider = host.getAppWidgetProviderFor(id);
            int[] heights = (int[]) c[1];
            String name = context.getResources().getResourceEntryName((Integer) c[2]);
            String[] variants = {name, name + "_hl", name + "_s8", name + "_note8"};
            for (int i = 0; i < heights.length; i++) {
                resize(provider, id, heights[i]);
                // layoutOf calls getLayoutId by reflection because AppWidgetProvider does not
                // declare it; isS8Layout is expected to be true only for the last two heights.
                assertEquals(variants[i], context.getResources().getResourceEntryName(layoutOf(provider)));
                assertEquals(i >= 2, WidgetHelper.isS8Layout(context));
            }
        }
    }

    @Test
    public void eachFactoryWrapsToItsFirstPageAtTheEnd() throws Exception {
        int id = host.createWidget(WidgetProvider_4x4.class, R.layout.view_widget_empty);
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(context, "Date Line");
        RemoteViewsService.RemoteViewsFactory hours = factory(WidgetHourlyService.class, id);
        for (int page = 1; page <= 10; page++) {
            WidgetHelper.hourlyNextPageWidgetIds.add(String.valueOf(id));
            hours.onDataSetChanged();
            // With 48 hours, indices 0 to 47, and five rows, pages start at 0, 5 and so on up to
            // 40, then at 43 so the last page still holds five rows (43 to 47), and the tenth step
            // wraps to 0.
            assertEquals("page " + page, hour(weather, page == 10 ? 0 : page == 9 ? 43 : page * 5), text(hours, 0));
        }
        for (Class service : new Class[]{WidgetDailyService.class, WidgetTransparentDailyService.class}) {
            RemoteViewsService.RemoteViewsFactory days = factory(service, id);
            // For each daily service, two steps go from the first page to day 3 and back to day 0.
            int[] firstDays = {3, 0};
            for (int first : firstDays) {
                WidgetHelper.dailyNextPageWidgetIds.add(String.valueOf(id));
                days.onDataSetChanged();
                assertEquals(service + " " + first, day(weather, first), text(days, 0));
            }
        }
    }

    @Test
    public void currentAddressKeepsTheDeviceZoneAndOthersTheirNamedZone() throws Exception {
        // With the device zone set to New York and a last known location near it, the first widget
        // takes the current address; its stored forecast says Asia/Tokyo, yet its clock must
        // follow the device zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        shadowOf(context).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location location = new android.location.Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.7);
        location.setLongitude(-74);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        store("CURRENT_ADDRESS", weather(new Address("Here", 40.7, -74), "Asia/Tokyo"));
        // The named address's forecast is given Europe/Paris, and that widget's clock must follow
        // the named zone instead.
        store("Date Line", weather(far, "Europe/Paris"));

        int current = host.createWidget(WidgetTransparentProvider_5x2.class, R.layout.view_widget_empty);
        int named = host.createWidget(WidgetTransparentProvider_5x2.class, R.layout.view_widget_empty);
        // The second widget is moved to index 1, which the assertions expect to show Date Line.
        WidgetHelper.setAddressIndex(context, named, 1);
        WeatherUtils.refreshWidgets(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CURRENT_ADDRESS", WidgetHelper.getAddressId(context, current));
        assertEquals(zoneTime("America/New_York"), text(host.getViewFor(current), R.id.tv_time).substring(0, 3));
        assertEquals("Date Line", text(host.getViewFor(named), R.id.tv_address_name));
        assertEquals(zoneTime("Europe/Paris"), text(host.getViewFor(named), R.id.tv_time).substring(0, 3));
    }

    @Test
    public void noSecondRefreshForAnAddressAlreadyLoading() throws Exception {
        PreferenceHelper.saveStringSPR("KEY_WEATHER_Date Line", null, context);
        // The address is already marked as loading, so a new widget without weather must neither
        // show the spinner nor start the service.
        WidgetHelper.loadingAddressIds.add("Date Line");
        int id = host.createWidget(WidgetTransparentProvider_5x1.class, R.layout.view_widget_empty);
        assertEquals(View.GONE, host.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void aFailedRefreshClearsItsMarksAndStopsTheSpinner() {
        int id = host.createWidget(WidgetProvider_4x4.class, R.layout.view_widget_empty);
        // The fetch is pointed at a path the stub does not serve, so the refresh fails.
        PreferenceHelper.saveStringSPR("WEATHER_SERVER_URL", url + "/missing", context);
        send(id, "com.forecast.daiweatherWIDGET_REFRESH");
        assertTrue(WidgetHelper.loadingAddressIds.contains("Date Line"));
        assertEquals(View.VISIBLE, host.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        await(() -> !WidgetHelper.loadingAddressIds.contains("Date Line"));
        // A failed fetch must clear both the refreshing and loading marks, must not mark the
        // address as refreshed, and must stop the spinner.
        assertFalse(WidgetHelper.isRefreshing(id));
        assertFalse(WidgetHelper.refreshedAddressIds.contains("Date Line"));
        assertEquals(View.GONE, host.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
    }

    @Test
    public void weekdayIsThePlacesWhenTheDeviceIsADayAhead() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
        // Kiritimati is UTC+14 and Pago Pago UTC-11, 25 hours apart, so the device's date is
        // always ahead of the place's; the weekday shown must be the place's.
        store("Date Line", weather(far, "Pacific/Pago_Pago"));
        String weekday = WeatherUtils.formatTime(System.currentTimeMillis(), "Pacific/Pago_Pago", "EEE, ");
        for (Class provider : PROVIDERS) {
            String date = text(place(provider), provider.getName().contains(".hourly.") ? R.id.tv_widget_date : R.id.tv_widget_day);
            assertTrue(provider + " " + date, date.startsWith(weekday));
        }
    }

    @Test
    public void transparentDailyListWithoutAPlaceShowsDashes() {
        int id = host.createWidget(WidgetTransparentProvider_5x4.class, R.layout.view_widget_empty);
        PreferenceHelper.saveStringSPR("KEY_ADDRESS_LIST", null, context);
        // With no place, the transparent daily factory still returns a row showing --.
        assertEquals("--", text(factory(WidgetTransparentDailyService.class, id), 0));
    }

    @Test
    public void removingAPlaceOnTheLocationsPageRedrawsThePlacedWidgets() {
        int id = host.createWidget(WidgetTransparentProvider_5x1.class, R.layout.view_widget_empty);
        MainActivity main = openApp();
        main.findViewById(R.id.llLocation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) main.findViewById(R.id.lv_locations)).getChildAt(0).findViewById(R.id.btn_location_remove).performClick();
        assertEquals("Paris", text(host.getViewFor(id), R.id.tv_address_name));
    }

    @Test
    public void aWidgetsFetchRedrawsTheOpenHomePage() throws Exception {
        WeatherEntity weather = weather(far, null);
        // Keeping one hourly entry makes the home list start with one row; after the widget's
        // refresh saves the full 48-hour forecast, the open page's list must grow to 48 without
        // being reopened.
        weather.getHourly().getData().subList(1, 48).clear();
        store("Date Line", weather);
        ListView hours = openApp().findViewById(R.id.lv_home_forecast);
        assertEquals(1, hours.getAdapter().getCount());
        int id = host.createWidget(WidgetTransparentProvider_5x2.class, R.layout.view_widget_empty);
        send(id, "com.forecast.daiweatherWIDGET_REFRESH");
        await(() -> !WidgetHelper.isRefreshing(id));
        assertEquals(48, hours.getAdapter().getCount());
    }

    private MainActivity openApp() {
        WeatherNewsHelper.setWeatherNewsEnabled(context, false);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View place(Class provider) {
        return host.getViewFor(host.createWidget(provider, R.layout.view_widget_empty));
    }

    /** A broadcast to the widget's provider as its buttons and rows send it. */
    private void send(int id, String action) {
        // The widget id is appended to the action, which makes the intent distinct for each
        // widget; the plain action also goes in the com.forecast.daiweatherWIDGET_ACTION extra.
        Intent intent = new Intent(action + id);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        intent.putExtra("com.forecast.daiweatherWIDGET_ACTION", action);
        host.getAppWidgetProviderFor(id).onReceive(context, intent);
    }

    private void resize(AppWidgetProvider provider, int id, int maxHeight) {
        Bundle options = new Bundle();
        // Only the maximum height varies between calls, and the width stays at 400.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 400);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options);
        // The options-changed broadcast is handed straight to the provider, as the framework would
        // deliver it.
        provider.onReceive(context, intent);
    }

    private int layoutOf(AppWidgetProvider provider) {
        try {
            return (Integer) provider.getClass().getMethod("getLayoutId", Context.class).invoke(provider, context);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The factory the widget host gets from the list service, created. */
    private RemoteViewsService.RemoteViewsFactory factory(Class service, int id) {
        Intent intent = new Intent(context, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory factory =
                ((RemoteViewsService) Robolectric.setupService(service)).onGetViewFactory(intent);
        // onCreate is called here because a host calls it before asking for rows.
        factory.onCreate();
        return factory;
    }

    private String text(RemoteViewsService.RemoteViewsFactory factory, int row) {
        RemoteViews views = factory.getViewAt(row);
        // Each row is inflated into a throwaway FrameLayout and read from
        // tv_day_item_widget_hourly, the text id all the row layouts checked here share.
        return text(views.apply(context, new FrameLayout(context)), R.id.tv_day_item_widget_hourly);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String celsius(double fahrenheit) {
        // The value is rounded first, then converted and rounded again: 71.6 rounds to 72, and (72
        // - 32) * 5 / 9.0 = 22.2, which gives 22.
        return String.valueOf(Math.round((Math.round(fahrenheit) - 32) * 5 / 9.0));
    }

    private static String hour(WeatherEntity weather, int index) {
        // The offset is a string of hours and may be fractional: 5.5 becomes 19,800,000 ms. Entry
        // times are in seconds, hence the * 1000L.
        int offset = (int) (Float.parseFloat(weather.getOffset()) * 3600000);
        return TimeFormatter.formatTime(weather.getHourly().getData().get(index).getTime() * 1000L, offset, "HH:mm");
    }

    private static String day(WeatherEntity weather, int index) {
        return WeatherUtils.formatTime(weather.getDaily().getData().get(index).getTime() * 1000L, weather.getTimezone(), "EEE");
    }

    /** The hour and the first minute digit now in the zone. */
    private static String zoneTime(String zone) {
        return WeatherUtils.formatTime(System.currentTimeMillis(), zone, "HH:mm").substring(0, 3);
    }

    private void store(String addressId, WeatherEntity weather) {
        // Stamped with the current time, which the refresh test later compares against.
        weather.setUpdatedTime(System.currentTimeMillis());
        ApplicationModules.getInstance().saveWeatherData(context, addressId, weather);
    }

    /**
     * The stub service's forecast for the address; a zone given replaces its time zone, and its
     * offset becomes one that fits neither place.
     */
    private WeatherEntity weather(Address address, String zone) throws Exception {
        // For Paris the request path is /forecast/48.85,2.35, built from the address's
        // coordinates.
        try (InputStream in = new URL(url + "/forecast/" + address.getLatitude() + "," + address.getLongitude()).openStream()) {
            // The \A delimiter makes next() return the whole response body as one token.
            JsonObject json = JsonParser.parseString(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next())
                    .getAsJsonObject();
            if (zone != null) {
                json.addProperty("timezone", zone);
                json.addProperty("offset", 3);
            }
            return new Gson().fromJson(json, WeatherEntity.class);
        }
    }

    private static void await(Callable<Boolean> condition) {
        try {
            // Polls up to 500 times, 20 ms apart, about 10 seconds; each round runs WidgetService
            // for one recorded start, since the shadow only records startService calls, then idles
            // the main looper so updates the service posts are applied.
            for (int i = 0; i < 500 && !condition.call(); i++) {
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                if (started != null) {
                    Robolectric.buildService(WidgetService.class, started).create().startCommand(0, 1);
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // The final check turns a timeout into a failure, and exceptions from the condition or
            // the service are rethrown as AssertionError.
            assertTrue(condition.call());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

/*
 * Robolectric tests that drive RadarActivity through its real layout and read back what its
 * WebView last loaded. setUp saves a radar server URL and two addresses in preferences. open
 * starts the screen with an ADDRESS_NAME extra. click and pick simulate taps, and each one drains
 * the main looper so posted work finishes before any assertion. page builds the URL the activity
 * is expected to compose from coordinates, the pixels left for the map and the overlay type.
 * RadarConfig.useHtmlContent is static and shared by all tests, so tearDown resets it.
 */
package com.torraria.weather.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ggmedia.weather.forecast.R;
import com.torraria.weather.database.ApplicationModules;
import com.torraria.weather.database.PreferenceHelper;
import com.torraria.weather.models.Location.Address;
import com.torraria.weather.utils.radar.RadarConfig;
import com.torraria.weather.weather.ForecastType;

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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RadarActivityTest {
    /**
     * Saved as RADAR_SERVER_URL in setUp; expected URLs and the script path are built on it, so
     * the tests check that the activity prefixes its requests with whatever that preference holds.
     */
    private static final String SERVER = "http://radar.test/map";
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        PreferenceHelper.saveStringSPR("RADAR_SERVER_URL", SERVER, context);
        // Two stored addresses let tests show that coordinates are chosen by name; Rome is left
        // out so one test can open a name that is not stored yet.
        ApplicationModules.addAddress(context, new Address("Paris, France", 48.85, 2.35));
        ApplicationModules.addAddress(context, new Address("Oslo, Norway", 59.91, 10.75));
    }

    @After
    public void tearDown() {
        // The flag is static, so a test that sets it would otherwise push every later test onto
        // the HTML path.
        RadarConfig.useHtmlContent = false;
    }

    /** Starts the screen as MainActivity.showWeatherRadar does; the stand-in ad fails meanwhile. */
    private RadarActivity open(String addressName) {
        Intent intent = new Intent(context, RadarActivity.class).putExtra("ADDRESS_NAME", addressName);
        // setup() runs the activity through create, start and resume; the idle afterwards lets
        // posted layout and load work run before the caller reads the WebView.
        RadarActivity activity = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String loaded(RadarActivity activity) {
        // The shadow records whatever was last passed to loadUrl, including the javascript: URL a
        // type change sends, so one helper checks both full loads and in-place script calls.
        return shadowOf(activity.<android.webkit.WebView>findViewById(R.id.web_view_radar)).getLastLoadedUrl();
    }

    private static String text(RadarActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(RadarActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void pick(RadarActivity activity, String title) {
        // The drop menu is opened first so the type rows exist; every row whose text equals title
        // is clicked, and the looper is idled once after the loop.
        click(activity, R.id.btn_drop_menu_radar);
        LinearLayout rows = activity.findViewById(R.id.ll_radar_types);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(title)) {
                rows.getChildAt(i).performClick();
            }
        }
        idle();
    }

    /**
     * The height is 470 - 24 - 56 = 390; radarLeavesRoomForALoadedAd expects 340 once the ad
     * shows.
     */
    private static String page(String lat, String lon, String type) {
        // 320 x 470 px mdpi screen, 24 dp status bar, 56 dp title, no ad.
        return SERVER + "?lat=" + lat + "&lon=" + lon + "&width=320&height=390&type=" + type;
    }

    @Test
    public void opensTheRadarPageOfTheNamedAddress() {
        RadarActivity paris = open("Paris, France");
        // With no type picked yet, the overlay is rain and the title reads Rain.
        assertEquals(page("48.85", "2.35", "rain"), loaded(paris));
        assertEquals("Paris, France", text(paris, R.id.tv_address_radar));
        assertEquals("Rain", text(paris, R.id.tv_type_radar));

        // A second activity opened on the other name proves the coordinates come from the named
        // address, not from the first one stored.
        assertEquals(page("59.91", "10.75", "rain"), loaded(open("Oslo, Norway")));
    }

    @Test
    public void htmlModeHandsPageMarkup() {
        // Set before opening so that onCreate takes the HTML path.
        RadarConfig.useHtmlContent = true;
        RadarActivity activity = open("Paris, France");
        // In HTML mode the page arrives as markup through loadDataWithBaseURL, so the data string
        // is checked instead of a URL.
        String html = shadowOf(activity.<android.webkit.WebView>findViewById(R.id.web_view_radar)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("width:320px;height:390px"));
        assertTrue(html, html.contains(SERVER + "/radar.js"));
        assertTrue(html, html.contains("showRadar('radar', 48.85, 2.35);showOverlay('rain');"));
    }

    @Test
    public void typeChangeOnALoadedPageRunsScript() {
        // With KEY_TEMPERATURE true, the overlay name sent to the page is temp_f, while the type
        // stored in preferences stays temp.
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "true", context);
        RadarActivity activity = open("Paris, France");
        // The page already loaded in open, so the type change is expected to run script on it
        // rather than reload.
        pick(activity, "Temperature");

        assertEquals("javascript:showOverlay('temp_f');", loaded(activity));
        assertEquals("temp", PreferenceHelper.getRadarType(context));
        assertEquals("Temperature", text(activity, R.id.tv_type_radar));
        assertEquals(View.GONE, activity.findViewById(R.id.fr_drop_menu_radar).getVisibility());
    }

    @Test
    public void typeChangeBeforeAPageLoadsReloads() {
        // Rome is not stored yet, so nothing loads.
        RadarActivity activity = open("Rome, Italy");
        assertNull(loaded(activity));

        // Adding the address after opening shows that picking a type looks the name up again and
        // then builds a full page URL.
        ApplicationModules.addAddress(context, new Address("Rome, Italy", 41.9, 12.5));
        pick(activity, "Satellite");
        assertEquals(page("41.9", "12.5", "satellite"), loaded(activity));
    }

    @Test
    public void menuClosesAndNeedsTheNetworkToOpen() {
        RadarActivity activity = open("Paris, France");
        click(activity, R.id.btn_drop_menu_radar);
        click(activity, R.id.iv_close_radar);
        assertEquals(View.GONE, activity.findViewById(R.id.fr_drop_menu_radar).getVisibility());

        // With no active network, tapping the menu button is expected to show a toast and leave
        // the menu hidden.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(activity, R.id.btn_drop_menu_radar);
        assertEquals(context.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.fr_drop_menu_radar).getVisibility());
    }

    @Test
    public void reloadRebuildsThePageAndBackCloses() {
        RadarActivity activity = open("Paris, France");
        // Wind is picked first so the reload is shown to keep the chosen type rather than return
        // to rain.
        pick(activity, "Wind");
        click(activity, R.id.btn_radar_reload);
        assertEquals(page("48.85", "2.35", "wind"), loaded(activity));

        click(activity, R.id.btn_back_radar);
        assertTrue(activity.isFinishing());
    }

    /** A device with an on-screen navigation bar. */
    @Implements(Resources.class)
    public static class NavigationBarDevice extends ShadowResources {
        @RealObject Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            // Only config_showNavigationBar is forced to true; every other id goes through the
            // reflector to the real method, so nothing else about the resources changes.
            return id == real.getIdentifier("config_showNavigationBar", "bool", "android")
                    || reflector(ResourcesDirect.class, real).getBoolean(id);
        }
    }

    @ForType(Resources.class)
    interface ResourcesDirect {
        @Direct
        boolean getBoolean(int id);
    }

    @Test
    @Config(qualifiers = "xxhdpi", shadows = NavigationBarDevice.class)
    public void navigationBarShrinksTheRadarByItsOwnHeight() {
        // The bar takes 144 px, 48 dp at density 3.
        int usable = context.getResources().getDisplayMetrics().heightPixels;
        // Making the real display taller than the usable area is what lets the activity notice the
        // bar.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealHeight(usable + 144);
        RadarActivity activity = open("Paris, France");
        // The first load counts the bar as hidden, and its height is the baseline.
        int hidden = Integer.parseInt(Uri.parse(loaded(activity)).getQueryParameter("height"));

        // A flags value of 0 reports the system bars as shown; the height parameter is in dp, so
        // it is expected to drop by 48 rather than 144.
        activity.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(0);
        idle();
        assertEquals(hidden - 48, Integer.parseInt(Uri.parse(loaded(activity)).getQueryParameter("height")));
    }

    @Test
    public void radarLeavesRoomForALoadedAd() {
        RadarActivity activity = open("Oslo, Norway");
        // The banner is static on ForecastType and has not loaded by now, so it stays GONE and the
        // page keeps the full 390.
        assertEquals(View.GONE, ForecastType.bannerAdView.getVisibility());
        assertEquals(page("59.91", "10.75", "rain"), loaded(activity));

        // Calling the listener directly simulates a late ad; the activity must show it and reload
        // the page 50 shorter, 390 to 340.
        ForecastType.bannerAdView.getAdListener().onAdLoaded();
        assertEquals(View.VISIBLE, ForecastType.bannerAdView.getVisibility());
        assertEquals(page("59.91", "10.75", "rain").replace("390", "340"), loaded(activity));
    }
}

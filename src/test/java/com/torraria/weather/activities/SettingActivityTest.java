/*
 * Checks the settings screen's three ways out. A remembered choice goes straight to the home page,
 * and the OK button saves the chosen units and opens the home page. Turning the lock screen on
 * waits for the overlay permission first. Every test starts from a saved place, Oslo, with a fresh
 * forecast, so the home page and widgets have data without a network.
 */
package com.torraria.weather.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ggmedia.weather.forecast.R;
import com.torraria.weather.MainActivity;
import com.torraria.weather.ScreensTestData;
import com.torraria.weather.database.PreferenceHelper;
import com.torraria.weather.models.Settings;
import com.torraria.weather.service.ServiceLockScreen;
import com.torraria.weather.utils.LockScreenManager;
import com.torraria.weather.widgets.transparent.WidgetTransparentProvider_4x1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Seeded with the current time so the stored forecast counts as fresh.
        ScreensTestData.seedPlace(context, "Oslo", System.currentTimeMillis());
    }

    @Test
    public void rememberedStartShowsHomePageOfStoredForecast() {
        // With KEY_REMEMBER at "true" the form is skipped: setup alone starts MainActivity and
        // finishes the settings activity, with no click.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Intent next = shadowOf(setting).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(setting.isFinishing());

        // The recorded intent is not run by Robolectric, so the home page is built from it here.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Oslo", ((TextView) main.findViewById(R.id.tv_home_address)).getText().toString());
        // Two rows, one for each hourly entry of the seeded forecast.
        assertEquals(2, ((ListView) main.findViewById(R.id.lv_home_forecast)).getAdapter().getCount());
    }

    @Test
    public void formStoresRemembersAndPassesOnTheAddress() {
        // The widget's place travels as the KEY_LOCATION_WIDGET extra and must come out unchanged
        // on the intent to the home page.
        Intent widgetTap = new Intent(context, SettingActivity.class).putExtra("KEY_LOCATION_WIDGET", "Oslo");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, widgetTap).setup().get();
        setting.findViewById(R.id.sw_temperature_f).performClick();
        setting.findViewById(R.id.cb_remember).performClick();
        setting.findViewById(R.id.btn_setting_ok).performClick();

        // After OK three stores must agree: the Settings object, KEY_TEMPERATURE as text, and
        // KEY_REMEMBER set by the ticked checkbox.
        Settings settings = PreferenceHelper.getObjectSPR("KEY_SETTINGS", Settings.class, context);
        assertTrue(settings.isTemperatureF);
        // KEY_TEMPERATURE "true" means Fahrenheit, the same flag the home page reads.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_TEMPERATURE", context));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_REMEMBER", context));
        assertEquals("Oslo", shadowOf(setting).getNextStartedActivity().getStringExtra("KEY_LOCATION_WIDGET"));
    }

    @Test
    public void notRememberedStillAppliesTheUnitToHomeRowsAndWidgets() {
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
        // A 4x1 transparent widget exists before OK, so the test can see whether OK refreshes it.
        int widget = host.createWidget(WidgetTransparentProvider_4x1.class, R.layout.view_widget_empty);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.sw_temperature_f).performClick();
        setting.findViewById(R.id.btn_setting_ok).performClick();

        // The remember box is left unticked, so nothing is stored under KEY_REMEMBER and the form
        // shows again on the next start.
        assertNull(PreferenceHelper.getStringKey("KEY_REMEMBER", context));
        // The stored forecast is in °F and the chosen unit is °F, so the first hour shows 50
        // unconverted; in °C it would read 10.
        assertEquals("50", ((TextView) host.getViewFor(widget).findViewById(R.id.tv_temp)).getText().toString());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
        ListView list = main.findViewById(R.id.lv_home_forecast);
        // getView with a null view builds a fresh row from the adapter, without depending on the
        // list's layout.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("50", ((TextView) row.findViewById(R.id.tvTemperature)).getText().toString());
    }

    @Test
    public void lockScreenWaitsForOverlayPermissionThenStarts() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.sw_lock_screen).performClick();
        setting.findViewById(R.id.btn_setting_ok).performClick();
        // While overlay drawing is not allowed, OK only asks for that permission and starts
        // nothing else, which the null below confirms.
        Intent ask = shadowOf(setting).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertNull(shadowOf(setting).getNextStartedActivity());

        // Overlays are allowed before the result is delivered, so the result handler goes on to
        // start the service and register the lock screen.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(setting).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(setting).getNextStartedService().getComponent().getClassName());
        assertTrue(LockScreenManager.getInstance().isRegistered(setting));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", context));
        // Unregisters so the settings activity is not left registered with the manager after this
        // test.
        LockScreenManager.getInstance().unregister(setting);
    }
}

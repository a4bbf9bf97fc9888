/*
 * Runs once as a gate in front of MainActivity: a stored KEY_REMEMBER of "true" skips the form
 * entirely. Otherwise the form is prefilled from KEY_SETTINGS, and OK either stores at once or
 * first detours through the draw-over-apps request, whose answer decides whether the lock screen
 * is saved as on. saveSettings then writes each key and switches the notifications, the
 * lock-screen service and the screen-off watch. It always ends by opening MainActivity and
 * finishing, so this screen does not stay in the back stack.
 */
package com.torraria.weather.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.Toast;

import com.ggmedia.weather.forecast.R;
import com.torraria.weather.MainActivity;
import com.torraria.weather.base.BaseActivity;
import com.torraria.weather.database.PreferenceHelper;
import com.torraria.weather.models.Settings;
import com.torraria.weather.service.ServiceLockScreen;
import com.torraria.weather.utils.LockScreenManager;
import com.torraria.weather.utils.NotificationChecker;
import com.torraria.weather.utils.NotificationHelper;
import com.torraria.weather.utils.WeatherUtils;

/**
 * The launcher and the widgets' tap target. With remembered settings it goes straight on to
 * MainActivity; otherwise it shows the five settings and a remember choice, stores and applies
 * them, then goes on. The String extra "KEY_LOCATION_WIDGET" is passed on.
 */
public class SettingActivity extends BaseActivity {

    private Switch swTimeFormat12h, swTemperatureF, swDailyNotification, swOngoingNotification, swLockScreen;
    private CheckBox cbRemember;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored as the string "true"; a missing key parses as false, so a first launch shows the
        // form.
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", this))) {
            openMainActivity();
            // Returns before setContentView, so no view field is set on this path.
            return;
        }
        setContentView(R.layout.activity_setting);
        swTimeFormat12h = findViewById(R.id.sw_time_format_12h);
        swTemperatureF = findViewById(R.id.sw_temperature_f);
        swDailyNotification = findViewById(R.id.sw_daily_notification);
        swOngoingNotification = findViewById(R.id.sw_ongoing_notification);
        swLockScreen = findViewById(R.id.sw_lock_screen);
        cbRemember = findViewById(R.id.cb_remember);

        // The form starts from the settings chosen last time, when there are any.
        Settings settings = PreferenceHelper.getObjectSPR("KEY_SETTINGS", Settings.class, this);
        // With nothing stored, every switch starts unchecked.
        if (settings != null) {
            swTimeFormat12h.setChecked(settings.isTimeFormat12);
            swTemperatureF.setChecked(settings.isTemperatureF);
            swDailyNotification.setChecked(settings.isDailyNotification);
            swOngoingNotification.setChecked(settings.isOngoingNotification);
            swLockScreen.setChecked(settings.isLockScreen);
        }

        findViewById(R.id.btn_setting_ok).setOnClickListener(v -> {
            // The lock screen needs the draw-over-apps permission first; the answer comes back
            // in onActivityResult.
            if (swLockScreen.isChecked() && !WeatherUtils.hasLockScreenPermission(this)) {
                WeatherUtils.requestLockScreenPermission(this);
            } else {
                saveSettings(swLockScreen.isChecked());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored and the permission itself is checked, so a refusal saves the
        // lock screen as off while the other choices still apply.
        if (requestCode == WeatherUtils.REQUEST_LOCK_SCREEN_PERMISSION) {
            saveSettings(WeatherUtils.hasLockScreenPermission(this));
        }
    }

    /**
     * Stores KEY_SETTINGS, the time format, the unit and, when remembered, KEY_REMEMBER; applies
     * the notifications and the lock screen as the drawer's switches do, which store their own
     * keys; redraws the widgets, then opens MainActivity.
     */
    private void saveSettings(boolean isLockScreen) {
        // KEY_SETTINGS keeps the whole form so that the next showing is prefilled from it.
        Settings settings = new Settings();
        settings.isTimeFormat12 = swTimeFormat12h.isChecked();
        settings.isTemperatureF = swTemperatureF.isChecked();
        settings.isDailyNotification = swDailyNotification.isChecked();
        settings.isOngoingNotification = swOngoingNotification.isChecked();
        settings.isLockScreen = isLockScreen;
        PreferenceHelper.saveObjectSPR("KEY_SETTINGS", settings, this);

        // The time format and the unit are also stored as single booleans under their own keys.
        PreferenceHelper.saveBooleanSPR("KEY_FORMAT_TIME_12H", settings.isTimeFormat12, this);
        PreferenceHelper.saveBooleanSPR("KEY_TEMPERATURE", settings.isTemperatureF, this);
        // Only ever writes "true"; unchecking the box leaves an earlier value in place.
        if (cbRemember.isChecked()) {
            PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", this);
        }

        // Without notification permission nothing is scheduled, shown or stored, only the toast.
        if (new NotificationChecker(this).isAllowed()) {
            if (settings.isDailyNotification) {
                NotificationHelper.enableDailyNotification(this);
            } else {
                NotificationHelper.disableDailyNotification(this);
            }
            PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION", settings.isDailyNotification, this);
            if (settings.isOngoingNotification) {
                NotificationHelper.showOngoingNotification(this);
            } else {
                NotificationHelper.cancelOngoingNotification(this);
            }
            PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", settings.isOngoingNotification, this);
        } else if (settings.isDailyNotification || settings.isOngoingNotification) {
            // The toast appears only when a notification was asked for but cannot be shown.
            Toast.makeText(this, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }

        // Stored whether or not notifications are allowed.
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, this);
        if (settings.isLockScreen) {
            Toast.makeText(this, R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
            startService(new Intent(this, ServiceLockScreen.class));
            // Registered only once, so repeated saves do not add a second watch.
            if (!LockScreenManager.getInstance().isRegistered(this))
                LockScreenManager.getInstance().register(this);
        } else {
            // Stops the service and the watch without checking that they were started.
            stopService(new Intent(this, ServiceLockScreen.class));
            LockScreenManager.getInstance().unregister(this);
        }

        // The widgets redraw with the time format and unit just stored.
        WeatherUtils.refreshWidgets(this);
        openMainActivity();
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // The widget's address key is read from this activity's own intent and passed on
        // unchanged.
        String addressKey = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        if (addressKey != null) {
            intent.putExtra("KEY_LOCATION_WIDGET", addressKey);
        }
        // With a MainActivity already running, these flags clear what is above it and hand it the
        // intent through onNewIntent instead of starting another.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Finishing removes this screen, so back from MainActivity does not return to the form.
        finish();
    }
}

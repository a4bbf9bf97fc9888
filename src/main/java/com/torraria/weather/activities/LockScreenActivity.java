/*
 * Draws the clock from the current time on every resume and on each minute tick, and draws the
 * weather once from the forecast stored for the current address. The tick receiver is registered
 * only between onResume and onPause. The unlock broadcast goes out only when the activity is truly
 * finishing, as after the close button.
 */
package com.torraria.weather.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ggmedia.weather.forecast.R;
import com.torraria.weather.database.ApplicationModules;
import com.torraria.weather.models.Location.Address;
import com.torraria.weather.models.weather.DataHour;
import com.torraria.weather.models.weather.WeatherEntity;
import com.torraria.weather.utils.NotificationHelper;
import com.torraria.weather.utils.WeatherUtils;
import com.utility.UtilsLib;

/**
 * Shown after the screen goes off while the lock screen is on: the time, the date and the current
 * address's weather. Closing it sends "com.torraria.forecast.unlock". Not a BaseActivity, so it
 * does not become the app's current context.
 */
public class LockScreenActivity extends AppCompatActivity {

    private TextView tvTime, tvDate;

    /**
     * ACTION_TIME_TICK arrives once a minute and only to receivers registered in code, hence
     * registerReceiver here rather than in the manifest.
     */
    private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showTime();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setShowWhenLocked exists from API 27; older versions use the window flag for the same
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        setContentView(R.layout.activity_lock_screen);
        tvTime = findViewById(R.id.tv_lock_time);
        tvDate = findViewById(R.id.tv_lock_date);
        findViewById(R.id.btn_lock_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Read once; the weather is not refreshed while the screen stays open.
        showWeather();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drawn at once so the clock is right before the first tick, which may be up to a minute
        // away.
        showTime();
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    protected void onPause() {
        // Matches the registration in onResume; every resume registers it again.
        unregisterReceiver(timeTickReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Destruction for a configuration change is not a close, so only a finishing activity
        // sends the broadcast; setPackage keeps it inside this app.
        if (isFinishing()) {
            sendBroadcast(new Intent("com.torraria.forecast.unlock").setPackage(getPackageName()));
        }
        super.onDestroy();
    }

    private void showTime() {
        long now = System.currentTimeMillis();
        // For 19:05 this gives "07:05 PM" with the 12-hour setting, else "19:05".
        tvTime.setText(UtilsLib.getDateTime(now, WeatherUtils.is12HourFormat(this) ? "hh:mm a" : "HH:mm"));
        tvDate.setText(UtilsLib.getDateTime(now, "EEEE, MMMM d"));
    }

    /**
     * Leaves the weather views empty when no forecast of the current address is stored.
     */
    private void showWeather() {
        Address address = ApplicationModules.getCurrentAddress(this);
        WeatherEntity weather = NotificationHelper.getWeather(this, address);
        if (weather == null) {
            return;
        }
        DataHour now = weather.getCurrently();
        ((ImageView) findViewById(R.id.iv_lock_weather)).setImageResource(WeatherUtils.getWeatherIcon(now.getIcon()));
        ((TextView) findViewById(R.id.tv_lock_temperature)).setText(WeatherUtils.formatTemperature(this, now.getTemperature()));
        ((TextView) findViewById(R.id.tv_lock_summary)).setText(WeatherUtils.translateSummary(now.getSummary(), this));
        ((TextView) findViewById(R.id.tv_lock_address)).setText(address.getFormatted_address());
    }
}

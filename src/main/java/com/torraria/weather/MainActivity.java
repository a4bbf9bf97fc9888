/*
 * Hosts one page at a time in the container, swapping the locations page and a home page built
 * from addressKey through the drawer's callback. The address key comes from the launching intent,
 * from saved state on re-creation, or from a later intent or call to showHomePage, and every home
 * page is rebuilt from it. The activity also brokers two permissions: the location request started
 * on first creation, and the draw-over-apps answer routed back to the drawer's lock-screen switch.
 * A static instance lets other code reach the live activity.
 */
package com.torraria.weather;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.widget.CompoundButton;

import com.ggmedia.weather.forecast.R;
import com.torraria.weather.base.BaseActivity;
import com.torraria.weather.fragments.HomeFragment;
import com.torraria.weather.fragments.LocationsFragment;
import com.torraria.weather.fragments.NavigationDrawerFragment;
import com.torraria.weather.models.Location.Address;
import com.torraria.weather.news.WeatherNewsDialog;
import com.torraria.weather.news.WeatherNewsHelper;
import com.torraria.weather.radar.RadarActivity;
import com.torraria.weather.utils.LockScreenManager;
import com.torraria.weather.utils.WeatherUtils;
import com.torraria.weather.weather.ForecastType;
import com.torraria.weather.weather.presenter.LockSettingsListener;

/**
 * The main screen: the navigation drawer over the home page (position 1) or the locations page
 * (position 0). An intent with the String extra "KEY_LOCATION_WIDGET" (an address id, or a
 * formatted address as the widgets send) shows that address's home page.
 */
public class MainActivity extends BaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, LockSettingsListener {

    private static final int REQUEST_LOCATION_PERMISSION = 1002;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so a
     * newer activity created before the old one is destroyed keeps its place.
     */
    private static MainActivity instance;

    /**
     * While true, the drawer's daily news switch turns the news off without its dialog, once.
     */
    public boolean newsTurnOffConfirmed = false;

    /**
     * Found in the layout in onCreate; showHomePage goes through it, so it needs onCreate to have
     * run.
     */
    private NavigationDrawerFragment navigationDrawerFragment;
    // The drawer, which hands itself in to hear the outcome of the overlay-permission request
    private LockSettingsListener lockSettingsListener;
    // The address shown on the home page; null means the first address
    private String addressKey;

    /**
     * Null before the first onCreate and after the last one is destroyed, so callers must check.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first: fragments capture the instance when they are constructed, also on restore.
        instance = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Lets the drawer report lock-screen changes to updateLockScreen.
        navigationDrawerFragment.setLockSettingsListener(this);
        // The menu icon is set before the toggle is built: its indicator is off and puts back the
        // icon it found. A tap opens the drawer unless a page has locked it closed.
        toolbar.setNavigationIcon(new DrawerArrowDrawable(toolbar.getContext()));
        navigationDrawerFragment.setUp(R.id.navigation_drawer, drawerLayout, toolbar);
        // Replaces the toggle's own click handling so that a locked drawer stays shut: with
        // LOCK_MODE_LOCKED_CLOSED the tap does nothing.
        toolbar.setNavigationOnClickListener(v -> {
            if (drawerLayout.getDrawerLockMode(GravityCompat.START) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        // Paired with the unregister call in onDestroy, so it lasts the activity's whole life.
        WeatherNewsHelper.registerScreenStateReceiver(this);

        // Only a fresh start builds a page and asks for location, so a rotation neither replaces
        // the restored page nor repeats the permission prompt.
        if (savedInstanceState == null) {
            addressKey = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
            // Position 1 is the home page, built from the key just read; a null key shows the
            // first address.
            onNavigationDrawerItemSelected(1);
            // The current address is the device's location, which needs the user's permission.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Both levels are asked for, but the answer handler looks only at the first
                // result, the fine location.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            }
        } else {
            // The shown page is restored by the fragment manager.
            addressKey = savedInstanceState.getString("KEY_LOCATION_WIDGET");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent calls see this intent's extras rather than those of the
        // intent that first started the activity.
        setIntent(intent);
        String key = intent.getStringExtra("KEY_LOCATION_WIDGET");
        if (key != null) {
            showHomePage(key);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible, so the news can appear on a return to the app
        // as well as at launch.
        refreshNews(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key the intent uses, which onCreate reads back on re-creation.
        outState.putString("KEY_LOCATION_WIDGET", addressKey);
    }

    @Override
    protected void onDestroy() {
        WeatherNewsHelper.unregisterScreenStateReceiver(this);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Back from the locations page returns to the home page.
     */
    @Override
    public void onBackPressed() {
        // The locations page is committed without a back stack entry, so back is handled here
        // instead of by the fragment manager.
        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof LocationsFragment) {
            showHomePage(addressKey);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        Fragment page;
        if (position == 0) {
            page = new LocationsFragment();
        } else {
            page = HomeFragment.newInstance(addressKey);
        }
        // replace removes the current page, so the container holds one page at a time.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, page).commit();
    }

    /**
     * Shows the home page of the address with this id (or formatted address), through the drawer
     * so that its selected position follows.
     */
    public void showHomePage(String addressKey) {
        // Set before the drawer is asked, because onNavigationDrawerItemSelected builds the home
        // page from this field.
        this.addressKey = addressKey;
        navigationDrawerFragment.selectItem(1, false);
    }

    public void setLockSettingsListener(LockSettingsListener lockSettingsListener) {
        this.lockSettingsListener = lockSettingsListener;
    }

    /**
     * The lock screen was turned on or off from the drawer; when off, the screen-off watch stops.
     */
    @Override
    public void updateLockScreen(boolean enabled, String sender) {
        // The isRegistered check keeps unregister from running when the watch was never started;
        // the sender is not used here.
        if (!enabled && LockScreenManager.getInstance().isRegistered(this)) {
            LockScreenManager.getInstance().unregister(this);
        }
    }

    /**
     * Shows the daily weather news when it is due, there is an address to show and the screen can
     * still take a dialog. Every caller passes false; the flag changes nothing.
     */
    public void refreshNews(boolean flag) {
        // Showing a DialogFragment after state is saved throws IllegalStateException, so the news
        // waits for the next onStart.
        if (getSupportFragmentManager().isStateSaved()) {
            return;
        }
        // A null key asks for the first address, so the news needs at least one address, current
        // or saved.
        if (WeatherNewsHelper.shouldShowWeatherNews(this) && HomeFragment.findAddress(this, null) != null) {
            WeatherNewsHelper.markWeatherNewsShownToday(this);
            WeatherNewsDialog.newInstance().show(getSupportFragmentManager(), "weather_news");
        }
    }

    /**
     * Opens the radar of the address shown on the home page.
     */
    public void showWeatherRadar() {
        Intent intent = new Intent(this, RadarActivity.class);
        // With no address the radar opens without ADDRESS_NAME.
        Address address = HomeFragment.findAddress(this, addressKey);
        if (address != null) {
            intent.putExtra("ADDRESS_NAME", address.getFormatted_address());
        }
        startActivity(intent);
    }

    /**
     * With the location granted, the current address joins the address list and the home page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, the fine location, counts; a denial or a cancelled request (empty
        // results) changes nothing.
        if (requestCode == REQUEST_LOCATION_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ForecastType.locationForecast.update();
            // Rebuilds the home page with the same key so that it picks up the newly known current
            // address.
            showHomePage(addressKey);
        }
    }

    /**
     * The answer to the draw-over-apps request the lock-screen switch made goes back to that
     * switch: it is unchecked quietly and, with the permission granted, checked again, so that its
     * own listener turns the lock screen on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without a registered switch the answer is dropped; SettingActivity handles the same
        // request code on its own.
        if (requestCode == WeatherUtils.REQUEST_LOCK_SCREEN_PERMISSION && lockSettingsListener != null) {
            lockSettingsListener.updateLockScreen(false, "LOCK_SETTINGS");
            if (WeatherUtils.hasLockScreenPermission(this)) {
                ((CompoundButton) findViewById(R.id.tg_lock_screen)).setChecked(true);
            }
        }
    }
}

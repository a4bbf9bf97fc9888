/*
 * Runs the app's navigation drawer: it builds the menu rows and settings toggles, turns each
 * toggle change into saved preferences and side effects, and keeps the toggles in step with
 * outside changes. Those side effects are notifications, widget refreshes, the lock-screen service
 * and ForecastType updates. Outside changes arrive through an unlock broadcast, an EventBus news
 * event, LockSettingsListener calls and ForecastType callbacks. Programmatic changes to the
 * lock-screen toggle are hidden from its listener through the shared suppressListeners flag. The
 * host must implement NavigationDrawerCallbacks and be a MainActivity, and it must call setUp
 * before drawer-dependent clicks or menu items are handled.
 */
package com.torraria.weather.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.torraria.weather.AppConfig;
import com.torraria.weather.MainActivity;
import com.torraria.weather.custom.CustomUnitSettingsDialog;
import com.torraria.weather.database.PreferenceHelper;
import com.torraria.weather.models.Event;
import com.torraria.weather.models.Settings;
import com.torraria.weather.news.WeatherNewsHelper;
import com.torraria.weather.service.ServiceLockScreen;
import com.torraria.weather.utils.AppLinks;
import com.torraria.weather.utils.LockScreenManager;
import com.torraria.weather.utils.NotificationChecker;
import com.torraria.weather.utils.NotificationHelper;
import com.torraria.weather.utils.WeatherUtils;
import com.torraria.weather.weather.ForecastType;
import com.torraria.weather.weather.presenter.LockSettingsListener;
import com.torraria.weather.widget_guide.AppWidgetsGuideActivity;
import com.ggmedia.weather.forecast.R;
import com.google.gson.reflect.TypeToken;
import com.tohsoft.lib.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends BaseFragment implements View.OnClickListener, LockSettingsListener {

    /**
     * Static, so every instance shares the layout and drawer view from the most recent setUp call;
     * both are null until then.
     */
    public static DrawerLayout mDrawerLayout;
    public static View mDrawerView;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private static ActionBarDrawerToggle mDrawerToggle;

    /**
     * Bound in setupViews, which onCreateView calls; onResume, the receivers and the ForecastType
     * callbacks all dereference them, so they rely on the view having been created.
     */
    private ToggleButton lockScreenToggle, notificationToggle, temperatureToggle, ongoingNotificationToggle, timeFormatToggle, dailyNewsToggle, hideBgToggle;
    // Set before a programmatic change of a toggle so that its listener ignores that change
    private boolean suppressListeners = false;
    /**
     * Created in onCreate; its isAllowed() result decides whether the two notification toggles act
     * or only show a toast.
     */
    private NotificationChecker notificationChecker;
    /**
     * The lock-screen toggle listener and the turn-off dialog call this without checking for null,
     * so it must be set before the user can change that toggle.
     */
    private LockSettingsListener lockSettingsListener;
    /**
     * Holds the sender string passed to the latest updateLockScreen call.
     */
    private String currentTitle;
    /**
     * Index 1 is what the Home row selects and 0 what the Location row selects; the value survives
     * recreation through onSaveInstanceState and onCreate.
     */
    private int mCurrentSelectedPosition = 1;
    /**
     * Loaded in onCreate and set to true, and saved, the first time the drawer is opened.
     */
    private boolean mUserLearnedDrawer;

    private View fullVersionLayout;
    private View rootView;
    /**
     * The receiver is registered on this exact object in onCreate and unregistered from it in
     * onDestroy.
     */
    private MainActivity mainActivity;
    /**
     * The host activity, cast in onAttach and cleared in onDetach; selectItem checks it for null.
     */
    private NavigationDrawerCallbacks mCallbacks;

    public void setLockSettingsListener(LockSettingsListener lockSettingsListener) {
        this.lockSettingsListener = lockSettingsListener;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the lock-screen listener checks this flag. If the notification, ongoing, news or
        // hide-background toggles change value here, their listeners still run. For example, the
        // notification toggle going from off to on calls enableDailyNotification and saves "true".
        suppressListeners = true;
        notificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        dailyNewsToggle.setChecked(WeatherNewsHelper.isWeatherNewsEnabled(getContext()));
        hideBgToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", getActivity()));
        // Lowered again in case the lock-screen toggle already matched, because its listener then
        // never ran to clear the flag.
        suppressListeners = false;
    }

    /**
     * The receiver and EventBus registration made here are undone in onDestroy(), so the two methods must
     * stay paired.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getContext() here is BaseActivity's current context, not necessarily this fragment's
        // host.
        notificationChecker = new NotificationChecker(getContext());
        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to false when the key has never been written.
        mUserLearnedDrawer = sp.getBoolean("navigation_drawer_learned", false);

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        }

        // Throws ClassCastException if the host is not a MainActivity.
        mainActivity = (MainActivity) getActivity();
        // Registered on mainActivity, and onDestroy() unregisters from that same object. Unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        mainActivity.registerReceiver(unlockReceiver, new IntentFilter("com.torraria.forecast.unlock"));

        // Needed so onOptionsItemSelected is called and can hand items to mDrawerToggle.
        setHasOptionsMenu(true);

        // EventBus accepts a subscriber only if it has at least one @Subscribe method, which
        // onMessageEvent supplies.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy() and mirrors the two registrations made in onCreate.
        mainActivity.unregisterReceiver(unlockReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Delivered on the main thread, so the toggle is updated from the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        if (event == Event.WEATHER_NEWS_STATUS_CHANGED) {
            // The event can arrive after onCreate but before onCreateView has bound the toggle.
            // Setting it to the stored state makes its listener see a matching state and do
            // nothing, for example checked with news enabled.
            if (dailyNewsToggle != null)
                dailyNewsToggle.setChecked(WeatherNewsHelper.isWeatherNewsEnabled(getContext()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads back.
        outState.putInt("selected_navigation_drawer_position", mCurrentSelectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        setHasOptionsMenu(true);

        // Must follow the inflate, since setupViews looks every view up through rootView.
        setupViews();

        //listener for Activity update
        mainActivity.setLockSettingsListener(this);

        return rootView;
    }

    public void setupViews() {
        TextView tvVersion = rootView.findViewById(R.id.tv_version);
        try {
            // Any failure here is swallowed, leaving the version label as inflated.
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String version = pInfo.versionName;
            tvVersion.setText(getResources().getString(R.string.app_version) + " " + version);
        } catch (Exception e) {
        }

        LinearLayout navigationLayout = rootView.findViewById(R.id.llNavigation);
        LinearLayout homeLayout = rootView.findViewById(R.id.llHome);
        LinearLayout shareLayout = rootView.findViewById(R.id.llShare);
        LinearLayout rateLayout = rootView.findViewById(R.id.llRate);
        LinearLayout feedbackLayout = rootView.findViewById(R.id.llfeedback);
        LinearLayout reportProblemLayout = rootView.findViewById(R.id.ll_report_problem);
        LinearLayout moreAppLayout = rootView.findViewById(R.id.llMoreApp);
        LinearLayout locationLayout = rootView.findViewById(R.id.llLocation);
        LinearLayout getFullVersionLayout = rootView.findViewById(R.id.ll_get_full_version);
        LinearLayout weatherRadarLayout = rootView.findViewById(R.id.llWeatherRadar);
        LinearLayout weatherWidgetsLayout = rootView.findViewById(R.id.ll_weather_widgets);
        LinearLayout unitSettingsLayout = rootView.findViewById(R.id.ll_unit_settings);


        fullVersionLayout = rootView.findViewById(R.id.rl_get_full_version);
        temperatureToggle = rootView.findViewById(R.id.tgTemperature);
        timeFormatToggle = rootView.findViewById(R.id.tg_time_format_menu);
        lockScreenToggle = rootView.findViewById(R.id.tg_lock_screen);
        notificationToggle = rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = rootView.findViewById(R.id.tg_notifi_ongoing);
        dailyNewsToggle = rootView.findViewById(R.id.tg_daily_weather_news);
        hideBgToggle = rootView.findViewById(R.id.tg_hide_bg);

        //hide Weather Radar for SDK < 19
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            weatherRadarLayout.setVisibility(View.GONE);

        locationLayout.setOnClickListener(this);
        navigationLayout.setOnClickListener(this);
        homeLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        reportProblemLayout.setOnClickListener(this);
        rateLayout.setOnClickListener(this);
        moreAppLayout.setOnClickListener(this);
        getFullVersionLayout.setOnClickListener(this);
        weatherRadarLayout.setOnClickListener(this);
        weatherWidgetsLayout.setOnClickListener(this);
        unitSettingsLayout.setOnClickListener(this);


        // Load the saved settings
        Settings setting = PreferenceHelper.getObjectSPR("KEY_SETTINGS", new TypeToken<Settings>() {
        }.getType(), getContext());

        // With nothing stored, a default Settings object supplies the initial toggle states.
        if (setting == null) {
            setting = new Settings();
        }

        // False when the key is absent. It also controls whether the temperature and time-format
        // listeners save anything: when false, those toggles flip on screen but write nothing.
        final boolean isRemember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));

        // This runs before any listener is attached, so these setChecked calls have no side
        // effects. The isRemember block below sets ongoingNotificationToggle again, so only the
        // clickability chosen here lasts.
        if (notificationChecker.isAllowed()) {
            notificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            notificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }

        // In this branch, time format, temperature and ongoing are read as parsed text, while
        // notification and lock screen are read as booleans.
        if (isRemember) {
            timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
            temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", getActivity())));
            notificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION", getActivity()));
            ongoingNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", getActivity())));
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        } else {
            timeFormatToggle.setChecked(setting.isTimeFormat12);
            temperatureToggle.setChecked(setting.isTemperatureF);
            notificationToggle.setChecked(setting.isDailyNotification);
            ongoingNotificationToggle.setChecked(setting.isOngoingNotification);
            lockScreenToggle.setChecked(setting.isLockScreen);
        }

        // The unit is saved before ForecastType.temperatureType.update(). If that update reaches
        // onTemperatureUnitChanged, the toggle is set to the value it already has, so this
        // listener does not run a second time.
        temperatureToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isRemember) {
                if (isChecked) {
                    PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "true", getActivity());
                } else {
                    PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "false", getActivity());
                }
                // Re-posts the ongoing notification only while it is switched on, so it can
                // reflect the new unit.
                if (ongoingNotificationToggle.isChecked()) {
                    NotificationHelper.showOngoingNotification(getContext());
                }
                WeatherUtils.refreshWidgets(getContext());
                ForecastType.temperatureType.update();

            }
        });

        // Same pattern as the temperature toggle, except the widgets and notifiers are updated
        // before the ongoing notification.
        timeFormatToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isRemember) {
                if (isChecked) {
                    PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", getActivity());
                } else {
                    PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", getActivity());
                }
                WeatherUtils.refreshWidgets(getContext());
                ForecastType.timeFormatType.update();
                if (ongoingNotificationToggle.isChecked()) {
                    NotificationHelper.showOngoingNotification(getContext());
                }

            }
        });

        lockScreenToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            //ignore check suppress
            if (suppressListeners) {
                suppressListeners = false;
                return;
            }


            // Unchecking saves nothing by itself; the dialog either turns the lock screen off or
            // puts the toggle back on.
            if (!isChecked) {
                showLockScreenOffDialog();
            } else {
                if (WeatherUtils.hasLockScreenPermission(getActivity())) {

                    // The preference is saved and the listener told before the service is started.
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                    lockSettingsListener.updateLockScreen(true, "LOCK_SETTINGS");

                    startLockScreen();
                } else {
                    // The toggle stays checked on screen; the raised flag makes the next change of
                    // this toggle skip this listener.
                    suppressListeners = true;
                    WeatherUtils.requestLockScreenPermission(getActivity());
                }
            }
        });

        notificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {

            // The flag is not checked here, so programmatic changes also enable or disable the
            // daily notification. When notifications are not allowed, the toggle keeps its new
            // position and only a toast is shown.
            if (notificationChecker.isAllowed()) {
                if (isChecked) {
                    NotificationHelper.enableDailyNotification(getContext());
                    // Saved as text, matching the Boolean.parseBoolean read in onResume.
                    PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", getActivity());
                } else {
                    NotificationHelper.disableDailyNotification(getContext());
                    PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "false", getActivity());
                }
            } else {
                Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
        });

        ongoingNotificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (notificationChecker.isAllowed()) {
                if (isChecked) {
                    NotificationHelper.showOngoingNotification(getContext());
                    // Saved as a boolean, matching the getBooleanSPR read in onResume.
                    PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
                } else {
                    NotificationHelper.cancelOngoingNotification(getContext());
                    PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
                }
            } else {
                Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
        });

        hideBgToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (isChecked) {
                PreferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", true, getActivity());
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", false, getActivity());
            }
            // The key is written before update(), so listeners that call isBgImageHidden() read
            // the new value.
            ForecastType.backgroundType.update();
        });


        // Turning the daily news off asks for confirmation unless it was already confirmed
        dailyNewsToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Acting only when the stored state differs makes setChecked(true) calls that
                // match it, such as the one in showTurnOffNewsDialog, do nothing.
                if (!WeatherNewsHelper.isWeatherNewsEnabled(getContext())) {
                    WeatherNewsHelper.setWeatherNewsEnabled(getContext(), true);
                    ((MainActivity) getContext()).refreshNews(false);
                }
            } else {
                if (WeatherNewsHelper.isWeatherNewsEnabled(getContext())) {
                    // The confirmation is used once: news is disabled and the confirmation is
                    // reset. setChecked(false) causes no re-entry because the toggle is already
                    // unchecked.
                    if (((MainActivity) getContext()).newsTurnOffConfirmed) {
                        WeatherNewsHelper.setWeatherNewsEnabled(getContext(), false);
                        dailyNewsToggle.setChecked(false);
                        ((MainActivity) getContext()).newsTurnOffConfirmed = false;
                    } else
                        showTurnOffNewsDialog();
                }
            }
        });


        // Must come after fullVersionLayout has been looked up above.
        hideFullVersionButton();
    }

    public void showTurnOffNewsDialog() {
        // Puts the toggle back on while the dialog is shown. The listener sees checked with news
        // still enabled and does nothing.
        dailyNewsToggle.setChecked(true);
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .positiveText(R.string.txt_turn_off)
                .onPositive((dialog, which) -> {
                    // News is disabled before the toggle is unchecked; in the other order the
                    // listener would still see news enabled and open this dialog again. Choosing
                    // to keep news leaves the toggle checked.
                    WeatherNewsHelper.setWeatherNewsEnabled(getContext(), false);
                    dailyNewsToggle.setChecked(false);
                })
                .negativeText(R.string.txt_keep)
                .build().show();
    }

    public void hideFullVersionButton() {
        // Only hides the row; nothing in this class shows it again.
        if (AppConfig.isFullVersion) {
            fullVersionLayout.setVisibility(View.GONE);
        }
    }

    private void startLockScreen() {

        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        // Starts the service on every call, but registers with LockScreenManager only when it is
        // not registered already.
        Intent intent = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(intent);
        if (!LockScreenManager.getInstance().isRegistered(getContext()))
            LockScreenManager.getInstance().register(getContext());
    }

    /**
     * Re-syncs toggles after the unlock broadcast. The raised flag masks only the lock-screen
     * listener; a notification change still runs its listener. The flag is lowered after, so a
     * switch that already matched does not swallow the user's next change.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            suppressListeners = true;
            lockScreenToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", getActivity())));
            notificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
            suppressListeners = false;
        }
    };

    private void showLockScreenOffDialog() {
        // Not cancelable, so the toggle is never left unchecked without a choice being made.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getContext());
        builder.setMessage(R.string.txt_off_lock_screen);

        builder.setPositiveButton(getContext().getString(R.string.txt_turn_off),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The toggle is already unchecked here; this stops the service, saves
                        // false and informs the listener.
                        getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                        lockSettingsListener.updateLockScreen(false, "LOCK_SETTINGS");
                    }
                });
        builder.setNegativeButton(getContext().getString(R.string.txt_keep),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Raising the flag first makes the listener skip this re-check. It clears
                        // the flag and returns, so neither the permission check nor the service
                        // start runs again.
                        suppressListeners = true;
                        lockScreenToggle.setChecked(true);
                    }
                });

        builder.setCancelable(false);
        builder.show();
    }

    private void showUnitSettingsDialog() {
        // Any earlier fragment tagged "dialog" is removed in the same transaction that shows the
        // new one.
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            transaction.remove(prev);
        }
        // show(transaction, tag) commits the transaction after 500 ms, so addToBackStack below has
        // already been applied when the commit happens.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CustomUnitSettingsDialog dialog = CustomUnitSettingsDialog.newInstance();
                dialog.show(transaction, "dialog");
            }
        }, 500);
        transaction.addToBackStack(null);

    }

    private void closeDrawer() {
        // mDrawerLayout is set only by setUp, so this is a no-op before then.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mDrawerView);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llHome:
                selectItem(1, true);
                closeDrawer();
                break;
            case R.id.llLocation:
                closeDrawer();
                // Locks the drawer closed.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                break;
            case R.id.ll_unit_settings:
                closeDrawer();
                showUnitSettingsDialog();
                break;
            case R.id.ll_weather_widgets:
                closeDrawer();
                startActivity(new Intent(getContext(), AppWidgetsGuideActivity.class));
                break;

            case R.id.ll_get_full_version:
                closeDrawer();
                AppLinks.openFullVersion(getContext());
                break;

            case R.id.llWeatherRadar:
                closeDrawer();
                // getContext() is BaseActivity's current context, which need not be a
                // MainActivity.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).showWeatherRadar();
                }
                break;

            case R.id.llMoreApp:
                closeDrawer();
                AppLinks.openMoreApps(getContext());
                break;
            case R.id.llShare:
                closeDrawer();
                AppLinks.shareApp(getActivity());
                break;
            case R.id.llRate:
                closeDrawer();
                WeatherUtils.rateApp(getContext());
                break;
            case R.id.llfeedback:
                closeDrawer();
                // The subject is built from the resource text, a space, ForecastType.subjectPrefix
                // and a fixed version literal; it does not use the versionName shown in
                // setupViews.
                String feedbackSubject = getString(R.string.feedback_mail_sub_str)
                        + " " + ForecastType.subjectPrefix + "7.4.1";

                String feedbackHint = getString(R.string.feedback_hint_str);

                AppUtils.sendEmail(getContext(), ForecastType.supportEmail, feedbackSubject, feedbackHint);
                break;
            case R.id.ll_report_problem:
                closeDrawer();
                String reportSubject = getString(R.string.report_incorrect_st) + " " + ForecastType.subjectPrefix + "7.4.1";
                String reportHint = getString(R.string.report_hint_str);
                AppUtils.sendEmail(getContext(), ForecastType.supportEmail, reportSubject, reportHint);
                break;

        }
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // Resolved in the host's layout; closeDrawer and selectItem close this view.
        mDrawerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                // Drawer callbacks can arrive after the fragment is removed, when getActivity()
                // would be null.
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }


                NavigationDrawerFragment.this.getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }

                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity());
                    // apply() writes asynchronously, while the in-memory flag above already blocks
                    // repeat writes.
                    sp.edit().putBoolean("navigation_drawer_learned", true).apply();
                }

                NavigationDrawerFragment.this.getActivity().invalidateOptionsMenu();
            }
        };
        // Registering the toggle lets it follow drawer slide, open and close events.
        drawerLayout.addDrawerListener(mDrawerToggle);

        // Defer code dependent on restoration of previous instance state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.setDrawerIndicatorEnabled(false);
                mDrawerToggle.syncState();
            }

        });
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);

        try {
            // The rethrow keeps the exception type and adds a message naming the required
            // interface.
            mCallbacks = (NavigationDrawerCallbacks) a;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selectItem no longer calls into a detached activity.
        mCallbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // mDrawerToggle is assigned only in setUp, so this requires setUp to have been called
        // before menu items arrive.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);

    }


    public void selectItem(int position, boolean isOpenDrawer) {
        // The position is recorded even when no callback is present, so it is still saved in
        // onSaveInstanceState.
        mCurrentSelectedPosition = position;
        // When the second argument is true and setUp has run, the drawer is closed.
        if (mDrawerLayout != null && isOpenDrawer) {
            mDrawerLayout.closeDrawer(mDrawerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * Enforced in onAttach: a host that does not implement this gets a ClassCastException.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * As in the unlock receiver, the flag is cleared right after. If the state did not change the listener
     * never ran, and the flag still ends false.
     */
    @Override
    public void updateLockScreen(boolean enabled, String sender) {
        suppressListeners = true;
        lockScreenToggle.setChecked(enabled);
        suppressListeners = false;
        currentTitle = sender;
    }

    @Override
    public void onLocationListChanged() {
        super.onLocationListChanged();
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", getActivity())));
    }

    @Override
    public void onTimeFormatChanged() {
        // Works like onTemperatureUnitChanged, for the time-format toggle and its saved value.
        super.onTimeFormatChanged();
        timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
    }

}

/*
 * Shows a weather radar map in a WebView for the address passed in the launching intent, with a
 * drop-down menu to change radar type, reload and back buttons, and a banner ad. A RadarLoader
 * attached in onCreate calls back through RadarCallback; onRadarUrlReady loads the page and
 * installs clients that swap between a progress panel and the WebView and arm a 90-second stop
 * timer. Ad load results and navigation-bar visibility changes feed updateRadarSize, which writes
 * the radar dimensions in dp into RadarUrlHelper's static fields and asks the loader to reload
 * only when the top or bottom offset actually changes.
 */
package com.torraria.weather.radar;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.torraria.weather.BuildConfig;
import com.torraria.weather.base.BaseActivity;
import com.torraria.weather.database.PreferenceHelper;
import com.torraria.weather.models.Settings;
import com.torraria.weather.models.Location.Address;
import com.torraria.weather.models.radar.RadarType;
import com.torraria.weather.radar.menu.RadarMenuView;
import com.torraria.weather.utils.AdHelper;
import com.torraria.weather.utils.DisplayUtils;
import com.torraria.weather.utils.NavigationBarHelper;
import com.torraria.weather.utils.NavigationBarHelper.NavigationBarListener;
import com.torraria.weather.utils.radar.RadarConfig;
import com.torraria.weather.utils.radar.RadarUrlHelper;
import com.torraria.weather.weather.ForecastType;
import com.ggmedia.weather.forecast.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class RadarActivity extends BaseActivity implements RadarCallback {
    @BindView(R.id.rl_progress)
    RelativeLayout rlProgress;
    @BindView(R.id.tv_address_radar)
    TextView tvAddressRadar;
    @BindView(R.id.btn_drop_menu_radar)
    LinearLayout btnDropMenuRadar;
    @BindView(R.id.fr_drop_menu_radar)
    FrameLayout frDropMenuRadar;
    @BindView(R.id.iv_drop_menu)
    ImageView ivDropMenu;
    @BindView(R.id.iv_close_radar)
    ImageView ivCloseRadar;
    @BindView(R.id.tv_type_radar)
    TextView tvTypeRadar;
    @BindView(R.id.view_title_radar)
    LinearLayout viewTitleRadar;
    @BindView(R.id.web_view_radar)
    WebView webViewRadar;
    @BindView(R.id.ll_ads_radar)
    LinearLayout llAdsRadar;
    @BindView(R.id.rl_content_radar)
    RelativeLayout rlContentRadar;
    @BindView(R.id.btn_back_radar)
    LinearLayout btnBackRadar;
    @BindView(R.id.btn_radar_reload)
    ImageView btnRadarReload;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.btn_radar_gift)
    ImageView btnRadarGift;
    @BindView(R.id.tv_progress)
    TextView tvProgress;

    /**
     * Null unless the intent extras contain ADDRESS_NAME; passed as is to the RadarLoader.
     */
    private String addressName;

    private Context activityContext;
    private RadarLoader radarLoader;
    private RadarMenuView radarMenuView;
    private InterstitialAd giftAd;

    /**
     * True while the drop menu is shown; toggleDropMenu and onRadarTypeChanged are its only
     * writers.
     */
    private boolean dropMenuOpen = false;
    /**
     * Holds the last navigation-bar state acted on, so repeated reports of the same state are
     * ignored.
     */
    private boolean navBarVisible = false;
    /**
     * Set once the first radar page or markup is handed to the WebView and not reset here;
     * afterwards a type change runs a script in the loaded page instead of reloading.
     */
    private boolean radarPageLoaded = false;

    /** Ad banner height (dp) and navigation bar offset */
    private int topOffset = 0;
    /**
     * Both offsets hold the values last applied; updateRadarSize compares against them before
     * callers update them, which is how it detects a change.
     */
    private int bottomOffset = 0;

    /**
     * Created lazily by whichever of startLoadTimeout or onPageFinished runs first, so both work
     * on the same pending task.
     */
    private android.os.Handler timeoutHandler;
    // Stops loading when the radar page takes too long.
    Runnable loadTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // It stops the load and hides the progress panel but leaves the WebView's visibility
            // as onPageStarted set it.
            if (webViewRadar != null) {
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_radar);
        ButterKnife.bind(this);

        activityContext = this;
        readAddressName();
        // The loader needs the address name, so readAddressName must run first.
        radarLoader = new RadarLoader(activityContext, addressName);
        radarLoader.attach(this);

        // Computes the initial size with no ad and no navigation bar; both offsets are still 0, so
        // this does not trigger a reload. radarLoader must already exist because updateRadarSize
        // may call it.
        updateRadarSize(0, 0);
        radarLoader.start();

        setupSystemUi();
        loadAds();
    }

    private void readAddressName() {
        Bundle bundleAddress = getIntent().getExtras();
        if (bundleAddress != null && bundleAddress.containsKey("ADDRESS_NAME")) {
            addressName = getIntent().getStringExtra("ADDRESS_NAME");
        }
    }

    @OnClick({R.id.btn_drop_menu_radar, R.id.iv_close_radar})
    void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }

    private void toggleDropMenu() {
        // Only opening needs a network connection; closing always works. Without a connection the
        // flag stays unchanged and a toast is shown.
        if (!dropMenuOpen && !UtilsLib.isNetworkConnect(activityContext)) {
            UtilsLib.showToast(activityContext, activityContext.getString(R.string.network_not_found));
            return;
        }
        dropMenuOpen = !dropMenuOpen;
        if (dropMenuOpen) {
            showDropMenu();
        } else {
            hideDropMenu();
        }
    }

    private void showDropMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);

        if (frDropMenuRadar != null) {
            // A new menu view is built on each opening; hideDropMenu removes all children, so
            // menus do not pile up.
            radarMenuView = new RadarMenuView(getContext(), this);
            frDropMenuRadar.addView(radarMenuView);
        }
    }

    private void hideDropMenu() {
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.btn_back_radar)
    void onBack() {
        onBackPressed();
    }

    @OnClick(R.id.btn_radar_reload)
    void onReload() {
        radarLoader.reloadRadar();
    }

    @OnClick(R.id.btn_radar_gift)
    void onShowGift() {
        if (giftAd != null && giftAd.isLoaded()) {
            giftAd.show();
        }
    }

    @Override
    public void onRadarTypeChanged(RadarType radarType) {
        // Reset here because the menu closes after a choice, so the next tap on the menu button
        // opens it again.
        dropMenuOpen = false;
        tvTypeRadar.setText(radarType.title);

        hideDropMenu();
        // Once a page is loaded, the new type is applied by running a JavaScript call in it,
        // avoiding a full reload; before that, the loader reloads.
        if (radarPageLoaded) {
            String radarName = RadarUrlHelper.getRadarTypeParam(getContext(), radarType.type);
            String radarCall = RadarUrlHelper.buildScript(RadarUrlHelper.getRadarTypeFunction(radarType.type), radarName);
            String headerScript = "javascript:" + radarCall;
            webViewRadar.loadUrl(headerScript);
        } else {
            radarLoader.reloadRadar();
        }
    }

    @Override
    public void onAddressChanged(Address address) {
        tvAddressRadar.setText(address.getFormatted_address());
        // The type title comes from the stored preference rather than the menu, so the label
        // follows the saved radar type.
        tvTypeRadar.setText(RadarUrlHelper.getRadarTypeTitle(activityContext, PreferenceHelper.getRadarType(activityContext)));
    }

    @Override
    public void onSettingsChanged(Settings appSettings) {

    }

    @Override
    public void onRadarUrlReady(String url) {
        radarPageLoaded = true;

        // JavaScript is enabled because type changes are applied through javascript: URLs in
        // onRadarTypeChanged; a background of 0 makes the WebView transparent.
        WebSettings webSettings = webViewRadar.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webViewRadar.setBackgroundColor(0);
        // With useHtmlContent set, the argument is markup rather than an address and is loaded as
        // an HTML document; otherwise it is navigated to as a URL with zoom enabled.
        if (RadarConfig.useHtmlContent) {
            webViewRadar.loadDataWithBaseURL("", url, "text/html", "UTF-8", null);
            // Let's cache radar loaded.
            webViewRadar.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            webViewRadar.loadUrl(url);
            // Enables the built-in Android zoom controls, support zoom
            webViewRadar.getSettings().setBuiltInZoomControls(true);
            webViewRadar.getSettings().setSupportZoom(true);
            webViewRadar.getSettings().setAllowContentAccess(true);
        }

        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    // Writes a percentage such as 42% to the label; any exception from the update
                    // is ignored.
                    tvProgress.setText(newProgress + "%");
                } catch (Exception e) {

                }
            }
        });


        webViewRadar.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                DebugLog.loge("url: " + url);

                // Each page start hides the WebView behind the progress panel and restarts the
                // 90-second timer.
                webViewRadar.setVisibility(View.GONE);
                rlProgress.setVisibility(View.VISIBLE);
                startLoadTimeout();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    rlProgress.setVisibility(View.GONE);
                    webViewRadar.setVisibility(View.VISIBLE);
                    // The handler may not exist yet if this fires before startLoadTimeout, so it
                    // is created before cancelling the timer.
                    if (timeoutHandler == null) timeoutHandler = new android.os.Handler();
                    timeoutHandler.removeCallbacks(loadTimeoutTask);
                } catch (Exception e) {

                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });
    }

    private void startLoadTimeout() {
        if (timeoutHandler == null) timeoutHandler = new android.os.Handler();
        timeoutHandler.removeCallbacks(loadTimeoutTask);
        // Removing first keeps at most one pending timeout; 90 * 1000 ms is 90 seconds.
        timeoutHandler.postDelayed(loadTimeoutTask, 90 * 1000);
    }

    public void loadAds() {
        // The gift button starts hidden; onShowGift shows the interstitial only once it reports
        // loaded.
        btnRadarGift.setVisibility(View.GONE);
        // Ads are requested only when the build enables them and a network is available; otherwise
        // the radar keeps the size set in onCreate.
        if (BuildConfig.SHOW_AD && UtilsLib.isNetworkConnect(activityContext)) {
            /*
             * Google Ads
             * */
            ForecastType.bannerAdView = AdHelper.createAdView(getContext(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // updateRadarSize runs before topOffset changes so it can compare the new ad
                    // height with the old one; a failure while the old offset is 0 causes no
                    // reload.
                    updateRadarSize(0, bottomOffset);
                    topOffset = 0;
                    if (ForecastType.bannerAdView != null) {
                        ForecastType.bannerAdView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Example: a first successful load passes 50 while topOffset is still 0, so
                    // the radar height drops by 50 dp and reloads once; topOffset then becomes 50.
                    updateRadarSize(50, bottomOffset);
                    topOffset = 50;
                    if (ForecastType.bannerAdView != null) {
                        ForecastType.bannerAdView.setVisibility(View.VISIBLE);
                    }
                }
            });
            AdHelper.addAdView(llAdsRadar, ForecastType.bannerAdView);
        }
    }

    private void setupSystemUi() {
        if (DisplayUtils.hasNavigationBar(getResources())) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            // The listener is skipped only when the device is both made by LGE and a Nexus 5
            // model; every other device gets it.
            if (!Build.MANUFACTURER.equalsIgnoreCase("LGE") || !Build.MODEL.equalsIgnoreCase("Nexus 5")) {
                NavigationBarHelper.observe(this, new NavigationBarListener() {
                    @Override
                    public void onVisibilityChanged(boolean isVisible) {
                        if (isVisible && !navBarVisible) {
                            navBarVisible = true;
                            // Example: real height 1920 and usable height 1776 give a difference
                            // of 144 px, so at density 3 navHeight is 48 dp.
                            int heightDifference = DisplayUtils.getRealScreenHeight(getContext()) - DisplayUtils.getScreenHeight(getContext());
                            int navHeight = (int) UtilsLib.convertPixelsToDp(getContext(), heightDifference);
                            // The resize is applied before bottomOffset is stored, for the same
                            // change check as in the ad callbacks.
                            updateRadarSize(topOffset, navHeight);
                            DebugLog.loge("navHeight: " + navHeight);
                            bottomOffset = navHeight;
                        } else if (!isVisible && navBarVisible) {
                            navBarVisible = false;
                            updateRadarSize(topOffset, 0);
                            bottomOffset = 0;
                        }
                    }
                });
            }
        }
    }

    private void updateRadarSize(int ads, int navbar) {
        int width = DisplayUtils.getScreenWidth(activityContext);
        // Height is the usable screen height minus the ad height plus a fixed 56 dp, converted to
        // pixels, minus the status bar. Example at density 3 with a 1776 px screen, 50 dp ad and
        // 72 px status bar: 1776 - (318 + 72) = 1386 px, stored as 462 dp.
        int height = DisplayUtils.getScreenHeight(activityContext) - (UtilsLib.convertDPtoPixel(activityContext, ads + 56)
                + DisplayUtils.getStatusBarHeight(activityContext));
        // With a navigation bar the real full height is used instead, and the bar's dp height is
        // subtracted as well.
        if (DisplayUtils.hasNavigationBar(getResources())) {
            int heightFull = DisplayUtils.getRealScreenHeight(activityContext);
            height = heightFull - (UtilsLib.convertDPtoPixel(activityContext, ads + 56 + navbar)
                    + DisplayUtils.getStatusBarHeight(activityContext));
        }
        RadarUrlHelper.radarWidthDp = (int) UtilsLib.convertPixelsToDp(activityContext, width);
        RadarUrlHelper.radarHeightDp = (int) UtilsLib.convertPixelsToDp(activityContext, height);
        // Comparing with the stored offsets, which callers update only after this call, limits
        // reloads to real size changes.
        if (topOffset != ads || bottomOffset != navbar) {
            radarLoader.reloadRadar();
        }
    }

    @Override
    protected void onDestroy() {
        // Failures while stopping the page or detaching are ignored so the timer and banner
        // cleanup below still run.
        try {
            webViewRadar.stopLoading();
            radarLoader.detach();
        } catch (Exception e) {
        }
        // Cancels a pending timeout so it does not touch views after destruction.
        if (timeoutHandler != null) timeoutHandler.removeCallbacks(loadTimeoutTask);
        // The banner holds this screen; the next radar screen makes its own.
        ForecastType.bannerAdView = null;
        super.onDestroy();
    }
}

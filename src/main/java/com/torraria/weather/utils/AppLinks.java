/*
 * Builds Play Store web URLs and opens them with ACTION_VIEW, and sends a plain-text share
 * carrying the store link of the running package. The details URL takes a package name appended,
 * the search URL a query.
 */
package com.torraria.weather.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ggmedia.weather.forecast.R;

/**
 * Store pages and the share chooser opened from the navigation drawer.
 */
public class AppLinks {

    private static final String STORE_DETAILS = "https://play.google.com/store/apps/details?id=";
    /**
     * The query is appended as given, so openMoreApps searches apps for the prefix text.
     */
    private static final String STORE_SEARCH = "https://play.google.com/store/search?c=apps&q=";
    /**
     * The paid version is published under this package.
     */
    private static final String FULL_VERSION_PACKAGE = "com.ggmedia.weather.forecast.pro";
    /**
     * The maker's apps share this package prefix.
     */
    private static final String MAKER_PACKAGE_PREFIX = "com.ggmedia";

    public static void openFullVersion(Context context) {
        openUrl(context, STORE_DETAILS + FULL_VERSION_PACKAGE);
    }

    public static void openMoreApps(Context context) {
        openUrl(context, STORE_SEARCH + MAKER_PACKAGE_PREFIX);
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // Uses the running package name, not FULL_VERSION_PACKAGE, so the shared link points to
        // whichever build is installed.
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.txt_share_app, STORE_DETAILS + activity.getPackageName()));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.lbl_share_with)));
    }

    private static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A context that is not an Activity has no task to start into, so NEW_TASK is needed
        // there; an Activity opens the page in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}

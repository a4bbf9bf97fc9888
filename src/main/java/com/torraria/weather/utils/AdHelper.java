/*
 * Two static helpers: one builds a banner that begins loading at once, the other moves a banner
 * into a container as its sole child.
 */
package com.torraria.weather.utils;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

/**
 * Creates banner ads and puts them into their container.
 */
public class AdHelper {

    /**
     * A banner that starts loading at once and reports to the listener.
     */
    public static AdView createAdView(Context context, AdListener adListener) {
        AdView adView = new AdView(context);
        adView.setAdListener(adListener);
        // The listener is set before loadAd so it hears the outcome of this first load.
        adView.loadAd();
        return adView;
    }

    /**
     * Shows the banner as the only child of the container.
     */
    public static void addAdView(LinearLayout container, AdView adView) {
        // A view can have only one parent; without detaching it first, addView would throw
        // IllegalStateException.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        container.removeAllViews();
        container.addView(adView);
    }
}

/*
 * Sets a listener on the activity's decor view that turns system UI visibility flags into a shown
 * or hidden navigation bar.
 */
package com.torraria.weather.utils;

import android.app.Activity;
import android.view.View;

/**
 * Tells when the navigation bar is shown or hidden.
 */
public class NavigationBarHelper {

    public interface NavigationBarListener {
        void onVisibilityChanged(boolean isVisible);
    }

    public static void observe(Activity activity, final NavigationBarListener listener) {
        // This replaces any earlier listener on the decor view, so each activity has one observer.
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Visible while the HIDE_NAVIGATION bit is clear; other flags are ignored.
                listener.onVisibilityChanged((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0);
            }
        });
    }
}

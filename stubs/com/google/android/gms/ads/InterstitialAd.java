/*
 * Stand-in for the ad SDK's full-screen ad (an outside library): it never loads, so it never shows.
 */
package com.google.android.gms.ads;

public class InterstitialAd {

    /**
     * Always false here; the SDK answers true once an ad has loaded.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}

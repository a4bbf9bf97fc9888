/*
 * Stand-in for the ad SDK's banner listener (an outside library): a plain class with the two
 * callbacks the app overrides. No ads are ever served.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}

package com.torraria.weather;

/**
 * Build switches.
 */
public final class BuildConfig {
    public static final boolean SHOW_AD = true;
}

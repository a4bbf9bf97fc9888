/*
 * A single mutable global flag for the full version, false at start.
 */
package com.torraria.weather;

/**
 * The full (paid) version is a purchase; nothing in this build sets it.
 */
public class AppConfig {
    public static boolean isFullVersion = false;
}

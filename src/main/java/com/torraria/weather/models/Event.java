/*
 * Defines the single event constant that bus subscribers compare against.
 */
package com.torraria.weather.models;

/**
 * Events posted on the EventBus.
 */
public enum Event {
    WEATHER_NEWS_STATUS_CHANGED
}

/*
 * Tags each RequestListener callback; WEATHER is its only value.
 */
package com.torraria.weather.api;

/**
 * What a request to the weather service asked for.
 */
public enum RequestType {
    WEATHER
}

/*
 * Callback for a finished weather request: success gives the forecast's storage key, failure a
 * response code and text.
 */
package com.torraria.weather.api;

/**
 * Told how a request ended. On success, addressId names where the result was stored and address
 * is the place's formatted address.
 */
public interface RequestListener {
    void onRequestSuccess(RequestType request, String addressId, String address);

    void onRequestError(RequestType request, int responseCode, String description);
}

/*
 * Keeps the fragment given at construction in a private field, tying this presenter to that one
 * fragment.
 */
package com.torraria.weather.weather.presenter;

import com.torraria.weather.fragments.BaseFragment;

/**
 * Belongs to one fragment, which is both the request and the error listener of its weather
 * requests.
 */
public class WeatherPresenter {
    private BaseFragment fragment;

    public WeatherPresenter(BaseFragment fragment) {
        this.fragment = fragment;
    }
}

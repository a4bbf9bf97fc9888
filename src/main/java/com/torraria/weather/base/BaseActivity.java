/*
 * Tracks the latest screen in one static field, set on create and again on resume, so returning to
 * an older screen makes it current again.
 */
package com.torraria.weather.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base for the app's screens. The activity last created or resumed is kept as the current context
 * that fragments and helpers use.
 */
public class BaseActivity extends AppCompatActivity {

    private static Context currentContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that fragments restored during it already see this
        // activity.
        currentContext = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentContext = this;
    }

    public Context getContext() {
        return this;
    }

    public static Context getCurrentContext() {
        return currentContext;
    }
}

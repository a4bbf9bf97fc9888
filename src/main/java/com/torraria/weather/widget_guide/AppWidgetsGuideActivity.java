/*
 * On creation, after the base activity's setup, shows the widget guide layout. All the guide's
 * content comes from that layout resource.
 */
package com.torraria.weather.widget_guide;

import android.os.Bundle;

import com.ggmedia.weather.forecast.R;
import com.torraria.weather.base.BaseActivity;

/**
 * Says how to add each of the app's widgets to the home screen.
 */
public class AppWidgetsGuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widgets_guide);
    }
}

package com.ggmedia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ggmedia.weather.forecast.R;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void appName() {
        assertEquals("Weather Forecast", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        new android.support.v7.widget.Toolbar(RuntimeEnvironment.getApplication());
    }
}

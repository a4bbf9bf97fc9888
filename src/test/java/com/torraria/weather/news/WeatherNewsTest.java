package com.torraria.weather.news;

import android.content.Context;

import com.utility.UtilsLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WeatherNewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void probe() {
        long before = System.currentTimeMillis();
        String s = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy HH");
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        String s2 = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy HH");
        System.out.println("PROBE " + before + " " + s + " " + s2 + " " + android.os.SystemClock.currentThreadTimeMillis());
    }
}

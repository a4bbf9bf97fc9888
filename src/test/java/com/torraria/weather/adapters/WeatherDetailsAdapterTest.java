/*
 * Checks how forecast detail rows convert units, using one hourly and one daily entry whose values
 * are all in °F, inches, mph and mbar. The PRESSURE_UNIT and PRECIPITATION_UNIT preferences choose
 * those units, and a constructor flag chooses temperature. Each test then rebuilds the same row
 * after changing a preference, which shows that getView reads the unit anew on every call, even
 * when it reuses a row.
 */
package com.torraria.weather.adapters;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ggmedia.weather.forecast.R;
import com.google.gson.Gson;
import com.torraria.weather.models.Precipitation;
import com.torraria.weather.models.Pressure;
import com.torraria.weather.models.weather.DataDay;
import com.torraria.weather.models.weather.DataHour;
import com.torraria.weather.weather.ForecastType;
import com.utility.SharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Rows get forecasts in °F, inches, mph and mbar and show them in the chosen units. */
@RunWith(RobolectricTestRunner.class)
public class WeatherDetailsAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Only the parent rows are inflated against; it is never shown.
     */
    private final FrameLayout parent = new FrameLayout(context);

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void hourlyRowInCelsiusMillimetresAndMmHg() {
        ArrayList<Object> hours = new ArrayList<>();
        hours.add(new Gson().fromJson("{\"time\":1700000000,\"summary\":\"Rain\",\"icon\":\"rain\",\"precipIntensity\":0.1,"
                + "\"precipProbability\":0.379,\"precipType\":\"rain\",\"temperature\":68,\"apparentTemperature\":59,"
                + "\"dewPoint\":50,\"humidity\":0.456,\"pressure\":1013.25,\"windSpeed\":10,\"windBearing\":90,"
                + "\"cloudCover\":0.8,\"uvIndex\":5.9,\"ozone\":300}", DataHour.class));
        SharedPreference.setString(context, "PRESSURE_UNIT", Pressure.mmHg.toString());
        // The first boolean is false here and the row shows °C; the daily test passes true and
        // keeps °F.
        WeatherDetailsAdapter adapter = new WeatherDetailsAdapter(context, hours, new ArrayList<>(), "Etc/GMT", 0,
                ForecastType.HOURLY, false, false);

        View row = adapter.getView(0, null, parent);
        // Worked conversions: 68 °F is (68 − 32) × 5/9 = 20 °C, dew point 50 °F gives 10, and
        // apparent 59 °F gives 15 in the wind chill field.
        assertEquals("20", text(row, R.id.tvTemperature));
        assertEquals("C", text(row, R.id.tvTypeTemperature));
        assertEquals("10", text(row, R.id.tvDewPoint));
        assertEquals("15", text(row, R.id.tvWillChill));
        // With no precipitation unit stored, 0.1 in × 25.4 = 2.54 mm.
        assertEquals("2.54 mm", text(row, R.id.tvPrecipitation));
        // 1013.25 mbar is one standard atmosphere, shown as 760 mmHg.
        assertEquals("760 mmHg", text(row, R.id.tvPressure));
        // 10 mph × 1.609 ≈ 16.1, shown as 16 km/h.
        assertEquals("Wind speed: 16 km/h", text(row, R.id.tvWidSpeed));
        // A probability of 0.379 shows as 37%, so the percentage is cut off rather than rounded.
        assertEquals("37%", text(row, R.id.tvRainChanceValueDetail));

        SharedPreference.setString(context, "PRESSURE_UNIT", Pressure.hPa.toString());
        // Passing the old row back for reuse still re-reads the unit: the same 1013.25 now reads
        // 1013 hPa.
        row = adapter.getView(0, row, parent);
        assertEquals("1013 hPa", text(row, R.id.tvPressure));
    }

    @Test
    public void dailyRowInFahrenheitInchesAndInHg() {
        ArrayList<Object> days = new ArrayList<>();
        days.add(new Gson().fromJson("{\"time\":1700000000,\"summary\":\"Clear\",\"icon\":\"clear-day\",\"precipIntensity\":0.1,"
                + "\"precipProbability\":0,\"dewPoint\":50,\"humidity\":0.5,\"pressure\":1013.25,\"windSpeed\":10,"
                + "\"windBearing\":0,\"cloudCover\":0.1,\"uvIndex\":7,\"ozone\":300,\"temperatureMin\":50.4,"
                + "\"temperatureMax\":86,\"apparentTemperatureMax\":90,\"moonPhase\":0.5}", DataDay.class));
        SharedPreference.setString(context, "PRECIPITATION_UNIT", Precipitation.in.toString());
        SharedPreference.setString(context, "PRESSURE_UNIT", Pressure.inHg.toString());
        WeatherDetailsAdapter adapter = new WeatherDetailsAdapter(context, new ArrayList<>(), days, "Etc/GMT", 0,
                ForecastType.DAILY, true, false);

        View row = adapter.getView(0, null, parent);
        // With the °F flag the values keep their unit; temperatureMin 50.4 shows as 50.
        assertEquals("86", text(row, R.id.tvMaxTemperature));
        assertEquals("50", text(row, R.id.tvMinTemperature));
        // A daily row's wind chill field takes apparentTemperatureMax, 90.
        assertEquals("90", text(row, R.id.tvWillChill));
        assertEquals("0.1 in", text(row, R.id.tvPrecipitation));
        // 1013.25 mbar is about 29.92 inHg, shown rounded to 30.
        assertEquals("30 inHg", text(row, R.id.tvPressure));
        // A moonPhase of 0.5 is named Full moon.
        assertEquals("Moon phase: Full moon", text(row, R.id.tv_moon_phases));

        // With the preference cleared, pressure falls back to mbar, the unit the data already
        // uses, so 1013.25 shows as 1013.
        SharedPreference.setString(context, "PRESSURE_UNIT", null);
        row = adapter.getView(0, row, parent);
        assertEquals("1013 mbar", text(row, R.id.tvPressure));
    }
}

/*
 * Builds a plain-text report of one forecast row and shows it in an AlertDialog. showDetails picks
 * the day or the hour and titles it with a date plus either a day name or a clock time. It then
 * appends one "label: value" line per field through line(). The helpers chance, precipitation and
 * pressure turn raw service values into a percentage and the stored units. Unit settings are read
 * on every call, so a changed setting shows the next time a dialog opens.
 */
package com.torraria.weather.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.ggmedia.weather.forecast.R;
import com.torraria.weather.models.Precipitation;
import com.torraria.weather.models.Pressure;
import com.torraria.weather.models.weather.DataDay;
import com.torraria.weather.models.weather.DataHour;
import com.torraria.weather.models.weather.DataPoint;
import com.torraria.weather.utils.TimeFormatter;
import com.torraria.weather.utils.WeatherUtils;
import com.utility.SharedPreference;

import java.text.DecimalFormat;

/**
 * The details of one hourly or daily row, shown in a dialog in the chosen units.
 */
public class WeatherDetailsFragment extends Fragment {

    /**
     * Shows the day when dataDay is given, else the hour. Times are epoch seconds; offset is the
     * place's UTC offset in ms; moonPhase is today's, for an hour.
     */
    public void showDetails(Context context, DataDay dataDay, DataHour dataHour, int offset, String timeZone, String moonPhase) {
        StringBuilder sb = new StringBuilder();
        // The fields an hour and a day share are read from whichever row was given.
        DataPoint point = dataDay != null ? dataDay : dataHour;
        String title;
        if (dataDay != null) {
            // Times are epoch seconds, multiplied by 1000 because the formatters take
            // milliseconds.
            title = WeatherUtils.formatDay(dataDay.getTime(), timeZone, context) + " "
                    + TimeFormatter.formatDate(dataDay.getTime() * 1000L, offset, context);
        } else {
            // An hour is titled with its date and a clock time in "hh:mm a" (03:00 PM) or "HH:mm"
            // (15:00), depending on the 12-hour setting.
            title = TimeFormatter.formatDate(dataHour.getTime() * 1000L, offset, context) + " "
                    + TimeFormatter.formatTime(dataHour.getTime() * 1000L, offset, WeatherUtils.is12HourFormat(context) ? "hh:mm a" : "HH:mm");
        }
        line(sb, context, R.string.detail_summary, WeatherUtils.translateSummary(point.getSummary(), context));
        if (dataDay != null) {
            // A day shows a min / max pair for both the temperature and the feels-like value; an
            // hour shows single values.
            line(sb, context, R.string.detail_temperature_min_max, WeatherUtils.formatTemperature(context, dataDay.getTemperatureMin()) + " / "
                    + WeatherUtils.formatTemperature(context, dataDay.getTemperatureMax()));
            line(sb, context, R.string.detail_feels_like, WeatherUtils.formatTemperature(context, dataDay.getApparentTemperatureMin()) + " / "
                    + WeatherUtils.formatTemperature(context, dataDay.getApparentTemperatureMax()));
        } else {
            line(sb, context, R.string.detail_temperature, WeatherUtils.formatTemperature(context, dataHour.getTemperature()));
            line(sb, context, R.string.detail_feels_like, WeatherUtils.formatTemperature(context, dataHour.getApparentTemperature()));
        }
        line(sb, context, R.string.detail_dew_point, WeatherUtils.formatTemperature(context, point.getDewPoint()));
        // Humidity and cloud cover are 0..1 fractions, so 0.65 becomes "65 %".
        line(sb, context, R.string.detail_humidity, Math.round(point.getHumidity() * 100) + " %");
        line(sb, context, R.string.detail_chance_of_rain, chance(context, point.getPrecipProbability(), point.getPrecipType()));
        line(sb, context, R.string.detail_precipitation, precipitation(context, point.getPrecipIntensity()));
        line(sb, context, R.string.detail_pressure, pressure(context, point.getPressure()));
        line(sb, context, R.string.detail_wind, WeatherUtils.formatWindSpeed(context, point.getWindSpeed()) + " "
                + WeatherUtils.getWindDirection(point.getWindBearing(), context));
        line(sb, context, R.string.detail_cloud_cover, Math.round(point.getCloudCover() * 100) + " %");
        line(sb, context, R.string.detail_uv_index, WeatherUtils.getUvIndexText(context, point.getUvIndex()));
        line(sb, context, R.string.detail_ozone, point.getOzone() + " " + context.getString(R.string.unit_dobson));
        // A day has its own moon phase; an hour shows today's.
        line(sb, context, R.string.detail_moon_phase, WeatherUtils.getMoonPhase(Double.parseDouble(dataDay != null ? dataDay.getMoonPhase() : moonPhase), context));
        // trim() drops the trailing newline of the last line.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(sb.toString().trim())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static void line(StringBuilder sb, Context context, int label, String value) {
        // Each call appends one "Label: value" line ending in a newline.
        sb.append(context.getString(label)).append(": ").append(value).append("\n");
    }

    /**
     * The probability is a 0..1 fraction as text (null counts as 0), then the precipitation type.
     */
    private static String chance(Context context, String probability, String precipType) {
        int percent;
        try {
            // A probability of "0.5" gives 50; the int cast truncates any fractional percent, and
            // text that isn't a number gives 0.
            percent = (int) (Float.parseFloat(probability == null ? "0" : probability) * 100);
        } catch (NumberFormatException e) {
            percent = 0;
        }
        // With no precipitation type the line is just the percent, such as "50%"; otherwise the
        // type's text follows.
        if (WeatherUtils.isPrecipTypeEmpty(context, precipType)) {
            return percent + "%";
        }
        return percent + "% " + WeatherUtils.getPrecipTypeText(context, precipType);
    }

    /**
     * Intensity arrives in inches; shown in the unit stored under PRECIPITATION_UNIT, as the rows.
     */
    private static String precipitation(Context context, double inches) {
        // Shows up to three decimals with no trailing zeros: 0.12345 shows as 0.123 and 2 shows as
        // 2.
        DecimalFormat df = new DecimalFormat("#0.###");
        // Millimetres are the default; any stored value other than "mm" shows inches.
        if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
            return df.format(WeatherUtils.inchToMillimeter(inches)) + " " + context.getString(R.string.unit_mm);
        }
        return df.format(inches) + " " + context.getString(R.string.unit_in);
    }

    /**
     * Pressure arrives in mbar; shown in the unit stored under PRESSURE_UNIT, as the rows.
     */
    private static String pressure(Context context, double mbar) {
        // The stored name is compared with each enum name. hPa and mbar are the same size, so both
        // print the rounded value unchanged.
        String unit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        if (unit.equals(Pressure.mmHg.toString())) {
            return Math.round(WeatherUtils.mbarToMmHg(mbar)) + " " + context.getString(R.string.unit_mmHg);
        } else if (unit.equals(Pressure.inHg.toString())) {
            return Math.round(WeatherUtils.mbarToInHg(mbar)) + " " + context.getString(R.string.unit_inHg);
        } else if (unit.equals(Pressure.hPa.toString())) {
            return Math.round(mbar) + " " + context.getString(R.string.unit_hPa);
        }
        // mbar, and any stored text that matches no other unit, end up here.
        return Math.round(mbar) + " " + context.getString(R.string.unit_mbar);
    }
}

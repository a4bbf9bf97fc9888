/*
 * Shows weather forecast rows in a list, one row for each entry of either the hourly or the daily
 * list, depending on the forecast type given to the constructor. getCount and getItem pick the
 * list the same way. getView inflates a row or reuses one, then fills its views from a DataHour or
 * DataDay. It converts temperature, precipitation and pressure to the units set by the constructor
 * flags and by stored preferences. Each row's detail button passes its item to one
 * WeatherDetailsFragment, which the adapter creates on the first click and then reuses.
 * setMoonPhase supplies the phase that hourly rows and the detail view show; until it is called
 * they use "0".
 */
package com.torraria.weather.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torraria.weather.utils.TimeFormatter;
import com.torraria.weather.utils.WeatherUtils;
import com.torraria.weather.fragments.WeatherDetailsFragment;
import com.torraria.weather.models.Precipitation;
import com.torraria.weather.models.Pressure;
import com.torraria.weather.models.weather.DataDay;
import com.torraria.weather.models.weather.DataHour;
import com.torraria.weather.weather.ForecastType;
import com.ggmedia.weather.forecast.R;
import com.utility.SharedPreference;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class WeatherDetailsAdapter extends BaseAdapter {
    /**
     * forecastType is set only in the constructor, so every row of one adapter takes the same
     * branch in getView. moonPhase must stay a string that Double.parseDouble accepts, because
     * every hourly bind parses it.
     */
    private String       forecastType, moonPhase = "0", timeZone = "";
    private Context context;
    /**
     * Holds DataHour items, which getView and the click listener cast back. The constructor stores
     * the caller's list as given, without copying it.
     */
    private ArrayList<Object> hourlyData;
    private ArrayList<Object> dailyData;
    /**
     * timeOffset goes to TimeFormatter along with each time in milliseconds. timeZone goes to
     * formatDay for daily rows and is passed on to the detail view.
     */
    private int                  timeOffset = 0;
    /**
     * When useFahrenheit is true, temperatures are shown as received; otherwise they go through
     * fahrenheitToCelsius. use12HourFormat picks "hh:mm a" over "HH:mm" for hourly times.
     */
    private boolean              useFahrenheit, use12HourFormat;
    /**
     * Stays null until the first detail-button click creates it; every row then shares that one
     * instance.
     */
    private WeatherDetailsFragment detailsFragment;

    public WeatherDetailsAdapter(Context context, ArrayList<Object> hourlyData, ArrayList<Object> dailyData, String timeZone, int newOffset,
                                 String forecastType, boolean useFahrenheit, boolean use12HourFormat) {
        this.context = context;
        this.hourlyData = hourlyData;
        this.dailyData = dailyData;
        this.timeOffset = newOffset;
        this.timeZone = timeZone;
        this.forecastType = forecastType;
        this.useFahrenheit = useFahrenheit;
        this.use12HourFormat = use12HourFormat;
    }

    /**
     * Only hourly rows and the detail view use this value, because daily rows read the phase from
     * their own DataDay. Rows already on screen keep their old text until they are bound again.
     */
    public void setMoonPhase(String moonPhase) {
        this.moonPhase = moonPhase;
    }


    @Override
    public int getCount() {

        // Any type other than DAILY, HOURLY included, counts the hourly list, and getItem uses the
        // same test, so the two always refer to the same list.
        if (forecastType.equals(ForecastType.DAILY)) {
            return dailyData.size();
        } else {
            return hourlyData.size();
        }

    }

    @Override
    public Object getItem(int position) {

        if (forecastType.equals(ForecastType.DAILY)) {
            return dailyData.get(position);
        } else {
            return hourlyData.get(position);
        }

    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so an ID follows the slot and not the item if the list
        // changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Reuses convertView when one is given, so findViewById runs only once per inflated row and
     * the results are kept in a ViewHolder stored as the view's tag. Each bind then resets the
     * views that a branch may have hidden, fills the row from the item at position, and finally
     * writes the wind-direction, rain and moon strings that the branches built.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (getItemViewType(position) == 1) {
            holder = (convertView == null) ? new ViewHolder() : (ViewHolder) convertView.getTag();
            holder.container.setBackgroundDrawable(null);
        } else {
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_list_details_wethear, parent, false);


                holder.tvTime = convertView.findViewById(R.id.tvTimeHour);
                holder.tvDate = convertView.findViewById(R.id.tvDateHourly);
                holder.tvHumidity = convertView.findViewById(R.id.tvHumidity);
                holder.tvRainChance = convertView.findViewById(R.id.tvRainChanceValueDetail);
                holder.ivRainChanceIcon = convertView.findViewById(R.id.ivIconRainChanceDetail);
                holder.tvPrecipitation = convertView.findViewById(R.id.tvPrecipitation);
                holder.tvWindSpeed = convertView.findViewById(R.id.tvWidSpeed);
                holder.tvWindChill = convertView.findViewById(R.id.tvWillChill);
                holder.tvDewPoint = convertView.findViewById(R.id.tvDewPoint);
                holder.tvCloudCover = convertView.findViewById(R.id.tvCloudCover);
                holder.tvOzone = convertView.findViewById(R.id.tv_ozone);
                holder.tvPressure = convertView.findViewById(R.id.tvPressure);
                holder.ivWeather = convertView.findViewById(R.id.ivWeather);
                holder.ivWeatherDay = convertView.findViewById(R.id.ivWeatherDay);
                holder.tvTemperature = convertView.findViewById(R.id.tvTemperature);
                holder.tvMinTemperature = convertView.findViewById(R.id.tvMinTemperature);
                holder.tvMaxTemperature = convertView.findViewById(R.id.tvMaxTemperature);
                holder.tvWindDirection = convertView.findViewById(R.id.tvWindDrect);
                holder.tvDay = convertView.findViewById(R.id.tvDay);
                holder.tvSummary = convertView.findViewById(R.id.tv_summary_item);
                holder.tvTemperatureUnit = convertView.findViewById(R.id.tvTypeTemperature);
                holder.llTemperature = convertView.findViewById(R.id.llTemperature);
                holder.llMinMaxTemperature = convertView.findViewById(R.id.llMinMaxTemperature);
                holder.tvUvIndex = convertView.findViewById(R.id.tv_uv_index);
                holder.tvMoonPhase = convertView.findViewById(R.id.tv_moon_phases);
                holder.ivBackground = convertView.findViewById(R.id.img_background);
                holder.blurView = convertView.findViewById(R.id.img_blur);
                holder.detailItemLayout = convertView.findViewById(R.id.ll_detail_weather_item);
                holder.detailButton = convertView.findViewById(R.id.tv_detail_weather_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // These resets run on every bind because a recycled row keeps whatever visibility it
            // had before.
            holder.blurView.setVisibility(View.GONE);
            holder.tvDate.setVisibility(View.VISIBLE);

            // "#0.###" keeps at least one integer digit and at most three decimals, so 0.05 prints
            // "0.05", 1.23456 prints "1.235" and 2.0 prints "2".
            DecimalFormat df = new DecimalFormat("#0.###");
            // A new listener replaces the old one on every bind, so a recycled row never opens the
            // item at its earlier position. The position it captures is read from the list only
            // when the button is clicked.
            holder.detailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataHour dataHour = null;
                    if (detailsFragment == null) {
                        detailsFragment = new WeatherDetailsFragment();
                    }

                    DataDay dataDay = null;

                    // For HOURLY or DAILY exactly one of dataHour and dataDay is non-null; for any
                    // other type both reach showDetails as null.
                    if (forecastType.equals(ForecastType.HOURLY)) {
                        dataHour = (DataHour) hourlyData.get(position);
                    } else if (forecastType.equals(ForecastType.DAILY)) {
                        dataDay = (DataDay) dailyData.get(position);
                    }
                    detailsFragment.showDetails(context, dataDay, dataHour, timeOffset, timeZone, moonPhase);
                }
            });

            // Each builder starts with a label and a space, and the branch appends the value. The
            // trim at the end drops that space when nothing useful follows it.
            StringBuilder windDirectSB = new StringBuilder();
            windDirectSB.append(context.getString(R.string.details_weather_wind_direct)).append(" ");

            // Builds the precipitation chance as a whole percentage followed by "%", for example
            // "0.25" becomes 25 and then "25%".
            StringBuilder rainSB = new StringBuilder();

            StringBuilder moonSB = new StringBuilder();
            moonSB.append(context.getString(R.string.lbl_moon_phases)).append(" ");

            if (forecastType.equals(ForecastType.HOURLY)) {
                DataHour weatherData = (DataHour) hourlyData.get(position);

                // Hourly rows show one temperature and hide the min/max pair; daily rows do the
                // opposite.
                holder.tvDay.setVisibility(View.GONE);

                holder.llTemperature.setVisibility(View.VISIBLE);
                holder.llMinMaxTemperature.setVisibility(View.GONE);

                // Any precipitation type that isRain rejects, including a missing one, gets the
                // snow icon.
                if (!WeatherUtils.isRain(context, weatherData.getPrecipType())) {
                    holder.ivRainChanceIcon.setImageResource(R.drawable.ic_snow_probability);

                } else {
                    holder.ivRainChanceIcon.setImageResource(R.drawable.ic_rain);
                }

                try {
                    // A null probability counts as "0". Multiplying by 100 and then casting to int
                    // cuts off the fraction, so "0.257" shows as 25, not 26.
                    rainSB.append((int) (Float.parseFloat(weatherData.getPrecipProbability() == null ? "0" : weatherData.getPrecipProbability()) * 100));
                } catch (NumberFormatException e) {
                    // The leading space here is removed by the trim before display, so the row
                    // reads "0%".
                    rainSB.append(" 0");
                }
                rainSB.append("%");

                // The two-line limit is set only on the hourly path; daily rows keep the layout's
                // setting.
                holder.tvSummary.setMaxLines(2);

                holder.tvSummary.setText(WeatherUtils.translateSummary(weatherData.getSummary(), context));

                // Values arrive in imperial units and are converted for metric display
                if (useFahrenheit) {
                    holder.tvDewPoint.setText(String.valueOf(Math.round(weatherData.getDewPoint())));
                    holder.tvTemperature.setText(String.valueOf(Math.round(weatherData.getTemperature())));
                    holder.tvTemperatureUnit.setText("F");
                    holder.tvWindChill.setText(String.valueOf(Math.round(weatherData.getApparentTemperature())));
                } else {
                    holder.tvDewPoint.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(weatherData.getDewPoint()))));
                    holder.tvTemperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(weatherData.getTemperature()))));
                    holder.tvTemperatureUnit.setText("C");
                    holder.tvWindChill.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(weatherData.getApparentTemperature()))));
                }

                // The unit defaults to mm. Any other stored value shows the received intensity
                // unchanged, labelled in inches.
                if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                    holder.tvPrecipitation.setText(String.valueOf(df.format(WeatherUtils.inchToMillimeter(weatherData.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
                } else {
                    holder.tvPrecipitation.setText(df.format(weatherData.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
                }

                StringBuilder windSpeedSB = new StringBuilder();
                windSpeedSB.append(context.getString(R.string.details_weather_wind_speed)).append(" ");
                windSpeedSB.append(WeatherUtils.formatWindSpeed(context, weatherData.getWindSpeed()));

                holder.tvWindSpeed.setText(windSpeedSB.toString());

                // The preference is read up to three times, and a missing or unrecognized value
                // falls through to mbar. hPa and mbar print the same rounded number with different
                // labels, since one hectopascal equals one millibar. Math.round drops all decimals
                // in every unit.
                if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                    holder.tvPressure.setText(String.valueOf(Math.round(WeatherUtils.mbarToMmHg(weatherData.getPressure()))) + " " + context.getString
                            (R.string.unit_mmHg)
                    );
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                    holder.tvPressure.setText(String.valueOf(Math.round(WeatherUtils.mbarToInHg(weatherData.getPressure()))) + " " + context.getString
                            (R.string.unit_inHg)
                    );
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                    holder.tvPressure.setText(String.valueOf(Math.round(weatherData.getPressure())) + " " + context.getString(R.string.unit_hPa));
                } else {
                    holder.tvPressure.setText(String.valueOf(Math.round(weatherData.getPressure())) + " " + context.getString(R.string.unit_mbar));
                }

                // The cast cuts off the fraction, so a UV index of 5.8 shows as 5.
                int index = (int) weatherData.getUvIndex();
                holder.tvUvIndex.setText(index + "");

                if (!use12HourFormat) {
                    // getTime is treated as seconds. Multiplying by 1000L gives milliseconds in
                    // long arithmetic for TimeFormatter.
                    holder.tvTime.setText(TimeFormatter.formatTime(weatherData.getTime() * 1000L, timeOffset, "HH:mm"));
                } else {
                    holder.tvTime.setText(TimeFormatter.formatTime(weatherData.getTime() * 1000L, timeOffset, "hh:mm a"));
                }

                holder.tvDate.setText(TimeFormatter.formatDate(weatherData.getTime() * 1000L, timeOffset, context));
                // Cloud cover and humidity come as fractions and are shown as rounded percentages,
                // for example 0.734 becomes 73.4 and shows as "73 %".
                holder.tvCloudCover.setText(Math.round(weatherData.getCloudCover() * 100) + " %");
                holder.tvHumidity.setText(Math.round(weatherData.getHumidity() * 100) + " %");
                holder.tvOzone.setText(weatherData.getOzone() + " " + context.getString(R.string.unit_dobson));


                int img = WeatherUtils.getWeatherIcon(weatherData.getSummary(), weatherData.getIcon());
                windDirectSB.append(WeatherUtils.getWindDirection(weatherData.getWindBearing(), context));
                // Hourly rows all show the single adapter-wide moonPhase, not a per-hour value.
                moonSB.append(WeatherUtils.getMoonPhase(Double.parseDouble(moonPhase), context));
                holder.ivWeather.setImageResource(img);
                // Hourly rows use ivWeather and hide ivWeatherDay, and daily rows do the reverse.
                // The forecast type never changes, so a recycled row never needs the hidden icon
                // shown again.
                holder.ivWeatherDay.setVisibility(View.GONE);
            }

            // This is a separate if, not an else. For a type that is neither HOURLY nor DAILY,
            // neither block runs, so the row keeps its recycled values and gets label-only wind
            // and moon text and an empty rain value.
            if (forecastType.equals(ForecastType.DAILY)) {
                DataDay weatherData = (DataDay) dailyData.get(position);

                // tvDay is made visible here but is cleared and hidden again below, so daily rows
                // end with it hidden.
                holder.tvDay.setVisibility(View.VISIBLE);

                holder.llTemperature.setVisibility(View.GONE);
                holder.llMinMaxTemperature.setVisibility(View.VISIBLE);


                if (!WeatherUtils.isRain(context, weatherData.getPrecipType())) {
                    holder.ivRainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
                } else {
                    holder.ivRainChanceIcon.setImageResource(R.drawable.ic_rain);
                }

                try {
                    rainSB.append((int) (Float.parseFloat(weatherData.getPrecipProbability() == null ? "0" : weatherData.getPrecipProbability()) * 100));
                } catch (NumberFormatException e) {
                    rainSB.append(" 0");
                }
                rainSB.append("%");

                holder.tvSummary.setText(WeatherUtils.translateSummary(weatherData.getSummary(), context));

                if (useFahrenheit) {
                    // In daily rows the wind chill field shows the day's maximum apparent
                    // temperature.
                    holder.tvWindChill.setText(String.valueOf(Math.round(weatherData.getApparentTemperatureMax())));
                    holder.tvDewPoint.setText(String.valueOf(Math.round(weatherData.getDewPoint())));
                    holder.tvMaxTemperature.setText(String.valueOf(Math.round(weatherData.getTemperatureMax())));
                    holder.tvMinTemperature.setText(String.valueOf(Math.round(weatherData.getTemperatureMin())));
                } else {
                    holder.tvWindChill.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(weatherData.getApparentTemperatureMax()))));
                    holder.tvDewPoint.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(weatherData.getDewPoint()))));
                    holder.tvMaxTemperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(weatherData.getTemperatureMax()))));
                    holder.tvMinTemperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(weatherData.getTemperatureMin()))));
                }

                if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                    holder.tvPrecipitation.setText(String.valueOf(df.format(WeatherUtils.inchToMillimeter(weatherData.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
                } else {
                    holder.tvPrecipitation.setText(df.format(weatherData.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
                }
                StringBuilder windSpeedSB = new StringBuilder();
                windSpeedSB.append(context.getString(R.string.details_weather_wind_speed)).append(" ");
                windSpeedSB.append(WeatherUtils.formatWindSpeed(context, weatherData.getWindSpeed()));

                holder.tvWindSpeed.setText(windSpeedSB.toString());

                if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                    holder.tvPressure.setText(String.valueOf(Math.round(WeatherUtils.mbarToMmHg(weatherData.getPressure()))) + " " + context.getString(R
                            .string.unit_mmHg));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                    holder.tvPressure.setText(String.valueOf(Math.round(WeatherUtils.mbarToInHg(weatherData.getPressure()))) + " " + context.getString(R
                            .string.unit_inHg));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                    holder.tvPressure.setText(String.valueOf(Math.round(weatherData.getPressure())) + " " + context.getString(R.string.unit_hPa));
                } else {
                    holder.tvPressure.setText(String.valueOf(Math.round(weatherData.getPressure())) + " " + context.getString(R.string.unit_mbar));
                }

                int index = (int) weatherData.getUvIndex();
                holder.tvUvIndex.setText(index + "");

                holder.tvCloudCover.setText(Math.round(weatherData.getCloudCover() * 100) + " %");

                // formatDay uses the time-zone name to build the day text, which goes into tvDate,
                // while tvTime gets the offset-based date from TimeFormatter.
                String strDate = WeatherUtils.formatDay(weatherData.getTime(), timeZone, context);

                holder.tvDay.setText("");
                holder.tvDay.setVisibility(View.GONE);
                holder.tvDate.setText(strDate);

                holder.tvTime.setText(TimeFormatter.formatDate(weatherData.getTime() * 1000L, timeOffset, context));

                holder.tvHumidity.setText(Math.round(weatherData.getHumidity() * 100) + " %");
                // The single-temperature view stays hidden in daily rows; the min and max views
                // carry the values.
                holder.tvTemperature.setVisibility(View.GONE);

                holder.tvOzone.setText(weatherData.getOzone() + " " + context.getString(R.string.unit_dobson));

                int img = WeatherUtils.getWeatherIcon(weatherData.getSummary(), weatherData.getIcon());
                windDirectSB.append(WeatherUtils.getWindDirection(weatherData.getWindBearing(), context));

                // Daily rows parse the day's own phase string, so it must be a number that
                // Double.parseDouble accepts.
                moonSB.append(WeatherUtils.getMoonPhase(Double.parseDouble(weatherData.getMoonPhase()), context));

                holder.ivWeatherDay.setImageResource(img);

                holder.ivWeather.setVisibility(View.GONE);
            }

            // Trimming here turns " 0%" from a failed rain parse into "0%" and removes the space
            // after a label when the value is empty.
            holder.tvWindDirection.setText(windDirectSB.toString().trim());

            holder.tvRainChance.setText(rainSB.toString().trim());

            holder.tvMoonPhase.setText(moonSB.toString().trim());
        }

        // When no convertView was passed, this is the row inflated earlier in this call.
        return convertView;
    }

    /**
     * Caches a row's child views; getView fills the fields once at inflation and stores the holder
     * as the view's tag, so later binds skip findViewById.
     */
    public class ViewHolder {
        TextView          tvTemperatureUnit, tvTime, tvDate, tvHumidity, tvRainChance, tvPrecipitation, tvWindSpeed, tvWindChill,
                tvDewPoint, tvCloudCover, tvOzone, tvPressure, tvTemperature, tvMinTemperature, tvMaxTemperature, tvWindDirection,
                tvDay, tvSummary, tvMoonPhase, tvUvIndex;
        ImageView ivWeather, ivWeatherDay, ivBackground, ivRainChanceIcon;
        /**
         * llTemperature holds the single hourly temperature and llMinMaxTemperature holds the
         * daily pair; getView makes exactly one of them visible.
         */
        LinearLayout      llTemperature, llMinMaxTemperature;
        ViewGroup         container;
        View              blurView;
        View              detailItemLayout, detailButton;

    }
}

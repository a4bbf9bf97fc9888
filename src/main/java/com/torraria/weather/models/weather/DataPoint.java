/*
 * Holds the fields Gson reads for both hours and days, with getters only. Nothing here converts
 * units, so callers convert values for display.
 */
package com.torraria.weather.models.weather;

/**
 * The fields an hour and a day of forecast share. Times are epoch seconds, temperatures °F, speeds
 * mph, pressure mbar, precipitation inches per hour, probability, humidity and cloud cover
 * fractions from 0 to 1.
 */
public class DataPoint {
    private long time;
    private String summary;
    private String icon;
    private double precipIntensity;
    /**
     * Kept as text and parsed by callers, who read null as 0; "0.35" means 35%.
     */
    private String precipProbability;
    /**
     * When WeatherUtils.isPrecipTypeEmpty accepts it, the chance line shows only the percent.
     */
    private String precipType;
    private double dewPoint;
    private double humidity;
    /**
     * Displayed as mbar, hPa, mmHg or inHg according to the pressure setting.
     */
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    private double uvIndex;
    private double ozone;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public String getPrecipProbability() {
        return precipProbability;
    }

    public String getPrecipType() {
        return precipType;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public double getUvIndex() {
        return uvIndex;
    }

    public double getOzone() {
        return ozone;
    }
}

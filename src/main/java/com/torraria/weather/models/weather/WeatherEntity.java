/*
 * Mirrors the forecast JSON so Gson can fill it, with updatedTime added; only setUpdatedTime sets
 * that field.
 */
package com.torraria.weather.models.weather;

/**
 * A forecast as the weather service sends it, plus the time it was fetched. offset is the place's
 * UTC offset in hours, as text (e.g. "-5" or "5.5"); latitude and longitude are the place the
 * forecast was asked for.
 */
public class WeatherEntity {
    /**
     * HomeFragment.needsFetch compares these with the address's coordinates; a gap of 0.0001
     * degrees or more counts as another place.
     */
    private double latitude;
    private double longitude;
    private String timezone;
    private String offset;
    private DataHour currently;
    private Hourly hourly;
    private Daily daily;
    /**
     * Stays 0 until setUpdatedTime is called, and a value of 0 makes needsFetch treat the forecast
     * as stale.
     */
    private long updatedTime;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public DataHour getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    /**
     * When the forecast was fetched, in epoch milliseconds.
     */
    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }
}

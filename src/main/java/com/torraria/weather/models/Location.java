/*
 * Wraps Address, the place type that is stored as Gson JSON. The public isCurrentAddress flag
 * marks the device's current place apart from saved ones.
 */
package com.torraria.weather.models;

/**
 * Holds the place model. An Address is either a saved place or the device's current one.
 */
public class Location {

    /**
     * A place the weather is shown for. Stored with Gson, so the field names are the stored keys.
     */
    public static class Address {
        private String formatted_address;
        private double latitude;
        private double longitude;
        public boolean isCurrentAddress;

        /**
         * Gson uses this constructor when it reads a stored address; fields the JSON lacks keep
         * null, zero or false.
         */
        public Address() {
        }

        public Address(String formattedAddress, double latitude, double longitude) {
            this.formatted_address = formattedAddress;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public String getFormatted_address() {
            return formatted_address;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
}

/*
 * Pairs a radar layer's preference key with the title shown for it.
 */
package com.torraria.weather.models.radar;

/**
 * One radar layer: the type key stored in the preferences and its title.
 */
public class RadarType {
    public String type;
    public String title;

    public RadarType(String type, String title) {
        this.type = type;
        this.title = title;
    }
}

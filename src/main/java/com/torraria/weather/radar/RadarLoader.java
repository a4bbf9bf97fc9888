/*
 * Finds an address for the radar screen and hands the attached callback either a query URL or an
 * inline HTML page for the radar service. start() reads the stored Settings and passes them on
 * before it calls reloadRadar(). reloadRadar() looks up the address, reports it, then builds the
 * page from the stored radar type, the server setting and the fixed radar size. The callback is
 * held from attach() until detach(), and every report checks it first. So attach must come before
 * start, or nothing is reported.
 */
package com.torraria.weather.radar;

import android.content.Context;

import com.torraria.weather.database.ApplicationModules;
import com.torraria.weather.database.PreferenceHelper;
import com.torraria.weather.models.Location.Address;
import com.torraria.weather.models.Settings;
import com.torraria.weather.utils.radar.RadarConfig;
import com.torraria.weather.utils.radar.RadarUrlHelper;

/**
 * Finds the radar screen's address and builds its radar page for the size in RadarUrlHelper and
 * the stored radar type.
 */
public class RadarLoader {
    /** Used while the RADAR_SERVER_URL setting is unset: a placeholder, not a real service. */
    public static final String DEFAULT_RADAR_SERVER = "https://radar.example.com/embed";

    private final Context context;
    private final String addressName;
    /**
     * Null until attach and again after detach; every report checks it, so a detached loader stays
     * silent.
     */
    private RadarCallback callback;

    /**
     * @param addressName formatted address of the place; null for the current one
     */
    public RadarLoader(Context context, String addressName) {
        this.context = context;
        this.addressName = addressName;
    }

    public void attach(RadarCallback callback) {
        this.callback = callback;
    }

    public void detach() {
        callback = null;
    }

    public void start() {
        // When nothing is stored there is no settings report, but the radar still reloads below.
        Settings settings = PreferenceHelper.getObjectSPR("KEY_SETTINGS", Settings.class, context);
        if (callback != null && settings != null) {
            callback.onSettingsChanged(settings);
        }
        reloadRadar();
    }

    /**
     * Reports the address and hands over its radar page. Nothing happens while no address is known.
     */
    public void reloadRadar() {
        Address address = findAddress();
        // Both checks return before any preference is read, so no page is built when there is no
        // place or no listener.
        if (callback == null || address == null) {
            return;
        }
        callback.onAddressChanged(address);

        // The stored type name is turned into the service's parameter, which both branches below
        // use.
        String type = PreferenceHelper.getRadarType(context);
        String param = RadarUrlHelper.getRadarTypeParam(context, type);
        String server = PreferenceHelper.getStringKey("RADAR_SERVER_URL", context);
        // Only a null result falls back to the default server.
        if (server == null) {
            server = DEFAULT_RADAR_SERVER;
        }
        if (RadarConfig.useHtmlContent) {
            // The page loads radar.js from the server and calls showRadar on a div of the fixed
            // width and height. It then appends the type script that RadarUrlHelper builds from
            // the type's function and parameter.
            callback.onRadarUrlReady("<html><body style=\"margin:0\">"
                    + "<div id=\"radar\" style=\"width:" + RadarUrlHelper.radarWidthDp + "px;height:" + RadarUrlHelper.radarHeightDp + "px\"></div>"
                    + "<script src=\"" + server + "/radar.js\"></script>"
                    + "<script>showRadar('radar', " + address.getLatitude() + ", " + address.getLongitude() + ");"
                    + RadarUrlHelper.buildScript(RadarUrlHelper.getRadarTypeFunction(type), param)
                    + "</script></body></html>");
        } else {
            // For example, latitude 48.1 and longitude 11.5 give
            // server?lat=48.1&lon=11.5&width=…&height=…&type=param, with the values joined in as
            // they print.
            callback.onRadarUrlReady(server + "?lat=" + address.getLatitude() + "&lon=" + address.getLongitude()
                    + "&width=" + RadarUrlHelper.radarWidthDp + "&height=" + RadarUrlHelper.radarHeightDp
                    + "&type=" + param);
        }
    }

    /**
     * The saved address with the given name; otherwise the current one.
     */
    private Address findAddress() {
        // A null name goes straight to the current address.
        if (addressName != null) {
            for (Address address : ApplicationModules.getAddressList(context)) {
                // Matches on the whole formatted address; the first equal entry wins, so
                // duplicates resolve to the earliest in the list.
                if (addressName.equals(address.getFormatted_address())) {
                    return address;
                }
            }
        }
        // Also reached when no saved address matches the name. The result may be null, which
        // reloadRadar treats as nothing to show.
        return ApplicationModules.getCurrentAddress(context);
    }
}

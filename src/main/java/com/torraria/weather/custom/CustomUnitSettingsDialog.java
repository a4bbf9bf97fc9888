/*
 * Builds three radio groups when the dialog is created, one per unit enum, with the currently
 * stored values checked. The three checked choices are written back only when OK is pressed. Each
 * button carries its enum name as its tag, which is what getChoice reads and what gets stored.
 * Cancel closes the dialog without writing anything.
 */
package com.torraria.weather.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ggmedia.weather.forecast.R;
import com.torraria.weather.models.Precipitation;
import com.torraria.weather.models.Pressure;
import com.torraria.weather.models.WindSpeed;
import com.torraria.weather.utils.WeatherUtils;
import com.torraria.weather.weather.ForecastType;
import com.utility.SharedPreference;

/**
 * Chooses the precipitation, pressure and wind speed units, stored by the enum's name under
 * PRECIPITATION_UNIT, PRESSURE_UNIT and WIND_SPEED_UNIT (defaults mm, mbar, Kmh as their readers
 * have). OK stores them, redraws the widgets and the home page.
 */
public class CustomUnitSettingsDialog extends DialogFragment {

    /**
     * Set in onCreateDialog and read in saveUnits.
     */
    private RadioGroup rgPrecipitation, rgPressure, rgWindSpeed;

    public static CustomUnitSettingsDialog newInstance() {
        return new CustomUnitSettingsDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        View view = View.inflate(context, R.layout.dialog_unit_settings, null);
        rgPrecipitation = view.findViewById(R.id.rg_precipitation);
        rgPressure = view.findViewById(R.id.rg_pressure);
        rgWindSpeed = view.findViewById(R.id.rg_wind_speed);
        // Labels pair with enum values by index, so each label array must list at least as many
        // strings as the enum has values, in the same order.
        addChoices(rgPrecipitation, Precipitation.values(), new int[]{R.string.unit_mm, R.string.unit_in},
                SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()));
        addChoices(rgPressure, Pressure.values(), new int[]{R.string.unit_mbar, R.string.unit_hPa, R.string.unit_mmHg, R.string.unit_inHg},
                SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()));
        addChoices(rgWindSpeed, WindSpeed.values(), new int[]{R.string.distance_km, R.string.distance_ms, R.string.distance_knot, R.string.distance_fts, R.string.distance_mi},
                SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()));
        return new AlertDialog.Builder(context)
                .setTitle(R.string.lbl_nav_unit_settings)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveUnits();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * One radio button per unit, labelled in the enum's order, the stored one checked. Ids are
     * unique across the groups, so restored checks stay in their own group.
     */
    private void addChoices(RadioGroup group, Enum<?>[] units, int[] labels, String stored) {
        // A stored name that matches no value leaves the group with nothing checked.
        for (int i = 0; i < units.length; i++) {
            RadioButton button = new RadioButton(group.getContext());
            button.setId(ViewCompat.generateViewId());
            button.setText(labels[i]);
            // The tag is the same string that is compared with the stored value below and written
            // back through getChoice.
            button.setTag(units[i].toString());
            group.addView(button);
            if (units[i].toString().equals(stored)) {
                group.check(button.getId());
            }
        }
    }

    /**
     * All three units are written together even if only one changed; then the widgets and the home
     * page are told.
     */
    private void saveUnits() {
        Context context = getActivity();
        SharedPreference.setString(context, "PRECIPITATION_UNIT", getChoice(rgPrecipitation));
        SharedPreference.setString(context, "PRESSURE_UNIT", getChoice(rgPressure));
        SharedPreference.setString(context, "WIND_SPEED_UNIT", getChoice(rgWindSpeed));
        WeatherUtils.refreshWidgets(context);
        // The home page redraws its rows on this notifier.
        ForecastType.temperatureType.update();
    }

    private String getChoice(RadioGroup group) {
        // Looks up the checked button by id inside the group and returns its tag.
        return (String) group.findViewById(group.getCheckedRadioButtonId()).getTag();
    }
}

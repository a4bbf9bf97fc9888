/*
 * Inflates the menu layout and adds one text row per entry of a fixed list of type names, each
 * titled through RadarUrlHelper. A click stores the type under KEY_RADAR_TYPE and then passes a
 * RadarType to the callback given to the constructor.
 */
package com.torraria.weather.radar.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ggmedia.weather.forecast.R;
import com.torraria.weather.database.PreferenceHelper;
import com.torraria.weather.models.radar.RadarType;
import com.torraria.weather.radar.RadarCallback;
import com.torraria.weather.utils.radar.RadarUrlHelper;

/**
 * The radar type menu: one row per type. A pick is stored as the radar type and reported.
 */
public class RadarMenuView extends LinearLayout {
    /**
     * The rows appear in this order; these names are what is stored and what RadarUrlHelper
     * receives.
     */
    private static final String[] RADAR_TYPES = {"rain", "wind", "temp", "clouds", "pressure", "satellite"};

    public RadarMenuView(Context context, final RadarCallback callback) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_radar_menu, this, true);
        LinearLayout llRadarTypes = findViewById(R.id.ll_radar_types);
        for (String type : RADAR_TYPES) {
            final RadarType radarType = new RadarType(type, RadarUrlHelper.getRadarTypeTitle(context, type));
            // Inflated without attaching, so the row can be set up before addView. The row
            // layout's root must be a TextView for the cast.
            TextView row = (TextView) inflater.inflate(R.layout.item_radar_type, llRadarTypes, false);
            row.setText(radarType.title);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored before it is reported, so the stored type is already the new one when
                    // the callback runs.
                    PreferenceHelper.saveStringSPR("KEY_RADAR_TYPE", radarType.type, getContext());
                    callback.onRadarTypeChanged(radarType);
                }
            });
            llRadarTypes.addView(row);
        }
    }
}

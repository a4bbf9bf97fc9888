/*
 * Supplies the factory that fills a widget's collection view, giving it this service and the bind
 * intent.
 */
package com.torraria.weather.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetDailyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ForecastListFactory(this, intent);
    }
}

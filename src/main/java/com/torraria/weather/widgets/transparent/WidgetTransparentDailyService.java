/*
 * Hands the transparent daily widget's list a WidgetTransparentListFactory built from this service
 * and the widget's intent.
 */
package com.torraria.weather.widgets.transparent;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetTransparentDailyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetTransparentListFactory(this, intent);
    }
}

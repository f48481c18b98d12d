/*
 * Gives each list binding a StarredServiceFactory built from the application context and the
 * binding intent.
 */
package com.jaldedex.mobile.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetStarredService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new StarredServiceFactory(getApplicationContext(), intent);
    }

}

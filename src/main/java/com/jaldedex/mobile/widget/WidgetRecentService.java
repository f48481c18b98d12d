/*
 * Gives each list binding a RecentServiceFactory built from the application context and the
 * binding intent.
 */
package com.jaldedex.mobile.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetRecentService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new RecentServiceFactory(getApplicationContext(), intent);
    }
}

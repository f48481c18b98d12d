/*
 * Hands each request for the widget's collection views to a TasksAppWidgetFactory built from the
 * application context and the incoming intent.
 */
package com.jaldedex.mobile.ui.appWidgets.remoteViews.tasks

import android.content.Intent
import android.widget.RemoteViewsService

class TasksAppWidgetService : RemoteViewsService() {

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return TasksAppWidgetFactory(applicationContext, intent)
    }
}

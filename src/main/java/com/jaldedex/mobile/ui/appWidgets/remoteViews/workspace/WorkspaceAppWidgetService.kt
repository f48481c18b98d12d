/*
 * Gives the widget host a WorkspaceAppWidgetFactory for each request, passing along the intent
 * that carries the app widget id.
 */
package com.jaldedex.mobile.ui.appWidgets.remoteViews.workspace

import android.content.Intent
import android.widget.RemoteViewsService

class WorkspaceAppWidgetService : RemoteViewsService() {
  override fun onGetViewFactory(intent: Intent?): RemoteViewsFactory {
    return WorkspaceAppWidgetFactory(applicationContext, intent)
  }
}

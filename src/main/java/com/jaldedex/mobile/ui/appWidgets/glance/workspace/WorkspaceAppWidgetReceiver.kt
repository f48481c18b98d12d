/*
 * Ties the workspace home-screen widget to its system lifecycle: it renders through
 * WorkspaceAppWidget, starts WorkspaceWorker when the first instance is placed, and cancels the
 * worker when the last instance is removed.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.workspace

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class WorkspaceAppWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = WorkspaceAppWidget()

    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        // The context parameter is nullable here, and if it is null no work is scheduled.
        context?.let {
            WorkspaceWorker.enqueue(it)
        }
    }

    override fun onDisabled(context: Context?) {
        super.onDisabled(context)
        context?.let {
            WorkspaceWorker.cancel(it)
        }
    }
}

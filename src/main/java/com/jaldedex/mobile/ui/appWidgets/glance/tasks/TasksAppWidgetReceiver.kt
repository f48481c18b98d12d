/*
 * Connects the tasks widget to the platform's widget broadcasts and keeps TasksWorker in step with
 * them. Work is queued when the first widget appears and on each update. It is cancelled once the
 * last widget is removed.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.tasks

import android.appwidget.AppWidgetManager
import android.content.Context

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class TasksAppWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = TasksAppWidget()

    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        // The context is nullable here, so nothing is queued when none is given.
        context?.let {
            TasksWorker.enqueue(it)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // Unlike onEnabled, this passes true as the second argument.
        TasksWorker.enqueue(context, true)
    }

    override fun onDisabled(context: Context?) {
        super.onDisabled(context)
        context?.let {
            TasksWorker.cancel(it)
        }
    }
}

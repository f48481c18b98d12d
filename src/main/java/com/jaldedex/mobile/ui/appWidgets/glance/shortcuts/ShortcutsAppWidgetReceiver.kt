/*
 * Drives ShortcutsWorker from the widget lifecycle: the worker is enqueued when the first widget
 * is placed, enqueued again on each update broadcast, and cancelled when the last widget is
 * removed. On versions below Android 12 (API S), only the Glance default behaviour runs.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.shortcuts

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Build
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class ShortcutsAppWidgetReceiver: GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = ShortcutsAppWidget()

    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        // Enqueue a work manager for fetching the shortcut's data.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context != null) {
            ShortcutsWorker.enqueue(context)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // Enqueue a work manager for the shortcuts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // This runs on every update broadcast, not only the first placement, and it passes
            // true where onEnabled uses the default.
            ShortcutsWorker.enqueue(context, true)
        }
    }

    override fun onDisabled(context: Context?) {
        super.onDisabled(context)
        // Cancel the work manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context != null) {
            ShortcutsWorker.cancel(context)
        }
    }
}

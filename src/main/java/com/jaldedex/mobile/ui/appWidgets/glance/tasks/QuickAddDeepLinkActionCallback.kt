/*
 * Opens the app's add screen through its custom-scheme link when a widget action fires. It reads
 * no action parameters.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.tasks

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

class QuickAddDeepLinkActionCallback : ActionCallback {

    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("jaldedex://navigate/add")
            // Without NEW_TASK, starting an activity from the widget's non-activity context fails.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }
}

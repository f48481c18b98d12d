/*
 * Opens the app at an agent's screen when a space agent shortcut on the widget is tapped. It puts
 * the tapped shortcut's key into a jaldedex navigate deep link and starts that link as a view
 * intent.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.shortcuts

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

class SpaceAgentsShortcutsActionCallback : ActionCallback {

    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val key = parameters[ShortcutKey]
        val destinationUrl = "jaldedex://navigate/agent/$key"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(destinationUrl)).apply {
            // This flag is needed because the callback's context is not an activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    companion object {
        val ShortcutKey: ActionParameters.Key<String> = ActionParameters.Key("shortcutKey")
    }

}

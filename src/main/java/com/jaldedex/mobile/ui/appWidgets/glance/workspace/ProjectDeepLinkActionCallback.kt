/*
 * Handles a widget tap by building an ACTION_VIEW intent from the URL string passed under
 * ProjectUrlKey, so any app registered for that URL opens it.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.workspace

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

class ProjectDeepLinkActionCallback : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        val intent =
            Intent(Intent.ACTION_VIEW, Uri.parse(parameters[ProjectUrlKey])).apply {
                // Starting an activity from a non-activity context needs the new-task flag.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }

        context.startActivity(intent)
    }

    companion object {
        /**
         * Callers set this key in the action parameters; onAction reads it back.
         */
        val ProjectUrlKey = ActionParameters.Key<String>("projectUrlKey")
    }
}

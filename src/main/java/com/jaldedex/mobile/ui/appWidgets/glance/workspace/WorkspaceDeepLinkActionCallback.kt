/*
 * On a widget tap, opens a link chosen by the workspace id. The built-in starred and recent
 * entries go to in-app navigate links, and any other id goes to that space's web page.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.workspace

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

class WorkspaceDeepLinkActionCallback : ActionCallback {

    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val spaceId = parameters[WORKSPACE_KEY]

        val url = when (spaceId) {
            "starred" -> Uri.parse("jaldedex://navigate/starred")
            "recent" -> Uri.parse("jaldedex://navigate/recent")
            else -> Uri.parse("https://www.jaldedex.com/spaces/$spaceId")
        }

        context.startActivity(Intent(Intent.ACTION_VIEW, url).apply {
            // Needed because the context may not be an activity, and starting an activity from a
            // non-activity context requires a new task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        })
    }

    companion object {
        /**
         * Read in onAction. The values "starred" and "recent" match the ids of the built-in spaces
         * in WorkspaceInfoStateDefinition.
         */
        val WORKSPACE_KEY = ActionParameters.Key<String>("workspaceKey")
    }
}

/*
 * Opens a web page for a single node of a document when a widget action fires. The link is built
 * from the two string parameters that the action carries.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.tasks

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

class ProjectNodeDeepLinkActionCallback : ActionCallback {

    companion object {
        val DocumentIdKey = ActionParameters.Key<String>("documentIdKey")
        val NodeIdKey = ActionParameters.Key<String>("nodeIdKey")
    }

    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // The document id goes in the path and the node id goes in the fragment. A missing key
        // interpolates as the text "null".
        val uri = Uri.parse("https://www.notes-hub.example/d/${parameters[DocumentIdKey]}#node-${parameters[NodeIdKey]}")
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            // The flag is needed because the callback starts an activity from a non-activity
            // context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }
}

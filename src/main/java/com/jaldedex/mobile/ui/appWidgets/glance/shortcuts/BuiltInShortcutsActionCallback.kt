package com.jaldedex.mobile.ui.appWidgets.glance.shortcuts

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

class BuiltInShortcutsActionCallback : ActionCallback {

    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val key = parameters[ShortcutKey]
        val destination = when (key) {
            "quick-add" -> "add"
            "starred" -> "starred"
            "recent" -> "recent"
            "my-tasks" -> "my-tasks"
            "calendar" -> "calendar"
            else -> null
        }
        destination?.let {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("jaldedex://navigate/$it")).apply {
                // The context may not be an Activity, so the activity must start in a new task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        } ?: Log.e("BuiltinShortcutsActionCallback", "$key is not valid")
    }

    companion object {
        val ShortcutKey = ActionParameters.Key<String>("shortcutKey")
    }
}

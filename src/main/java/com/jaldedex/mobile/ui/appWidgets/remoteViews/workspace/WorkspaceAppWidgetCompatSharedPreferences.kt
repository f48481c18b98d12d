/*
 * Keeps each workspace widget's state as JSON in a private SharedPreferences file, with one entry
 * per app widget id under a versioned key. Reads fall back to a fallback workspace in the Loading
 * state when an entry is missing or empty. Writes and removals go through apply. The per-space
 * cleanup reads the widget's own entry to find the space id, so it must run before that entry is
 * removed.
 */
package com.jaldedex.mobile.ui.appWidgets.remoteViews.workspace

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context

import com.jaldedex.mobile.ui.appWidgets.glance.workspace.WorkspaceInfoStateDefinition
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema

import kotlinx.serialization.json.Json

class WorkspaceAppWidgetCompatSharedPreferences(private val context: Context) {
  private val jsonBuilder = Json {
    // Lets stored JSON carry fields the state class lacks without failing to decode.
    ignoreUnknownKeys = true
  }

  private val sharedPreferences =
    context.getSharedPreferences("JALDEDEX_WIDGET_PREFS", Context.MODE_PRIVATE)

  fun getAppWidgetSharedPreferences(appWidgetId: Int): WorkspaceSchema.WorkspaceAppWidgetStateDefinition {
    val hashKey = "v1_app_widget_workspace_$appWidgetId"
    val jsonString = sharedPreferences.getString(hashKey, null)

    // A new widget with no entry yet gets the fallback workspace marked Loading, so it shows a
    // loader.
    return if (jsonString.isNullOrEmpty()) {
      WorkspaceSchema.WorkspaceAppWidgetStateDefinition(
        WorkspaceInfoStateDefinition.FALLBACK_WORKSPACE,
        WorkspaceSchema.ProjectState.Loading
      )
    } else {
      // Throws a serialization exception if the stored text is not valid JSON for the state class.
      jsonBuilder.decodeFromString(
        WorkspaceSchema.WorkspaceAppWidgetStateDefinition.serializer(),
        jsonString
      )
    }
  }

  fun setAppWidgetSharedPreferences(
    appWidgetId: Int,
    newWidgetState: WorkspaceSchema.WorkspaceAppWidgetStateDefinition
  ) {
    val hashKey = "v1_app_widget_workspace_$appWidgetId"
    val appWidgetStateJsonString = jsonBuilder.encodeToString(
      WorkspaceSchema.WorkspaceAppWidgetStateDefinition.serializer(),
      newWidgetState
    )

    with(sharedPreferences.edit()) {
      putString(hashKey, appWidgetStateJsonString)
      // apply updates the in-memory map at once and writes to disk in the background, so a read
      // right after sees the new value.
      apply()
    }
  }

  fun removeAppWidgetSharedPreferences(appWidgetId: Int) {
    val hashKey = "v1_app_widget_workspace_$appWidgetId"

    with(sharedPreferences.edit()) {
      remove(hashKey)
      apply()
    }
  }

  fun removeUnusedWorkspaceFromSharedPreferences(appWidgetId: Int) {
    val appWidgetManager = AppWidgetManager.getInstance(context)
    // Reads this widget's entry, so it must run before removeAppWidgetSharedPreferences; once the
    // entry is gone, the fallback workspace's id would be used instead.
    val prospectSpaceId = getAppWidgetSharedPreferences(appWidgetId).space.id
    var matchCount = 0
    appWidgetManager.getAppWidgetIds(
      ComponentName(
        context,
        WorkspaceAppWidgetReceiver::class.java
      )
    ).filter { it != appWidgetId }.map {
      // A widget with no entry counts as showing the fallback workspace.
      val thisSpaceId = getAppWidgetSharedPreferences(it).space.id

      // Counts every other bound widget showing the same space.
      if (thisSpaceId == prospectSpaceId) {
        matchCount++
      }
    }

    // Drops the cached workspace info when no other widget shows this space
    if (matchCount == 0) {
      with(sharedPreferences.edit()) {
        // This key is built from the space id, not the widget id, so one entry serves every widget
        // on that space.
        remove("v1_widget_workspace_$prospectSpaceId")
        apply()
      }
    }
  }
}

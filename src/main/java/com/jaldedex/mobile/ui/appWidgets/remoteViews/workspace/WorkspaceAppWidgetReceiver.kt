/*
 * Runs the workspace app widget. It builds each widget's RemoteViews from the state in
 * WorkspaceAppWidgetCompatSharedPreferences, points the grid at WorkspaceAppWidgetService for its
 * rows, and wires up clicks. onUpdate renders each given id and asks its grid to reload, and
 * onAppWidgetOptionsChanged re-renders one widget for its new size. A row click opens the document
 * URL from the fill-in intent after checking its scheme and host; any other broadcast refreshes
 * all bound widgets. Adding the first widget enqueues WorkspaceCompatWorker and removing the last
 * cancels it, and deleting a widget clears its stored state.
 */
package com.jaldedex.mobile.ui.appWidgets.remoteViews.workspace

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import com.jaldedex.mobile.R
import com.jaldedex.mobile.ui.appWidgets.Shared
import com.jaldedex.mobile.ui.appWidgets.Shared.extractLandscapeSize
import com.jaldedex.mobile.ui.appWidgets.Shared.extractPortraitSize
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema
import com.jaldedex.mobile.util.NetworkClient

class WorkspaceAppWidgetReceiver : AppWidgetProvider() {
  companion object {
    /**
     * The factory sets this action on each row's fill-in intent, and onReceive matches on it.
     */
    val OPEN_LIST_ITEM_ACTION = WorkspaceAppWidgetReceiver::class.java.name + ".OPEN_LIST_ITEM_ACTION"
    private val OPEN_SPACE_ACTION = WorkspaceAppWidgetReceiver::class.java.name + ".OPEN_SPACE_ACTION"

    /**
     * Extra key under which a row's fill-in intent carries the document URL.
     */
    val DOCUMENT_PATH = WorkspaceAppWidgetReceiver::class.java.name + ".DOCUMENT_PATH"

    private fun buildLandscapePortraitRemoteViews(
      context: Context,
      widgetStateDefinition: WorkspaceSchema.WorkspaceAppWidgetStateDefinition,
      appWidgetId: Int,
      appWidgetOptions: Bundle
    ): RemoteViews {
      // Takes the landscape and portrait sizes from the options. If neither is present, the
      // widget's minimum size is the only entry.
      val widgetSizes = listOf(
        appWidgetOptions.extractLandscapeSize(),
        appWidgetOptions.extractPortraitSize()
      )
        .filterNotNull()
        .ifEmpty { listOf(Shared.appWidgetMinSize(context, appWidgetId)) }

      // A width of 250 or more picks the large layout, so 300 gives 2 and 180 gives 1.
      val views = widgetSizes.map { size ->
        return@map buildRemoteViews(
          context,
          appWidgetId,
          widgetStateDefinition,
          if (size.width >= 250) 2 else 1
        )
      }

      // The two-argument RemoteViews constructor takes landscape then portrait, and the host picks
      // one by orientation.
      return if (views.size > 1) {
        RemoteViews(views[0], views[1])
      } else {
        views[0]
      }
    }

    private fun buildRemoteViews(
      context: Context,
      appWidgetId: Int,
      widgetStateDefinition: WorkspaceSchema.WorkspaceAppWidgetStateDefinition,
      largeCell: Int
    ): RemoteViews {
      // Any value other than 2 uses the standard layout.
      val widgetLayout = if (largeCell == 2) {
        R.layout.app_widget_workspace_compat_large
      } else {
        R.layout.app_widget_workspace_compat
      }

      val space = widgetStateDefinition.space
      val spaceId = space.id

      val intent = Intent(context, WorkspaceAppWidgetService::class.java).apply {
        putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // Setting the data to the intent's own URI makes intents for different widget ids unequal,
        // since intent comparison ignores extras. Without it the host could share one factory
        // across widgets.
        data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
      }

      // The template must be mutable so the host can merge each row's fill-in intent into it.
      val onClickPendingIntent = PendingIntent.getBroadcast(
        context,
        0,
        Intent(context, WorkspaceAppWidgetReceiver::class.java).apply {
          putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
          action = OPEN_LIST_ITEM_ACTION
        },
        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )

      val onBackgroundClickPendingIntent = PendingIntent.getActivity(
        context,
        0,
        Intent(Intent.ACTION_VIEW).apply {
          // The starred and recent ids open app deep links; any other id opens the space's web
          // page.
          data = when (spaceId) {
            "starred" -> Uri.parse("jaldedex://navigate/starred")
            "recent" -> Uri.parse("jaldedex://navigate/recent")
            else -> Uri.parse("https://www.workspace-app.example/spaces/$spaceId")
          }
        },
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )

      // When NetworkClient.isCookiesAvailable returns false, the empty grid asks the user to log
      // in.
      val emptyText = if (NetworkClient.isCookiesAvailable(context)) {
        "Workspace is empty"
      } else {
        "Login to Workspace App"
      }

      // Null and empty names both become Untitled, so first() below never sees an empty string.
      val spaceName = space.name?.ifEmpty { "Untitled" } ?: "Untitled"

      return RemoteViews(context.packageName, widgetLayout).apply {
        // Loading shows only the spinner. Available and Unavailable show the grid, and an empty
        // grid falls back to emptyText through setEmptyView.
        when (widgetStateDefinition.projectState) {
          is WorkspaceSchema.ProjectState.Available,
          is WorkspaceSchema.ProjectState.Unavailable -> {
            setViewVisibility(R.id.progress_loader_container, View.GONE)
            setViewVisibility(R.id.grid_layout, View.VISIBLE)
            setViewVisibility(R.id.emptyText, View.VISIBLE)
          }
          is WorkspaceSchema.ProjectState.Loading -> {
            setViewVisibility(R.id.progress_loader_container, View.VISIBLE)
            setViewVisibility(R.id.grid_layout, View.GONE)
            setViewVisibility(R.id.emptyText, View.GONE)
          }
        }

        // Only the built-in avatar uses the image view; emoji and every other avatar kind use the
        // text view filled by the next block.
        when (space.avatars) {
          is WorkspaceSchema.SpaceAvatar.JaldedexBuiltIn -> {
            setViewVisibility(R.id.title_bar_space_icon, View.VISIBLE)
            setImageViewResource(R.id.title_bar_space_icon, space.avatars.icon)
            setViewVisibility(R.id.title_bar_space_text, View.GONE)
          }
          else -> {
            setViewVisibility(R.id.title_bar_space_icon, View.GONE)
            setViewVisibility(R.id.title_bar_space_text, View.VISIBLE)
          }
        }

        // Non-emoji avatars show the first character of the space name, so Design gives D; for a
        // built-in avatar this text stays hidden.
        when (space.avatars) {
          is WorkspaceSchema.SpaceAvatar.Emoji -> {
            setTextViewText(R.id.title_bar_space_text, space.avatars.emoji)
          }
          else -> {
            setTextViewText(R.id.title_bar_space_text, spaceName.first().toString())
          }
        }

        // Binds the grid to the service intent and to the click template that the rows fill in.
        setRemoteAdapter(R.id.grid_layout, intent)
        setPendingIntentTemplate(R.id.grid_layout, onClickPendingIntent)
        // Tapping the widget outside the rows opens the space link built above.
        setOnClickPendingIntent(android.R.id.background, onBackgroundClickPendingIntent)
        setEmptyView(R.id.grid_layout, R.id.emptyText)
        setTextViewText(R.id.emptyText, emptyText)
        setTextViewText(R.id.title_bar_space_name, spaceName)
      }
    }
  }

  override fun onUpdate(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetIds: IntArray
  ) {
    val workspaceSharedPreferences = WorkspaceAppWidgetCompatSharedPreferences(context)

    appWidgetIds.forEach { appWidgetId ->
      val widgetSharedPreferences =
        workspaceSharedPreferences.getAppWidgetSharedPreferences(appWidgetId)
      val widgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId)

      val remoteView = buildLandscapePortraitRemoteViews(
        context,
        widgetSharedPreferences,
        appWidgetId,
        widgetOptions
      )

      appWidgetManager.updateAppWidget(appWidgetId, remoteView)
      // Makes the factory run onDataSetChanged, so the grid rereads the stored projects and not
      // just the frame.
      appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.grid_layout)
    }

    super.onUpdate(context, appWidgetManager, appWidgetIds)
  }

  override fun onAppWidgetOptionsChanged(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetId: Int,
    newOptions: Bundle
  ) {
    // Redraws only the frame for the new size; grid data is not reloaded here.
    super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)

    val workspaceSharedPreferences = WorkspaceAppWidgetCompatSharedPreferences(context)
    val widgetSharedPreferences =
      workspaceSharedPreferences.getAppWidgetSharedPreferences(appWidgetId)

    val remoteView = buildLandscapePortraitRemoteViews(
      context,
      widgetSharedPreferences,
      appWidgetId,
      newOptions
    )

    appWidgetManager.updateAppWidget(appWidgetId, remoteView)
  }

  /**
   * Called when the first instance is added, so the worker is enqueued once for all widgets.
   */
  override fun onEnabled(context: Context?) {
    super.onEnabled(context)

    context?.let {
      WorkspaceCompatWorker.enqueue(context)
    }
  }

  /**
   * Called after the last instance is removed.
   */
  override fun onDisabled(context: Context?) {
    super.onDisabled(context)

    context?.let {
      WorkspaceCompatWorker.cancel(context)
    }
  }

  override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    val sharedPreferences = WorkspaceAppWidgetCompatSharedPreferences(context)

    // Space cleanup runs first because it reads the widget's own entry to find the space id.
    appWidgetIds.forEach { appWidgetId ->
      sharedPreferences.removeUnusedWorkspaceFromSharedPreferences(appWidgetId)
      sharedPreferences.removeAppWidgetSharedPreferences(appWidgetId)
    }

    super.onDeleted(context, appWidgetIds)
  }

  override fun onReceive(context: Context, intent: Intent?) {
    val appWidgetManager = AppWidgetManager.getInstance(context)

    // Any other action, including the system's widget broadcasts, refreshes every bound widget
    // before super.onReceive dispatches it.
    if (intent?.action == OPEN_LIST_ITEM_ACTION) {
      val documentPath = intent.getStringExtra(DOCUMENT_PATH)
      Log.d("WorkspaceReceiverUrl", "$documentPath")

      val documentUri = documentPath?.let { Uri.parse(it) }

      // Only https links to the workspace host are opened; a missing extra or any other URI is
      // dropped.
      if (documentUri != null && isDocumentUri(documentUri)) {
        val documentIntent = Intent(Intent.ACTION_VIEW, documentUri).apply {
          // A receiver has no activity task of its own, so starting an activity from it needs the
          // new-task flag.
          flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

        context.startActivity(documentIntent)
      }
    } else {
      val appWidgetIds = appWidgetManager.getAppWidgetIds(
        ComponentName(
          context,
          WorkspaceAppWidgetReceiver::class.java
        )
      )

      onUpdate(context, appWidgetManager, appWidgetIds)
    }

    super.onReceive(context, intent)
  }

  private fun isDocumentUri(uri: Uri): Boolean {
    return uri.scheme.equals("https", ignoreCase = true) &&
      uri.host.equals("www.workspace-app.example", ignoreCase = true)
  }
}

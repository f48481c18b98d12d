/*
 * Supplies the rows of a workspace widget's project grid from the state stored for one app widget
 * id. The host calls onDataSetChanged to reload the project list from SharedPreferences, then
 * calls getCount and getViewAt for each row. Only the Available state yields rows, so Loading and
 * Unavailable leave the grid empty. Each row carries a fill-in intent with the project's document
 * URL, which the host merges into the receiver's pending intent template.
 */
package com.jaldedex.mobile.ui.appWidgets.remoteViews.workspace

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import com.jaldedex.mobile.R
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema

internal class WorkspaceAppWidgetFactory(
  private val context: Context,
  intent: Intent?,
) : RemoteViewsService.RemoteViewsFactory {
  private val workspaceSharedPreferences = WorkspaceAppWidgetCompatSharedPreferences(context)
  private var projects = listOf<WorkspaceSchema.Project>()
  /**
   * Read once at construction. Without the extra it is INVALID_APPWIDGET_ID, and the lookup then
   * finds no entry and returns the fallback state.
   */
  private val appWidgetId: Int = intent?.getIntExtra(
    AppWidgetManager.EXTRA_APPWIDGET_ID,
    AppWidgetManager.INVALID_APPWIDGET_ID
  ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

  override fun onCreate() {
  }

  override fun onDataSetChanged() {
    val widgetDetails = workspaceSharedPreferences.getAppWidgetSharedPreferences(appWidgetId)

    projects = when (val projectState = widgetDetails.projectState) {
      is WorkspaceSchema.ProjectState.Available -> projectState.projects
      is WorkspaceSchema.ProjectState.Loading,
      is WorkspaceSchema.ProjectState.Unavailable -> emptyList()
    }
  }

  override fun onDestroy() {
    projects = listOf()
  }

  override fun getCount(): Int = projects.size

  override fun getViewAt(position: Int): RemoteViews? {
    // Covers calls that come before onDataSetChanged has filled the list or after onDestroy
    // cleared it.
    if (projects.isEmpty()) {
      return null
    }

    // An out-of-range position returns null instead of throwing from the factory.
    val project = try {
      projects[position]
    } catch (e: Exception) {
      return null
    }

    val projectName = project.title.ifEmpty { "Untitled" }

    return RemoteViews(context.packageName, R.layout.app_widget_workspace_item_row).apply {
      // Set the fill-in intent, which cannot be modified directly by the rootView on the collection view.
      setOnClickFillInIntent(
        R.id.item,
        Intent().apply {
          action = WorkspaceAppWidgetReceiver.OPEN_LIST_ITEM_ACTION
          putExtra(
            WorkspaceAppWidgetReceiver.DOCUMENT_PATH,
            "https://www.workspace-app.example/d/${project.id}"
          )
        }
      )

      // A null or empty avatar hides the text icon and shows the placeholder instead.
      if (project.avatar.isNullOrEmpty()) {
        setTextViewText(R.id.project_icon, "")
        setViewVisibility(R.id.project_icon, View.GONE)
        setViewVisibility(R.id.project_icon_placeholder, View.VISIBLE)
      } else {
        setTextViewText(R.id.project_icon, project.avatar)
        setViewVisibility(R.id.project_icon, View.VISIBLE)
        setViewVisibility(R.id.project_icon_placeholder, View.GONE)
      }

      // totalCount is the maximum and completedCount the progress, so 10 and 4 fill 40 percent of
      // the bar.
      setProgressBar(
        R.id.progress_bar, project.stats.totalCount, project.stats.completedCount, false
      )

      setTextViewText(R.id.project_name, projectName)
    }
  }

  override fun getLoadingView(): RemoteViews? {
    return null
  }

  override fun getViewTypeCount(): Int = 1

  /**
   * Ids are just positions and hasStableIds is false, so the host cannot match rows across data
   * changes.
   */
  override fun getItemId(position: Int): Long = position.toLong()

  override fun hasStableIds(): Boolean = false
}

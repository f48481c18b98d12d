/*
 * Pairs a list of app widget ids with the workspace space they show.
 */
package com.jaldedex.mobile.ui.appWidgets.remoteViews.workspace

import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema

internal class AppWidgetSpaceState(
  val appWidgetIds: List<Int>,
  val space: WorkspaceSchema.Space
)

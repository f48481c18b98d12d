/*
 * Picks the inner layout of one project cell from the widget's current size. It delegates the
 * ring-and-title content to ColumnProjectContent or RowProjectContent, which take the same
 * arguments.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.workspace

import android.widget.RemoteViews
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.height
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema

/**
 * Layout adaptation:
 * - Narrower than the medium-large mode: stacked vertically (Column)
 * - Otherwise: laid out horizontally (Row)
 */
@Composable
internal fun ProjectListItemContent(
    size: DpSize,
    innerContentModifier: GlanceModifier,
    widget: WorkspaceAppWidget,
    progressBarRemoteViews: RemoteViews,
    project: WorkspaceSchema.Project,
    projectTitle: String,
) {
    // Only the width is compared, and the test is strict, so a width equal to
    // mediumLargeMode.width already takes the Row branch.
    if (size.width < WorkspaceAppWidget.mediumLargeMode.width) {
        // The column gets a fixed 120dp height chained after the caller's modifier, and it centres
        // its children in both directions.
        Column(
            modifier = GlanceModifier.then(innerContentModifier).height(120.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ColumnProjectContent(widget, progressBarRemoteViews, project, projectTitle)
        }
    } else {
        // The row uses the caller's modifier as it is, with no fixed height, and centres its
        // children vertically only.
        Row(
            modifier = innerContentModifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RowProjectContent(widget, progressBarRemoteViews, project, projectTitle)
        }
    }
}

/*
 * Stacks a project's progress ring above its title for the narrow cell layout chosen by
 * ProjectListItemContent. The ColumnScope receiver means it must be called inside a Column, and
 * that Column's alignment centres both children.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.workspace

import android.widget.RemoteViews
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.height
import androidx.glance.layout.Spacer
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema

@Composable
internal fun ColumnScope.ColumnProjectContent(
    widget: WorkspaceAppWidget,
    progressBarRemoteViews: RemoteViews,
    project: WorkspaceSchema.Project,
    projectTitle: String,
) {
    widget.CircularProgressBar(progressBarRemoteViews, project.avatar)

    // An 8dp vertical gap separates the ring from the title; the row variant uses a horizontal gap
    // of the same size.
    Spacer(modifier = GlanceModifier.height(8.dp))

    // Centred and capped at two lines, so long titles wrap beneath the ring within two lines.
    Text(
        text = projectTitle,
        style =
            TextStyle(
                color = GlanceTheme.colors.onSurfaceVariant,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            ),
        maxLines = 2,
    )
}

/*
 * Places a project's progress ring to the left of its title for the wide cell layout chosen by
 * ProjectListItemContent. The RowScope receiver means it must be called inside a Row.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.workspace

import android.widget.RemoteViews
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema

@Composable
internal fun RowScope.RowProjectContent(
    widget: WorkspaceAppWidget,
    progressBarRemoteViews: RemoteViews,
    project: WorkspaceSchema.Project,
    projectTitle: String,
) {
    widget.CircularProgressBar(progressBarRemoteViews, project.avatar)

    // An 8dp horizontal gap, matching the vertical gap in the column variant.
    Spacer(modifier = GlanceModifier.width(8.dp))

    // Unlike the column variant, no textAlign is set, so the title uses the default alignment
    // beside the ring. It is still capped at two lines.
    Text(
        text = projectTitle,
        style =
            TextStyle(
                color = GlanceTheme.colors.onSurfaceVariant,
                fontSize = 14.sp,
            ),
        maxLines = 2,
    )
}

/*
 * Expands the project list into lazy-grid cells, one per project. For each item it derives a
 * display title, a click action carrying the project's URL and a RemoteViews progress ring. It
 * then hands these to the widget's BaseProjectItem, whose content is ProjectListItemContent, which
 * picks a row or column layout from the widget size. The grid position (the index plus the project
 * and column counts) goes to the widget to build the outer container modifier.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.workspace

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.widget.RemoteViews
import androidx.compose.ui.unit.DpSize
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.lazy.LazyVerticalGridScope
import androidx.glance.appwidget.lazy.itemsIndexed
import com.jaldedex.mobile.R
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema

/**
 * Grid items for the workspace projects: each shows a progress ring and the title,
 * and opens the project through a deep link when clicked.
 */
internal fun LazyVerticalGridScope.ProjectGridItem(
    widget: WorkspaceAppWidget,
    items: List<WorkspaceSchema.Project>,
    numOfProjects: Int,
    numOfColumns: Int,
    size: DpSize,
    innerContentModifier: GlanceModifier,
) {
    itemsIndexed(items) { index, item ->
        val projectTitle = item.title.ifBlank { "Untitled" }
        val containerGlanceModifier =
            widget.buildContainerGlanceModifier(
                numOfProjects,
                numOfColumns,
                index,
            )

        // The URL is a fixed prefix followed by the project id. It is only passed along as an
        // action parameter here, not opened.
        val deepLink = "https://www.workspace-app.example/d/" + item.id
        // Clicking runs ProjectDeepLinkActionCallback with the URL stored under ProjectUrlKey.
        val contentModifier =
            GlanceModifier.clickable(
                actionRunCallback<ProjectDeepLinkActionCallback>(
                    parameters =
                        actionParametersOf(
                            ProjectDeepLinkActionCallback.ProjectUrlKey to deepLink,
                        ),
                ),
            )

        val progressBarRemoteViews =
            RemoteViews(
                LocalContext.current.packageName,
                R.layout.circular_progress_bar,
            ).apply {
                // Max is totalCount and progress is completedCount, so 4 completed out of 10 total
                // fills 40% of the ring. The indeterminate flag is off.
                setProgressBar(
                    R.id.progress_bar,
                    item.stats.totalCount,
                    item.stats.completedCount,
                    false,
                )

                // Tinting the progress bar through RemoteViews needs API 31
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // parse. Below API 31 the ring keeps whatever tint its layout gives it.
                    setColorStateList(
                        R.id.progress_bar,
                        "setProgressTintList",
                        ColorStateList.valueOf(Color.parseColor(item.color)),
                    )
                }
            }

        // The outer container modifier and the click modifier go to BaseProjectItem. The inner
        // layout is deferred to ProjectListItemContent so that it can switch on size.
        widget.BaseProjectItem(
            containerGlanceModifier,
            contentModifier = contentModifier,
            content = {
                ProjectListItemContent(
                    size = size,
                    innerContentModifier = innerContentModifier,
                    widget = widget,
                    progressBarRemoteViews = progressBarRemoteViews,
                    project = item,
                    projectTitle = projectTitle,
                )
            },
        )
    }
}

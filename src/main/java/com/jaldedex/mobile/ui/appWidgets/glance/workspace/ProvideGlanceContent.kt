/*
 * Renders the whole workspace widget as a column: widget.WorkspaceHeader always comes first, then
 * one of three views picked by the project state. Loading shows a centered spinner, Unavailable
 * shows the state's message in a rounded error-colored panel, and Available passes the state to
 * widget.ProjectList with a grid column count derived from the given size. The caller supplies the
 * widget, the stored state and the current size, and nothing here keeps state between calls.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.workspace

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.CircularProgressIndicator
import androidx.glance.appwidget.lazy.GridCells
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import com.jaldedex.mobile.ui.appWidgets.appWidgetInnerCornerRadius
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema

@Composable
internal fun ProvideGlanceContent(
    widget: WorkspaceAppWidget,
    workspaceData: WorkspaceSchema.WorkspaceAppWidgetStateDefinition,
    size: DpSize
) {
    Column(modifier = GlanceModifier.fillMaxSize()) {
        widget.WorkspaceHeader(workspaceData.space)
        // The when binds the smart-cast state, so the Unavailable branch can read message and the
        // Available branch can pass the typed state on.
        when (val workspaceState =
            workspaceData.projectState) {
            is WorkspaceSchema.ProjectState.Loading -> {
                Box(
                    modifier = GlanceModifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // The spinner takes the space color from getSpaceColor, so it matches the
                    // space.
                    CircularProgressIndicator(
                        color = widget.getSpaceColor(workspaceData.space).spaceColor
                    )
                }
            }

            is WorkspaceSchema.ProjectState.Unavailable -> {
                Box(
                    modifier = GlanceModifier.fillMaxSize()
                        .padding(WorkspaceAppWidget.WIDGET_INNER_PADDING),
                    contentAlignment = Alignment.Center
                ) {
                    // The inner box applies another half of WIDGET_INNER_PADDING inside the outer
                    // box's full padding, before its rounded errorContainer background.
                    Box(
                        modifier = GlanceModifier
                            .padding(WorkspaceAppWidget.WIDGET_INNER_PADDING / 2)
                            .fillMaxSize()
                            .appWidgetInnerCornerRadius()
                            .background(GlanceTheme.colors.errorContainer),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = workspaceState.message, style = TextStyle(
                                color = GlanceTheme.colors.onErrorContainer,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium,
                                textAlign = TextAlign.Center
                            )
                        )
                    }
                }
            }

            is WorkspaceSchema.ProjectState.Available -> {
                // Grid column count follows the widget width.
                val cell: GridCells.Fixed =
                    if (size.width >= WorkspaceAppWidget.largeMode.width) {
                        // Checked first, so a width exactly at largeMode.width, or above it, gets
                        // three columns.
                        GridCells.Fixed(3)
                    } else if (size.width < WorkspaceAppWidget.smallMode.width) {
                        // Only widths strictly below smallMode.width drop to one column, so a
                        // width exactly at smallMode.width falls through to two.
                        GridCells.Fixed(1)
                    } else {
                        // Any width from smallMode.width up to just under largeMode.width gets two
                        // columns.
                        GridCells.Fixed(2)
                    }
                widget.ProjectList(
                    projectState = workspaceState,
                    cell
                )
            }
        }
    }
}

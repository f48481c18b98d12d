/*
 * Renders a home-screen widget for one workspace space from per-instance state, laid out at the
 * exact size the host reports. provideGlance reads that state and the current size, then hands
 * both, along with the widget itself, to ProvideGlanceContent inside the widget theme's
 * background. The composable helpers build the header with the space's colours, a fixed-column
 * project grid whose cell padding depends on grid position, a 48dp progress box and a rounded item
 * box. On delete, the widget counts the other instances that show the same space and removes that
 * space's cached shared-preferences entry only when none remain.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.workspace

import android.annotation.SuppressLint
import android.content.Context
import android.widget.RemoteViews
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.LocalSize
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.lazy.GridCells
import androidx.glance.appwidget.lazy.LazyVerticalGrid
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.wrapContentHeight
import androidx.glance.unit.ColorProvider
import com.jaldedex.mobile.ui.appWidgets.appWidgetInnerCornerRadius
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema
import com.jaldedex.mobile.ui.appWidgets.theme.AppWidgetTheme
import kotlin.math.floor

@OptIn(ExperimentalGlanceApi::class)
@SuppressLint("RestrictedApi", "CoroutineCreationDuringComposition")
class WorkspaceAppWidget : GlanceAppWidget() {

    /**
     * Both currentState in provideGlance and getAppWidgetState in the delete cleanup read through
     * this same definition, so they see the same per-instance store.
     */
    override val stateDefinition = WorkspaceInfoStateDefinition

    /**
     * Exact mode makes LocalSize.current report the size the host actually gives this instance,
     * rather than one of a set of declared sizes.
     */
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            val size = LocalSize.current
            val state = currentState<WorkspaceSchema.WorkspaceAppWidgetStateDefinition>()
            AppWidgetTheme.AppWidgetBackground { ProvideGlanceContent(this@WorkspaceAppWidget, state, size) }
        }
    }

    override suspend fun onDelete(context: Context, glanceId: GlanceId) {
        // The cleanup reads this instance's own state, so it runs before the super call.
        clearSharedPreferencesOnDelete(context, glanceId)
        super.onDelete(context, glanceId)
    }

    /**
     * Built-in avatars use the theme's primary and onPrimary pair; any other space parses its
     * color string with white content, and a string parseColor cannot read throws
     * IllegalArgumentException during composition.
     */
    @Composable
    internal fun getSpaceColor(space: WorkspaceSchema.Space): SpaceColor =
        if (space.avatars is WorkspaceSchema.SpaceAvatar.JaldedexBuiltIn) {
            SpaceColor(GlanceTheme.colors.primary, GlanceTheme.colors.onPrimary)
        } else {
            SpaceColor(
                ColorProvider(Color(android.graphics.Color.parseColor(space.color))),
                ColorProvider(Color.White),
            )
        }

    @Composable
    fun WorkspaceHeader(space: WorkspaceSchema.Space) {
        // Destructuring takes background first and content second from SpaceColor.
        val (backgroundColor, contentColor) = getSpaceColor(space)
        // Both null and empty names fall back to "Untitled".
        val title = if (!space.name.isNullOrEmpty()) space.name else "Untitled"
        // The bottom padding is half so that it adds to the grid cells' 6dp top padding, making
        // the full 12dp gap below the header.
        Row(
            modifier =
                GlanceModifier.wrapContentHeight()
                    .fillMaxWidth()
                    .padding(
                        start = WIDGET_INNER_PADDING,
                        top = WIDGET_INNER_PADDING,
                        end = WIDGET_INNER_PADDING,
                        bottom = WIDGET_INNER_PADDING / 2,
                    ),
            horizontalAlignment = Alignment.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Arguments go in the order background, space, title, content colour, not the order
            // they were destructured.
            WorkspaceHeaderContent(backgroundColor, space, title, contentColor)
        }
    }

    // Cells on the outer edges of the grid get the full inner padding, inner edges get half of it
    @Composable
    internal fun buildContainerGlanceModifier(size: Int, columns: Int, index: Int): GlanceModifier {
        // For example, with 7 items in 3 columns, index 6 is in column 0, and the remainder check
        // gives lastRowStart = floor(7/3.0)*3 = 6, so only index 6 is in the last row.
        val column = index % columns
        val lastRowStart =
            if (size % columns == 0) {
                (size / columns - 1) * columns
            } else {
                (floor(size / columns.toDouble()) * columns.toDouble()).toInt()
            }
        val isLastRow = index >= lastRowStart
        val isFirstColumn = column == 0
        val isLastColumn = column == columns - 1
        // Two neighbouring cells each give 6dp, so inner gaps total 12dp, matching the outer
        // edges.
        val halfPadding = WIDGET_INNER_PADDING / 2
        return GlanceModifier.padding(
            start = if (isFirstColumn) WIDGET_INNER_PADDING else halfPadding,
            top = halfPadding,
            end = if (isLastColumn) WIDGET_INNER_PADDING else halfPadding,
            bottom = if (isLastRow) WIDGET_INNER_PADDING else halfPadding,
        )
    }

    @Composable
    fun ProjectList(projectState: WorkspaceSchema.ProjectState.Available, gridCells: GridCells.Fixed) {
        val columns = gridCells.count
        val size = projectState.projects.size
        // Each grid item fills its cell inside an 8dp inset.
        val itemModifier = GlanceModifier.fillMaxSize().padding(8.dp)
        val widgetSize = LocalSize.current
        LazyVerticalGrid(gridCells = gridCells, modifier = GlanceModifier.fillMaxWidth()) {
            // The item count and column count passed here are the same inputs that
            // buildContainerGlanceModifier takes.
            ProjectGridItem(this@WorkspaceAppWidget, projectState.projects, size, columns, widgetSize, itemModifier)
        }
    }

    @Composable
    fun CircularProgressBar(remoteViews: RemoteViews, avatar: String?) {
        Box(modifier = GlanceModifier.size(48.dp), contentAlignment = Alignment.Center) {
            CircularProgressBarContent(remoteViews, avatar)
        }
    }

    @Composable
    fun BaseProjectItem(
        modifier: GlanceModifier = GlanceModifier.padding(8.dp),
        contentModifier: GlanceModifier,
        content: @Composable () -> Unit,
    ) {
        // Rounding is applied before the caller's modifier is appended, so the default 8dp padding
        // sits inside the rounded, full-size box.
        Box(modifier = GlanceModifier.fillMaxSize().appWidgetInnerCornerRadius().then(modifier)) {
            BaseProjectItemContent(contentModifier, content)
        }
    }

    companion object {
        internal val WIDGET_INNER_PADDING = 12.dp

        /**
         * All three sizes share a 184dp height and differ only in width: 184, 300 and 450dp.
         */
        val smallMode = DpSize(184.dp, 184.dp)
        val mediumLargeMode = DpSize(300.dp, 184.dp)
        val largeMode = DpSize(450.dp, 184.dp)

        suspend fun clearSharedPreferencesOnDelete(context: Context, id: GlanceId) {
            val manager = GlanceAppWidgetManager(context)
            // This returns the ids of every placed instance of this widget class.
            val glanceIds = manager.getGlanceIds(WorkspaceAppWidget::class.java)
            val prefs = context.getSharedPreferences("JALDEDEX_WIDGET_PREFS", Context.MODE_PRIVATE)
            val workspaceInfo =
                getAppWidgetState<WorkspaceSchema.WorkspaceAppWidgetStateDefinition>(
                    context = context,
                    definition = WorkspaceInfoStateDefinition,
                    glanceId = id,
                )
            // This is the space of the widget being deleted; the loop compares other instances
            // against it.
            val spaceId = workspaceInfo.space.id
            var totalInstancesOfSpace = 0
            // Reads every other instance's state and counts those showing the same space; on
            // delete the system has already taken this widget off the host.
            for (glanceId in glanceIds.filter { it != id }) {
                val state =
                    getAppWidgetState<WorkspaceSchema.WorkspaceAppWidgetStateDefinition>(
                        context = context,
                        definition = WorkspaceInfoStateDefinition,
                        glanceId = glanceId,
                    )
                if (spaceId == state.space.id) {
                    totalInstancesOfSpace++
                }
            }

            // No other widget shows this space, so its cached entry can go; with other instances
            // the entry stays for them.
            if (totalInstancesOfSpace == 0) {
                // This is the last widget instance of that space, so we clear the shared prefs
                val prefBuilder = prefs.edit()
                // The key is the fixed prefix with the space id appended, so it must match the key
                // under which the space's data was cached.
                prefBuilder.remove(
                    "v1_widget_workspace_${spaceId}",
                )
                // apply updates the in-memory preferences at once and writes them to disk in the
                // background, without blocking this suspend function.
                prefBuilder.apply()
            }
        }
    }
}

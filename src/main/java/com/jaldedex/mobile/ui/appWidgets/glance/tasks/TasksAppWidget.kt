/*
 * Draws a Glance home-screen widget that lists tasks from the widget's stored state, under a
 * header that shows the selected category and a quick-add button. provideGlance reads the current
 * state once per composition. When tasks are available, TasksHelpers flattens them into one list
 * of section headers and tasks, and SectionHeader or TaskItem draws each entry inside a
 * LazyColumn. The loading state shows a spinner, and the unavailable state shows its message in an
 * error-coloured box. Every tap goes through an action callback: quick add, opening a task's node,
 * or toggling completion, the last two with the task's node and document ids. On delete, a
 * companion helper removes the cached tasks from shared preferences unless another placed widget
 * shows the same space ids.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.tasks

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.Image
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.ImageProvider
import androidx.glance.currentState
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.CircularProgressIndicator
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.RadioButton
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.layout.wrapContentHeight
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextDecoration
import androidx.glance.text.TextStyle
import com.jaldedex.mobile.R
import com.jaldedex.mobile.ui.appWidgets.appWidgetInnerCornerRadius
import com.jaldedex.mobile.ui.appWidgets.models.TasksSchema.Task
import com.jaldedex.mobile.ui.appWidgets.models.TasksSchema.TasksAppWidgetStateDefinition
import com.jaldedex.mobile.ui.appWidgets.models.TasksSchema.TasksCategory
import com.jaldedex.mobile.ui.appWidgets.models.TasksSchema.TasksState
import com.jaldedex.mobile.ui.appWidgets.theme.AppWidgetTheme

class TasksAppWidget : GlanceAppWidget() {
    /**
     * Single size mode composes the content once, at the widget's minimum size, instead of once
     * for each size bucket, so the layout below has to fit every size the user resizes to.
     */
    override val sizeMode = SizeMode.Single

    /**
     * The widget's state is stored through TasksInfoStateDefinition, and provideGlance reads it
     * back as TasksAppWidgetStateDefinition with category, tasks and spaceIds.
     */
    override val stateDefinition = TasksInfoStateDefinition

    /**
     * The cleanup is called before the superclass handler, while this widget's stored state can
     * still be read for its space ids.
     */
    override suspend fun onDelete(context: Context, glanceId: GlanceId) {
        clearSharedPreferencesOnDelete(context, glanceId)
        return super.onDelete(context, glanceId)
    }

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // The content recomposes whenever the stored state changes, so a switch from Loading
            // to Available redraws the widget without any other trigger.
            val widgetData = currentState<TasksAppWidgetStateDefinition>()

            // The list is built for every state, but it is left empty unless the tasks are
            // Available, and only the Available branch reads it.
            val displayList = if (widgetData.tasks is TasksState.Available) {
                TasksHelpers.sortTasksToSectionList(
                    widgetData.tasks.tasks,
                    widgetData.category
                )
            } else {
                listOf()
            }

            AppWidgetTheme.AppWidgetBackground {
                Column(
                    modifier = GlanceModifier.fillMaxSize()
                ) {
                    WidgetHeader(widgetData.category)

                    // Exactly one of the three task states is drawn below the header, each filling
                    // the rest of the column.
                    when (widgetData.tasks) {
                        is TasksState.Loading -> {
                            Box(
                                modifier = GlanceModifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator(color = GlanceTheme.colors.primary)
                            }
                        }

                        is TasksState.Unavailable -> {
                            // The message box is inset twice, once by the outer box's padding and
                            // once by its own, so it sits 2 × widgetPadding (24dp) from the
                            // widget's edges.
                            Box(
                                modifier = GlanceModifier.fillMaxSize()
                                    .padding(widgetPadding),
                                contentAlignment = Alignment.Center,
                            ) {
                                Box(
                                    modifier = GlanceModifier
                                        .padding(widgetPadding)
                                        .fillMaxSize()
                                        .appWidgetInnerCornerRadius()
                                        .background(GlanceTheme.colors.errorContainer),
                                    contentAlignment = Alignment.Center,

                                    ) {
                                    Text(
                                        text = widgetData.tasks.message,
                                        style = TextStyle(
                                            color = GlanceTheme.colors.onErrorContainer,
                                            fontSize = 16.sp,
                                            fontWeight = FontWeight.Medium,
                                            textAlign = TextAlign.Center
                                        )
                                    )
                                }
                            }
                        }

                        is TasksState.Available -> {
                            // Outer padding keeps the rounded list surface inset from the widget
                            // background on all sides, and the header row above adds no bottom
                            // padding of its own.
                            Box(
                                modifier = GlanceModifier.fillMaxSize().padding(
                                    widgetPadding
                                ),
                                contentAlignment = Alignment.Center
                            ) {
                                LazyColumn(
                                    modifier = GlanceModifier.fillMaxSize()
                                        .appWidgetInnerCornerRadius()
                                        .background(GlanceTheme.colors.surfaceVariant)
                                ) {
                                    // Items are addressed by index into the flattened list, and
                                    // each entry's type decides whether it is drawn as a section
                                    // label or as a task row.
                                    items(displayList.size) { index ->
                                        when (val item = displayList[index]) {
                                            is TasksHelpers.Companion.ListType.SectionHeader -> SectionHeader(
                                                item.title
                                            )

                                            is TasksHelpers.Companion.ListType.Task -> TaskItem(
                                                item.task
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun WidgetHeader(category: TasksCategory) {
        // A local data class lets the when below return the icon and the label together, and the
        // destructuring on the next statement unpacks them.
        data class CategoryHeaderType(
            val image: ImageProvider,
            val label: String,
        )

        // Each category gets a fixed drawable and label. For example, Today gives the today
        // drawable and the label "Today", and that label also serves as the icon's content
        // description.
        val (image, label) = when (category) {
            is TasksCategory.All -> CategoryHeaderType(
                image = ImageProvider(R.drawable.library_add_check),
                label = "All"
            )
            is TasksCategory.Today -> CategoryHeaderType(
                image = ImageProvider(R.drawable.today),
                label = "Today"
            )
            is TasksCategory.Scheduled -> CategoryHeaderType(
                image = ImageProvider(R.drawable.calendar_clock),
                label = "Scheduled"
            )
            is TasksCategory.General -> CategoryHeaderType(
                image = ImageProvider(R.drawable.notifications_off),
                label = "General"
            )
        }
        // The three-value padding sets start, top and end, leaving the bottom at zero, so the list
        // box's own padding supplies the gap below the header.
        Row(
            modifier = GlanceModifier.wrapContentHeight()
                .fillMaxWidth()
                .padding(widgetPadding, widgetPadding, widgetPadding),
            horizontalAlignment = Alignment.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // defaultWeight makes the icon and label take all the leftover width, which pushes the
            // quick-add button to the row's end.
            Row(
                modifier = GlanceModifier.defaultWeight(),
                horizontalAlignment = Alignment.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    provider = image,
                    contentDescription = label,
                    modifier = GlanceModifier.size(24.dp),
                    colorFilter = ColorFilter.tint(GlanceTheme.colors.primary)
                )
                Spacer(modifier = GlanceModifier.width(8.dp))
                Text(
                    text = label,
                    maxLines = 1,
                    style = TextStyle(
                        color = GlanceTheme.colors.onSurface,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                )
            }

            // The modifier order matters: background is painted first, padding then insets the
            // icon inside that tinted square, and the click runs QuickAddDeepLinkActionCallback
            // with no parameters.
            Image(
                provider = ImageProvider(R.drawable.ic_quick_add),
                contentDescription = "Add a Task",
                modifier = GlanceModifier
                    .size(32.dp)
                    .background(GlanceTheme.colors.secondaryContainer)
                    .padding(2.dp)
                    .cornerRadius(12.dp)
                    .clickable(
                        actionRunCallback<QuickAddDeepLinkActionCallback>(
                            parameters = actionParametersOf()
                        )
                    ),
                colorFilter = ColorFilter.tint(GlanceTheme.colors.onSecondaryContainer)
            )
        }
    }

    @Composable
    private fun TaskItem(task: Task) {
        // Tapping anywhere on the row outside the radio button runs the deep-link callback with
        // the task's node id and document id.
        Column(
            modifier = GlanceModifier
                .fillMaxWidth()
                .padding(widgetPadding / 2)
                .clickable(
                    actionRunCallback<ProjectNodeDeepLinkActionCallback>(
                        actionParametersOf(
                            ProjectNodeDeepLinkActionCallback.NodeIdKey to task.nodeId,
                            ProjectNodeDeepLinkActionCallback.DocumentIdKey to task.documentId
                        )
                    )
                ),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The radio button acts as a completion toggle and sends the negated state. A task
                // with completed = false sends CompletedKey = true, and a completed one sends
                // false. An empty title is shown as "Untitled", and completed titles are struck
                // through.
                RadioButton(
                    checked = task.completed,
                    onClick = actionRunCallback<CompleteTaskActionCallback>(
                        actionParametersOf(
                            CompleteTaskActionCallback.CompletedKey to !task.completed,
                            CompleteTaskActionCallback.NodeIdKey to task.nodeId,
                            CompleteTaskActionCallback.DocumentIdKey to task.documentId
                        )
                    ),
                    text = task.textString.ifEmpty { "Untitled" },
                    style = TextStyle(
                        color = GlanceTheme.colors.onSurfaceVariant,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        textDecoration = if (task.completed) TextDecoration.LineThrough else TextDecoration.None
                    ),
                    maxLines = 1
                )
            }
            // Dates are shown only when an end date exists, and the null-safe check also lets the
            // following calls read displayState fields directly. A task with only a start date
            // shows no date line.
            if (task.displayState?.endDate != null) {
                // Overdue status comes from the end date, time and timezone only, and it switches
                // the date line to the error colour.
                val isOverdue = TasksHelpers.isTaskDateOverdue(
                    task.displayState.endDate,
                    task.displayState.endTime,
                    task.displayState.endTimezone
                )

                val endString = TasksHelpers.convertDateTimeTimezoneToDisplayString(
                    task.displayState.endDate,
                    task.displayState.endTime,
                    task.displayState.endTimezone
                )
                // The start part is formatted only when a start date exists. Otherwise the line
                // shows just the end.
                val startString =
                    if (task.displayState.startDate != null) TasksHelpers.convertDateTimeTimezoneToDisplayString(
                        task.displayState.startDate,
                        task.displayState.startTime,
                        task.displayState.startTimezone
                    ) else null
                // With a start string S and an end string E the line reads "S - E". Without a
                // start it is E alone.
                var durationString =
                    if (startString != null) startString + " - " + endString else endString

                // The date line is indented 32dp from the row's start.
                Column(
                    modifier = GlanceModifier.padding(start = 32.dp)
                ) {
                    Text(
                        text = durationString,
                        style = TextStyle(
                            color = if (isOverdue) GlanceTheme.colors.error else GlanceTheme.colors.onSurfaceVariant,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Normal,
                            textDecoration = if (task.completed) TextDecoration.LineThrough else TextDecoration.None
                        )
                    )
                }
            }
        }
    }

    @Composable
    private fun SectionHeader(keyName: String) {
        // A section header is a label followed by a thin rule, padded at its start and top only,
        // so consecutive task rows supply the spacing below it.
        Row(
            modifier = GlanceModifier.padding(
                start = widgetPadding,
                top = widgetPadding
            ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = TasksHelpers.getSectionHeaderText(keyName),
                style = TextStyle(
                    color = GlanceTheme.colors.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            )
            Spacer(modifier = GlanceModifier.width(8.dp))
            // An empty 1dp-high row filled with the outline colour draws the rule, and
            // fillMaxWidth stretches it across whatever width the label leaves.
            Row(
                modifier = GlanceModifier
                    .height(1.dp)
                    .fillMaxWidth()
                    .background(GlanceTheme.colors.outline)
            ) {}
        }
    }

    companion object {
        private val thinMode = DpSize(120.dp, 120.dp)
        private val smallMode = DpSize(184.dp, 184.dp)
        private val mediumMode = DpSize(260.dp, 200.dp)
        private val largeMode = DpSize(260.dp, 280.dp)

        /**
         * The shared inset for header, list box and section headers. Task rows use half of it,
         * 6dp.
         */
        internal val widgetPadding = 12.dp

        /**
         * The cached task list is removed only when this widget was the last placed one showing
         * its space ids. Each other widget's spaceIds is compared with == against this one's, and
         * only a count of zero triggers removal.
         */
        suspend fun clearSharedPreferencesOnDelete(context: Context, glanceId: GlanceId) {
            // Ids of the other placed widgets of this class; on delete the system has already
            // taken this widget off the host.
            var glanceIds = GlanceAppWidgetManager(context).getGlanceIds(TasksAppWidget::class.java)
                .filter { it != glanceId }

            // All widgets read and write the same private preferences file, so entries keyed by
            // space ids are shared between widgets showing the same spaces.
            val sharedPreferences: SharedPreferences =
                context.getSharedPreferences(
                    "JALDEDEX_WIDGET_PREFS",
                    Context.MODE_PRIVATE
                )
            // The space ids come from the widget being deleted, not from the remaining ones.
            var spaceIds =
                getAppWidgetState<TasksAppWidgetStateDefinition>(
                    context,
                    TasksInfoStateDefinition,
                    glanceId
                ).spaceIds
            // One state read per remaining widget, and each read suspends, so the cost grows with
            // the number of placed widgets.
            var glanceIdsSpaceIds = glanceIds.map {
                return@map getAppWidgetState<TasksAppWidgetStateDefinition>(
                    context,
                    TasksInfoStateDefinition,
                    it
                ).spaceIds
            }
            // The cached tasks are only dropped when no other widget shows the same spaces
            var spaceIdsCount = glanceIdsSpaceIds.filter { it == spaceIds }.size
            // Example: the remaining widgets hold ids equal to [a, b] and [c], and this one holds
            // [a, b]. The count is 1, so the entry is kept. If this one holds [d], the count is 0
            // and the entry is removed.
            val isLastInstance = spaceIdsCount == 0

            if (isLastInstance) {
                val prefs = sharedPreferences.edit()
                // The key joins the ids with underscores. Ids a and b give "v1_widget_tasks_a_b",
                // and an empty id list gives "v1_widget_tasks_".
                val key = "v1_widget_tasks_" + spaceIds.joinToString("_")

                prefs.remove(key)
                // apply writes the removal to disk asynchronously and reports no failure, unlike
                // commit, which blocks and returns a result.
                prefs.apply()
            }
        }
    }
}

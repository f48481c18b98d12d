/*
 * Builds the rows of one home-screen widget's scrolling task list from that widget's saved state.
 * The host calls onDataSetChanged to reload, then getCount and getViewAt for each row. tasks is
 * the state those calls share: onDataSetChanged fills it and onDestroy empties it. Each row is
 * either a section header or a task. Task rows carry fill-in intents that are merged with the
 * list's pending intent template, so taps reach TasksAppWidgetReceiver with an open or complete
 * action.
 */
package com.jaldedex.mobile.ui.appWidgets.remoteViews.tasks

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.jaldedex.mobile.R
import com.jaldedex.mobile.ui.appWidgets.glance.tasks.TasksHelpers
import com.jaldedex.mobile.ui.appWidgets.models.TasksSchema

/**
 * RemoteViewsFactory implementation for My Tasks widget.
 * Uses Android-native RemoteViews instead of Glance.
 *
 * - Uses TasksHelpers.sortTasksToSectionList() for section logic
 * - Loads appropriate layout based on item type (header vs task)
 * - Populates TextViews and ImageViews with task data
 */
class TasksAppWidgetFactory(
    private val context: Context,
    intent: Intent?,
) : RemoteViewsService.RemoteViewsFactory {
    /**
     * Read once at construction from the service intent and used as the key for the saved state in
     * onDataSetChanged. A missing intent or extra leaves INVALID_APPWIDGET_ID, which is still used
     * as a lookup key.
     */
    private val appWidgetId: Int = intent?.getIntExtra(
        AppWidgetManager.EXTRA_APPWIDGET_ID,
        AppWidgetManager.INVALID_APPWIDGET_ID,
    ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

    /**
     * Flat rows produced by the section helper and typed as Any; getViewAt casts each one back to
     * ListType and drops any row that fails the cast.
     */
    private var tasks: List<Any> = emptyList()

    override fun onCreate() {
    }

    /**
     * Runs each time the receiver calls notifyAppWidgetViewDataChanged. Only the Available state
     * yields rows, so Loading and Unavailable give an empty list and the receiver's empty view
     * shows its placeholder.
     */
    override fun onDataSetChanged() {
        val widgetState = TasksAppWidgetReceiver.getAppWidgetSharedPreferences(context, appWidgetId)

        tasks = when (val tasksState = widgetState.tasks) {
            is TasksSchema.TasksState.Available -> {
                // Use shared helper to sort tasks into section list structure
                TasksHelpers.sortTasksToSectionList(tasksState.tasks, widgetState.category)
            }
            else -> {
                emptyList()
            }
        }
    }

    override fun onDestroy() {
        tasks = emptyList()
    }

    override fun getCount(): Int = tasks.size

    /**
     * Returns null for an empty list, an out-of-range position or an item that is not a ListType;
     * the last two cases are logged under the service's tag.
     */
    override fun getViewAt(position: Int): RemoteViews? {
        if (tasks.isEmpty()) return null

        val taskItem = try {
            // An IndexOutOfBoundsException from a stale position and a ClassCastException from a
            // wrong item type both land in the same catch.
            tasks[position] as TasksHelpers.Companion.ListType
        } catch (e: Exception) {
            Log.e("TasksAppWidgetService", e.toString())
            return null
        }

        return when (taskItem) {
            is TasksHelpers.Companion.ListType.SectionHeader -> {
                RemoteViews(context.packageName, R.layout.app_widget_task_item_header).apply {
                    setTextViewText(R.id.title, TasksHelpers.getSectionHeaderText(taskItem.title))
                }
            }
            is TasksHelpers.Companion.ListType.Task -> {
                RemoteViews(context.packageName, R.layout.app_widget_task_item).apply {
                    val task = taskItem.task
                    val isCompleted = task.completed
                    // A task with empty text is shown as "Untitled".
                    val textString = task.textString.ifEmpty { "Untitled" }

                    // Add click intent for opening document
                    setOnClickFillInIntent(
                        R.id.content,
                        Intent().apply {
                            // The receiver's template intent has no action, so the action and
                            // extras set here are what onReceive switches on. The widget ID is not
                            // set here; it comes from the template's own extra.
                            action = TasksAppWidgetReceiver.ACTION_TASK_ITEM_OPEN
                            putExtra(TasksAppWidgetReceiver.VAL_TASK_ITEM_DOCUMENT_ID, task.documentId)
                            putExtra(TasksAppWidgetReceiver.VAL_TASK_ITEM_NODE_ID, task.nodeId)
                        },
                    )

                    // Add click intent for checkbox completion
                    setOnClickFillInIntent(
                        R.id.checkbox,
                        Intent().apply {
                            action = TasksAppWidgetReceiver.ACTION_TASK_ITEM_COMPLETE
                            putExtra(TasksAppWidgetReceiver.VAL_TASK_ITEM_DOCUMENT_ID, task.documentId)
                            putExtra(TasksAppWidgetReceiver.VAL_TASK_ITEM_NODE_ID, task.nodeId)
                            // The requested state is the inverse of the current one, so tapping
                            // the checkbox of a completed task sends false.
                            putExtra(TasksAppWidgetReceiver.VAL_TASK_ITEM_STATE, !task.completed)
                        },
                    )

                    // Set task text with strike-through for completed tasks
                    setTextViewText(R.id.task_text, textString)
                    // Hidden first and shown again only when an end date exists, so a task that
                    // has only a start date shows no date line.
                    setViewVisibility(R.id.task_due_date, View.GONE)
                    // setPaintFlags replaces every flag, so anti-aliasing is set in both cases and
                    // completed tasks also get strike-through.
                    setInt(R.id.task_text, "setPaintFlags", if (isCompleted) Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG else Paint.ANTI_ALIAS_FLAG)

                    // Check if task has due date and is overdue
                    val endDate = task.displayState?.endDate
                    val startDate = task.displayState?.startDate

                    if (endDate != null) {
                        // Check if task is overdue using shared helper
                        val isOverdue = TasksHelpers.isTaskDateOverdue(
                            date = endDate,
                            timezone = task.displayState?.endTimezone,
                            timeOfDay = task.displayState?.endTime,
                        )

                        // Format end date
                        val endDateStr = TasksHelpers.convertDateTimeTimezoneToDisplayString(
                            date = endDate,
                            timezone = task.displayState?.endTimezone,
                            timeOfDay = task.displayState?.endTime,
                        )

                        // Format start date if exists
                        val startDateStr = if (startDate != null) {
                            TasksHelpers.convertDateTimeTimezoneToDisplayString(
                                date = startDate,
                                timezone = task.displayState?.startTimezone,
                                timeOfDay = task.displayState?.startTime,
                            )
                        } else {
                            null
                        }

                        // Combine dates
                        val combinedDate = if (startDateStr != null) {
                            "$startDateStr - $endDateStr"
                        } else {
                            endDateStr
                        }

                        // Update UI with due date
                        setViewVisibility(R.id.task_due_date, View.VISIBLE)
                        // With both dates the text reads "<start> - <end>"; with only an end date
                        // it is the end text alone.
                        setTextViewText(R.id.task_due_date, combinedDate)
                        setInt(R.id.task_due_date, "setPaintFlags", if (isCompleted) Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG else Paint.ANTI_ALIAS_FLAG)
                        setTextColor(
                            R.id.task_due_date,
                            context.getColor(
                                if (isOverdue) {
                                    // isOverdue uses only the end date, timezone and time, so an
                                    // overdue completed task still uses the error colour, shown
                                    // with strike-through.
                                    R.color.md_theme_error // Red for overdue tasks
                                } else {
                                    R.color.md_theme_onSurfaceVariant // Gray for normal tasks
                                },
                            ),
                        )
                    }

                    // Set checkbox icon and color
                    setImageViewResource(R.id.checkbox, if (isCompleted) R.drawable.app_widget_check_completed else R.drawable.app_widget_check)
                    // The checkbox tint is the primary colour in both states; only the drawable
                    // changes with completion.
                    setInt(R.id.checkbox, "setColorFilter", context.getColor(R.color.md_theme_primary))
                }
            }
        }
    }

    /**
     * Returning null lets the host show its default loading row.
     */
    override fun getLoadingView(): RemoteViews? = null

    /**
     * Must cover every layout getViewAt inflates, which are the header layout and the task layout.
     */
    override fun getViewTypeCount(): Int = 2 // 2 types: section header and task item

    /**
     * IDs are just positions and are declared unstable, so the host does not match rows across
     * reloads by identity.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun hasStableIds(): Boolean = false
}

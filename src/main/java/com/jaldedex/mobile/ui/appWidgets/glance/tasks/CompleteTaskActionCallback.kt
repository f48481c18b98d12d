/*
 * Marks a task done or not done from the tasks widget, first in the widget's own stored state and
 * then by queueing CompleteTaskWorker for the same document and node. The stored task lists are
 * rewritten with the new status and saved back with the same category and space ids. The widget is
 * then redrawn before the worker is queued, so the tap shows at once. Taps made while no task list
 * is available, or without a node id or document id, change nothing.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.tasks

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import com.jaldedex.mobile.ui.appWidgets.models.TasksSchema

class CompleteTaskActionCallback : ActionCallback {

    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters
    ) {
        val widgetState = getAppWidgetState(context, TasksInfoStateDefinition, glanceId)
        if (widgetState.tasks !is TasksSchema.TasksState.Available) return
        val tasks = widgetState.tasks.tasks
        val selectedNodeId = parameters[NodeIdKey]
        // A missing completion flag counts as true, so an action built with only the two ids marks
        // the task complete.
        val completed = parameters[CompletedKey] ?: true
        val documentId = parameters[DocumentIdKey]
        if (selectedNodeId == null || documentId == null) return
        // The status is applied to all four date groups because the action does not say which
        // group holds the task.
        var finalTasks = TasksSchema.Tasks(
            pastDue = TasksHelpers.findAndUpdateTaskStatus(tasks.pastDue, selectedNodeId, documentId, completed),
            today = TasksHelpers.findAndUpdateTaskStatus(tasks.today, selectedNodeId, documentId, completed),
            upcoming = TasksHelpers.findAndUpdateTaskStatus(tasks.upcoming, selectedNodeId, documentId, completed),
            noDate = TasksHelpers.findAndUpdateTaskStatus(tasks.noDate, selectedNodeId, documentId, completed),
        )
        updateAppWidgetState(context, TasksInfoStateDefinition, glanceId) {
            TasksSchema.TasksAppWidgetStateDefinition(
                widgetState.category,
                widgetState.spaceIds,
                TasksSchema.TasksState.Available(finalTasks)
            )
        }
        TasksAppWidget().update(context, glanceId)
        // The tag is this widget instance's id, so queued work can be told apart per widget.
        CompleteTaskWorker.enqueue(
            context = context,
            tag = glanceId.toString(),
            projectId = documentId,
            nodeIds = listOf(selectedNodeId),
            completed = completed,
            replace = true
        )
    }

    companion object {
        val DocumentIdKey: ActionParameters.Key<String> = ActionParameters.Key("documentIdKey")
        val NodeIdKey: ActionParameters.Key<String> = ActionParameters.Key("nodeIdKey")
        val CompletedKey: ActionParameters.Key<Boolean> = ActionParameters.Key("completedKey")
    }

}

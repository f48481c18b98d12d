/*
 * Runs in the background through WorkManager to set the completion status of one or more tasks
 * through CompleteTasksRepo, then writes that status into every placed tasks widget. Callers use
 * enqueue, which packs the project id, node ids and flag into input Data that the fields below
 * read back. On Android 12 and later the Glance widget state is rewritten and each widget redrawn.
 * On older versions each widget's shared preferences are rewritten and an update broadcast is
 * sent. A failing repo call is retried, and once retries run out the widgets get the opposite
 * status.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.tasks

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.jaldedex.mobile.ui.appWidgets.models.TasksSchema
import com.jaldedex.mobile.ui.appWidgets.remoteViews.tasks.TasksAppWidgetReceiver
import com.jaldedex.mobile.ui.appWidgets.repository.CompleteTasksRepo

class CompleteTaskWorker(
    private val context: Context,
    workerParameters: WorkerParameters,
) : CoroutineWorker(context, workerParameters) {
    /**
     * Read under the "projectId" key that enqueue writes; it is null when the key is missing, and
     * doWork then fails at once without retrying.
     */
    private val documentId = workerParameters.inputData.getString("projectId")
    private val nodeIds = workerParameters.inputData.getStringArray("nodeIds")
    /**
     * Defaults to true, so a request without the flag marks the tasks completed.
     */
    private val completed = workerParameters.inputData.getBoolean("completed", true)

    override suspend fun doWork(): Result {
        if (documentId == null || nodeIds == null) {
            return Result.failure()
        }
        try {
            val completeTasksRepo = CompleteTasksRepo(context)
            completeTasksRepo.completeTask(documentId, nodeIds.toList(), completed)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Widgets are only touched after completeTask returns; if it throws, this attempt
                // leaves them unchanged.
                setTaskWidgetState(completed)
            } else {
                setTaskWidgetStateCompat(completed)
            }
            return Result.success()
        } catch (e: Exception) {
            Log.e("CompleteTaskWorker", e.toString())
            // Retry 10 times if it failed
            if (runAttemptCount < 10) {
                // runAttemptCount is 0 on the first run, so runs counted 0 through 9 ask
                // WorkManager to retry, and the run counted 10 falls through to the code below.
                return Result.retry()
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // After the last allowed attempt, the widgets get the opposite of the requested
                // status, because the repo call never succeeded.
                setTaskWidgetState(!completed)
            } else {
                setTaskWidgetStateCompat(!completed)
            }
            // failure ends the work, and WorkManager does not schedule it again.
            return Result.failure()
        }
    }

    private suspend fun setTaskWidgetState(completed: Boolean) {
        // The nullable fields are checked again here so they can be used as non-null values below.
        if (nodeIds == null || documentId == null) {
            return
        }
        val glanceAppWidgetManager = GlanceAppWidgetManager(context)
        // Lists only Glance widgets of TasksAppWidget; RemoteViews widgets are handled by
        // setTaskWidgetStateCompat.
        val taskWidgetIds = glanceAppWidgetManager.getGlanceIds(TasksAppWidget::class.java)

        taskWidgetIds.forEach { id ->
            val widgetState =
                getAppWidgetState(
                    context,
                    TasksInfoStateDefinition,
                    id,
                )
            val tasksState = widgetState.tasks
            // Widgets whose task list is in any other state are skipped and are not redrawn.
            if (tasksState is TasksSchema.TasksState.Available) {
                val tasks = tasksState.tasks
                // For each node id, all four date buckets go through findAndUpdateTaskStatus with
                // the project id, and the stored state is rebuilt with its category and spaceIds
                // kept.
                nodeIds.forEach { nodeId ->
                    val newTaskData = TasksSchema.Tasks(
                        pastDue = TasksHelpers.findAndUpdateTaskStatus(tasks.pastDue, nodeId, documentId, completed),
                        today = TasksHelpers.findAndUpdateTaskStatus(tasks.today, nodeId, documentId, completed),
                        upcoming = TasksHelpers.findAndUpdateTaskStatus(tasks.upcoming, nodeId, documentId, completed),
                        noDate = TasksHelpers.findAndUpdateTaskStatus(tasks.noDate, nodeId, documentId, completed),
                    )
                    updateAppWidgetState(
                        context,
                        TasksInfoStateDefinition,
                        id,
                    ) {
                        TasksSchema.TasksAppWidgetStateDefinition(widgetState.category, widgetState.spaceIds, TasksSchema.TasksState.Available(newTaskData))
                    }
                }

                // The widget is redrawn once, after its state has been written for every node id.
                TasksAppWidget().update(context, id)
            }
        }
    }

    /**
     * Used below Android 12, where widgets are backed by TasksAppWidgetReceiver and their state is
     * held in per-widget shared preferences.
     */
    private fun setTaskWidgetStateCompat(completed: Boolean) {
        if (nodeIds == null || documentId == null) {
            return
        }
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val appWidgetIds: IntArray =
            appWidgetManager.getAppWidgetIds(ComponentName(context, TasksAppWidgetReceiver::class.java))
        appWidgetIds.forEach { appWidgetId ->
            var keyPrefState = TasksAppWidgetReceiver.getAppWidgetSharedPreferences(context, appWidgetId)
            val tasksState = keyPrefState.tasks
            if (tasksState is TasksSchema.TasksState.Available) {
                val tasks = tasksState.tasks
                nodeIds.forEach { nodeId ->
                    val newTaskData = TasksSchema.Tasks(
                        pastDue = TasksHelpers.findAndUpdateTaskStatus(tasks.pastDue, nodeId, documentId, completed),
                        today = TasksHelpers.findAndUpdateTaskStatus(tasks.today, nodeId, documentId, completed),
                        upcoming = TasksHelpers.findAndUpdateTaskStatus(tasks.upcoming, nodeId, documentId, completed),
                        noDate = TasksHelpers.findAndUpdateTaskStatus(tasks.noDate, nodeId, documentId, completed),
                    )
                    TasksAppWidgetReceiver.setAppWidgetSharedPreferences(
                        context,
                        appWidgetId,
                        TasksSchema.TasksAppWidgetStateDefinition(keyPrefState.category, keyPrefState.spaceIds, TasksSchema.TasksState.Available(newTaskData)),
                    )
                    // Refresh the view remotely
                    val intent = Intent(context, TasksAppWidgetReceiver::class.java)
                    intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
                    // The broadcast goes to TasksAppWidgetReceiver with the widget id, so it can
                    // redraw from the preferences just saved; one broadcast is sent for each node
                    // id.
                    intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    context.sendBroadcast(intent)
                }
            }
        }
    }

    companion object {
        /**
         * Used as the prefix of each unique work name.
         */
        private val uniqueWorkName = CompleteTaskWorker::class.java.simpleName

        /**
         * Enqueue the work on WorkManager.
         * @param context The application context.
         * @param completed Whether the task should be marked as completed or not.
         * @param replace Whether to replace an existing work or not.
         */
        fun enqueue(context: Context, tag: String, projectId: String, nodeIds: List<String>, completed: Boolean, replace: Boolean) {
            val workManager = WorkManager.getInstance(context)
            val requestBuilder = OneTimeWorkRequestBuilder<CompleteTaskWorker>()

            // The tag lets callers look up or cancel this work by the tag they passed in.
            requestBuilder.addTag(tag)
            val data =
                Data.Builder()
                    .putString("projectId", projectId)
                    .putStringArray("nodeIds", nodeIds.toTypedArray())
                    .putBoolean("completed", completed)
                    .build()

            requestBuilder.setInputData(data)
            val existingWorkPolicy =
                if (replace) {
                    // REPLACE cancels any unfinished work with the same name and runs this request
                    // instead.
                    ExistingWorkPolicy.REPLACE
                } else {
                    // KEEP drops this request if work with the same name is still unfinished.
                    ExistingWorkPolicy.KEEP
                }
            // The name joins the class name, the project id and the list's toString, for example
            // "CompleteTaskWorker-p1-[a, b]". Only the same node ids in the same order produce the
            // same name.
            workManager.enqueueUniqueWork("$uniqueWorkName-$projectId-$nodeIds", existingWorkPolicy, requestBuilder.build())
        }

        fun cancelPeriodicWorker(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(uniqueWorkName)
        }
    }
}

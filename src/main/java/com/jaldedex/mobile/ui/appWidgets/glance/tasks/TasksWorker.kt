/*
 * Keeps every tasks home-screen widget up to date from a periodic background job that runs every
 * 15 minutes. Each run groups the widgets by the space-id set saved in their state, then handles
 * each group in turn. If cookies are missing, a group shows an Unavailable message. Otherwise it
 * shows Loading, fetches tasks for that set and then shows the result. Each write keeps the
 * widget's category and redraws the widget, and the companion object starts or stops the single
 * named job.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.tasks

import android.content.Context
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.jaldedex.mobile.ui.appWidgets.models.TasksSchema
import com.jaldedex.mobile.ui.appWidgets.repository.TasksSummaryRepo
import com.jaldedex.mobile.util.NetworkClient
import java.time.Duration

class TasksWorker(
    private val context: Context,
    workerParameters: WorkerParameters
) : CoroutineWorker(context, workerParameters) {
    override suspend fun doWork(): Result {
        try {
            // Grouping by the stored set means each distinct set is fetched once, whatever the
            // number of widgets on it; three widgets on {a,b} and one on {c} give two fetches.
            val groupedGlanceIds = buildSpaceIdsGlanceIdsMap()
            groupedGlanceIds.forEach { (groupKey, ids) ->

                if (!NetworkClient.isCookiesAvailable(context)) {
                    setWidgetState(
                        ids,
                        groupKey,
                        TasksSchema.TasksState.Unavailable("Login to Jaldedex")
                    )
                    return@forEach
                }

                // show loading state
                setWidgetState(ids, groupKey, TasksSchema.TasksState.Loading)

                // get the tasks
                val response = TasksSummaryRepo(context).getTasks(groupKey)

                // show the tasks
                setWidgetState(ids, groupKey, response)
            }
            return Result.success()
        } catch (e: Exception) {
            Log.e("TasksWorker", e.toString())
            // runAttemptCount counts earlier attempts from zero, so attempts 0 through 9 ask for a
            // retry and the eleventh run reports failure.
            return if (runAttemptCount < 10) {
                Result.retry()
            } else {
                Result.failure()
            }
        }
    }

    private suspend fun setWidgetState(
        ids: List<GlanceId>,
        spaceIds: Set<String>,
        tasksInfo: TasksSchema.TasksState
    ) {
        ids.forEach { id ->
            val tasksInfoAppWidget =
                getAppWidgetState(context, TasksInfoStateDefinition, id)
            updateAppWidgetState(context, TasksInfoStateDefinition, id) {
                TasksSchema.TasksAppWidgetStateDefinition(
                    category = tasksInfoAppWidget.category,
                    spaceIds = spaceIds,
                    tasks = tasksInfo
                )
            }
            // Redraws the widget so it shows the state just written.
            TasksAppWidget().update(context, id)
        }
    }

    private suspend fun buildSpaceIdsGlanceIdsMap(): Map<Set<String>, List<GlanceId>> {
        val glanceIds = GlanceAppWidgetManager(context).getGlanceIds(TasksAppWidget::class.java)
        val groupedGlanceIds = mutableMapOf<Set<String>, List<GlanceId>>()
        glanceIds.forEach {
            val widgetState = getAppWidgetState(context, TasksInfoStateDefinition, it)
            val key = widgetState.spaceIds
            // Appending builds a new copy of the list each time, so the map only ever holds
            // read-only lists.
            if (!groupedGlanceIds.containsKey(key)) {
                groupedGlanceIds[key] = listOf(it)
            } else {
                val list = groupedGlanceIds[key]?.toMutableList() ?: mutableListOf()
                list.add(it)
                groupedGlanceIds[key] = list
            }
        }
        return groupedGlanceIds
    }

    companion object {

        /**
         * The simple class name is the unique work key that both enqueue and cancel use.
         */
        private val uniqueWorkName = TasksWorker::class.java.simpleName

        fun enqueue(context: Context, replaceExisting: Boolean = false) {
            val manager = WorkManager.getInstance(context)

            val requestBuilder = PeriodicWorkRequest.Builder(
                TasksWorker::class.java, Duration.ofMinutes(15)
            )

            // KEEP leaves a job that is already scheduled as it is, while CANCEL_AND_REENQUEUE
            // replaces it with the new request.
            val policy = if (replaceExisting) {
                ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE
            } else {
                ExistingPeriodicWorkPolicy.KEEP
            }

            manager.enqueueUniquePeriodicWork(uniqueWorkName, policy, requestBuilder.build())
        }

        fun cancel(context: Context) {
            val manager = WorkManager.getInstance(context)

            manager.cancelUniqueWork(uniqueWorkName)
        }
    }
}

/*
 * Refreshes the task list widgets in the background and schedules that refresh to repeat. doWork
 * groups every placed widget of TasksAppWidgetReceiver by its stored space IDs. Each group is
 * fetched once through TasksSummaryRepo. setWidgetState writes the result into each widget's
 * shared preferences and then broadcasts an update so the receiver redraws from that stored state.
 * The companion schedules and cancels the periodic job under one unique name.
 */
package com.jaldedex.mobile.ui.appWidgets.remoteViews.tasks

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.jaldedex.mobile.ui.appWidgets.models.TasksSchema.TasksAppWidgetStateDefinition
import com.jaldedex.mobile.ui.appWidgets.models.TasksSchema.TasksState
import com.jaldedex.mobile.ui.appWidgets.remoteViews.tasks.TasksAppWidgetReceiver.Companion.getAppWidgetSharedPreferences
import com.jaldedex.mobile.ui.appWidgets.remoteViews.tasks.TasksAppWidgetReceiver.Companion.setAppWidgetSharedPreferences
import com.jaldedex.mobile.ui.appWidgets.repository.TasksSummaryRepo
import com.jaldedex.mobile.util.NetworkClient
import java.time.Duration

class TasksCompatWorker(
    private val context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {

    /**
     * A thrown exception stops the loop, so groups after the failing one keep their old state
     * until the next attempt; retries continue until ten attempts have run, after which the work
     * fails.
     */
    override suspend fun doWork(): Result {
        return try {
            buildSpaceIdsAppWidgetIdsMap().forEach {
                // Without cookies no fetch is tried and the group is marked Unavailable.
                if (!NetworkClient.isCookiesAvailable(context)){
                    setWidgetState(it.value, it.key, TasksState.Unavailable("Login to Jaldedex"))
                    return@forEach
                }
                // Loading is stored and broadcast before the fetch, so the widgets show it while
                // getTasks runs.
                setWidgetState(it.value, it.key, TasksState.Loading)
                setWidgetState(it.value, it.key, TasksSummaryRepo(context).getTasks(it.key))
            }
            Result.success()
        } catch (e: Exception) {
            Log.e("TasksCompatWorker", e.toString())

            if (runAttemptCount < 10) {
                Result.retry()
            } else {
                Result.failure()
            }
        }
    }

    /**
     * Keeps each widget's stored category and replaces only its space IDs and task state.
     */
    private fun setWidgetState(appWidgetIds: List<Int>, spaceIds: Set<String>, tasks: TasksState) {
        appWidgetIds.forEach { appWidgetId ->
            val currentState = getAppWidgetSharedPreferences(context, appWidgetId)
            setAppWidgetSharedPreferences(
                context, appWidgetId,
                TasksAppWidgetStateDefinition(currentState.category, spaceIds, tasks)
            )

            val intent = Intent(
                context,
                TasksAppWidgetReceiver::class.java,
            ).apply {
                data = Uri.parse(this.toUri(Intent.URI_INTENT_SCHEME))
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            context.sendBroadcast(intent)
        }
    }

    /**
     * Grouping uses set equality, so widgets 3 and 7 storing {a} and widget 9 storing {b} give
     * {{a}:[3,7], {b}:[9]}, and getTasks runs twice.
     */
    private fun buildSpaceIdsAppWidgetIdsMap(): Map<Set<String>, List<Int>> {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, TasksAppWidgetReceiver::class.java)
        val ids = appWidgetManager.getAppWidgetIds(componentName)
        return ids.groupBy { getAppWidgetSharedPreferences(context, it).spaceIds }
    }

    companion object {
        /**
         * enqueue and cancel must use this same name so they act on one job.
         */
        private val uniqueWorkName: String = TasksCompatWorker::class.java.simpleName

        fun enqueue(context: Context, force: Boolean = false) {
            val manager = WorkManager.getInstance(context)
            // Fifteen minutes is WorkManager's shortest allowed periodic interval.
            val duration = Duration.ofMinutes(15)
            val requestBuilder = PeriodicWorkRequest.Builder(TasksCompatWorker::class.java, duration)

            // With force, any existing schedule is cancelled and replaced, so a new run starts
            // soon. KEEP leaves an existing schedule as it is.
            val policy = if (force) {
                ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE
            } else {
                ExistingPeriodicWorkPolicy.KEEP
            }

            manager.enqueueUniquePeriodicWork(
                uniqueWorkName,
                policy,
                requestBuilder.build()
            )
        }

        fun cancel(context: Context) {
            val manager = WorkManager.getInstance(context)
            manager.cancelUniqueWork(uniqueWorkName)
        }
    }
}

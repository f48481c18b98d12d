package com.jaldedex.mobile.ui.appWidgets.remoteViews.workspace

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.ProjectState
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.WorkspaceAppWidgetStateDefinition
import com.jaldedex.mobile.ui.appWidgets.repository.WorkspaceProjectsRepo
import com.jaldedex.mobile.util.NetworkClient
import java.time.Duration

class WorkspaceCompatWorker(
    private val context: Context,
    workerParameters: WorkerParameters
) : CoroutineWorker(context, workerParameters) {

    private val appWidgetManager = AppWidgetManager.getInstance(context)
    private val workspaceAppWidgetCompatHelper = WorkspaceAppWidgetCompatSharedPreferences(context)

    override suspend fun doWork(): Result {
        return try {
            // Widgets are grouped by space id, so each space is fetched once no matter how many
            // widgets show it, and every widget in a group gets the same state.
            buildSpaceIdsAppWidgetIdMap().forEach { (spaceId, spaceState) ->
                val appWidgetIds = spaceState.appWidgetIds
                val workspace = spaceState.space
                // if not logged in, set widget state to Unavailable
                if (NetworkClient.isCookiesAvailable(context).not()) {
                    setWidgetState(
                        appWidgetIds = appWidgetIds,
                        newState = WorkspaceAppWidgetStateDefinition(
                            space = workspace,
                            projectState = ProjectState.Unavailable("Login to Jaldedex")
                        )
                    )
                    // Every group gets the login state; the run still ends as a success.
                    return@forEach
                }

                // Sets each appWidgetId into a Loading state
                setWidgetState(
                    appWidgetIds = appWidgetIds,
                    newState = WorkspaceAppWidgetStateDefinition(space = workspace, projectState = ProjectState.Loading)
                )
                // "recent" and "starred" are reserved space ids fetched by their own calls; any
                // other id is treated as a workspace and fetched with the stored space.
                val projectsState = with(WorkspaceProjectsRepo(context)) {
                    when (spaceId) {
                        "recent" -> getRecentProjects()
                        "starred" -> getStarredProjects()
                        else -> getWorkspaceProjects(spaceState.space)
                    }
                }

                // Sets each appWidgetId into the Complete state
                setWidgetState(appWidgetIds = appWidgetIds, newState = projectsState!!)
            }

            Result.success()
        } catch (exception: Exception) {
            Log.e("WorkspaceWorker", exception.toString())
            // Any exception during the loop retries the whole run, so widgets that were already
            // updated are loaded again; after ten attempts the run is reported as failed.
            if (runAttemptCount < 10) Result.retry() else Result.failure()
        }
    }

    /**
     * Sets the new state of a widget
     */
    private fun setWidgetState(
        appWidgetIds: List<Int>,
        newState: WorkspaceAppWidgetStateDefinition
    ) {
        // Each widget is saved first and then broadcast, so the receiver reads the new state when
        // it handles the update.
        appWidgetIds.forEach { appWidgetId ->
            workspaceAppWidgetCompatHelper.setAppWidgetSharedPreferences(appWidgetId, newState)

            // force widget update with new state
            context.sendBroadcast(Intent(context, WorkspaceAppWidgetReceiver::class.java).apply {
                // Putting the intent's own URI into its data makes each broadcast distinct, so the
                // system cannot treat it as equal to an earlier pending update and merge them.
                this.data = Uri.parse(this.toUri(Intent.URI_INTENT_SCHEME))
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            })
        }
    }

    /**
     * Builds a [Map] of space ids to manage app widgets and their associated
     * data efficiently.
     *
     * @return A [Map] with a key of space id (i.e. recent, starred or a workspace id) and value of the app widget ids
     * and their space.
     */
    private fun buildSpaceIdsAppWidgetIdMap(): Map<String, AppWidgetSpaceState> {
        val spaceIdsAppWidgetIdsMap = mutableMapOf<String, AppWidgetSpaceState>()

        appWidgetManager.getAppWidgetIds(ComponentName(context, WorkspaceAppWidgetReceiver::class.java)).forEach { appWidgetId ->
            val widgetSpace = workspaceAppWidgetCompatHelper.getAppWidgetSharedPreferences(appWidgetId).space
            // Widgets that share a space id are added to one entry; the space kept is the one
            // stored for the most recently added widget.
            if (spaceIdsAppWidgetIdsMap.containsKey(widgetSpace.id).not()) {
                spaceIdsAppWidgetIdsMap[widgetSpace.id] = AppWidgetSpaceState(
                    appWidgetIds = listOf(appWidgetId),
                    space = widgetSpace
                )
            } else {
                // The list is copied before the id is added, because the stored list is read-only.
                val appWidgetIds = spaceIdsAppWidgetIdsMap[widgetSpace.id]?.appWidgetIds.orEmpty().toMutableList()
                appWidgetIds.add(appWidgetId)
                spaceIdsAppWidgetIdsMap[widgetSpace.id] = AppWidgetSpaceState(
                    appWidgetIds = appWidgetIds,
                    space = widgetSpace
                )
            }
        }
        return spaceIdsAppWidgetIdsMap
    }

    companion object {
        /**
         * The class name is used as the unique work name, so enqueue and cancel always act on the
         * same single periodic job.
         */
        private val uniqueWorkName = WorkspaceCompatWorker::class.java.simpleName

        /**
         * Unique Worker that periodically fetches data for all the workspace
         * widgets. This will run at a set interval in the background
         *
         * @param context [Context] used to initialize [WorkManager]
         * @param replaceExisting whether or not to replace an existing periodic work
         */
        fun enqueue(context: Context, replaceExisting: Boolean = false) {
            val manager = WorkManager.getInstance(context)
            // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
            val requestBuilder = PeriodicWorkRequestBuilder<WorkspaceCompatWorker>(Duration.ofMinutes(15))
            // KEEP leaves an already scheduled run alone; CANCEL_AND_REENQUEUE replaces it so a
            // new run happens soon after a configuration change.
            val policy = if (replaceExisting) ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE
            else ExistingPeriodicWorkPolicy.KEEP
            manager.enqueueUniquePeriodicWork(uniqueWorkName, policy, requestBuilder.build())
        }

        fun cancel(context: Context) {
            val manager = WorkManager.getInstance(context)
            manager.cancelUniqueWork(uniqueWorkName)
        }
    }
}

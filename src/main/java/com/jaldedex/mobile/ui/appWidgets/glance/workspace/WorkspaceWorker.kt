/*
 * Refreshes every Workspace Glance widget on a WorkManager schedule by reading each widget's saved
 * state, grouping widgets that show the same space, and writing new project state back. For each
 * group, doWork first checks for login cookies and then publishes a Loading state. It then fetches
 * projects through WorkspaceProjectsRepo and publishes the result. setWidgetState stores a state
 * for each widget and re-renders it. The companion schedules or cancels the job under one unique
 * work name.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.workspace

import android.content.Context
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema
import com.jaldedex.mobile.ui.appWidgets.repository.WorkspaceProjectsRepo
import com.jaldedex.mobile.util.NetworkClient
import java.time.Duration

class WorkspaceWorker(
    private val context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {
    override suspend fun doWork(): Result {
        try {
            // Grouping by space id means widgets that show the same space share a single fetch
            // instead of one fetch per widget.
            val spaceIdGlanceIdMap = buildSpaceIdGlanceIdsMap()

            for ((spaceId, glanceAppWidgetSpaceState) in spaceIdGlanceIdMap) {
                val glanceIds = glanceAppWidgetSpaceState.glanceIds
                val space = glanceAppWidgetSpaceState.space
                // Without cookies the group gets an Unavailable state and no network call is made,
                // and the loop moves on to the next space.
                if (!NetworkClient.isCookiesAvailable(context)) {
                    setWidgetState(
                        glanceIds,
                        WorkspaceSchema.WorkspaceAppWidgetStateDefinition(
                            space,
                            WorkspaceSchema.ProjectState.Unavailable("Login to Jaldedex")
                        )
                    )
                    continue
                }

                // Loading is stored and rendered before the fetch, so the widgets show progress
                // while the repo call suspends.
                setWidgetState(
                    glanceIds,
                    WorkspaceSchema.WorkspaceAppWidgetStateDefinition(
                        space,
                        WorkspaceSchema.ProjectState.Loading
                    )
                )

                val workspaceProjectsRepo = WorkspaceProjectsRepo(context)
                // The ids "starred" and "recent" are matched literally to pick their own repo
                // calls. Any other id is treated as a workspace and fetched by its space.
                val projectsState = when (spaceId) {
                    "starred" -> workspaceProjectsRepo.getStarredProjects()
                    "recent" -> workspaceProjectsRepo.getRecentProjects()
                    else -> workspaceProjectsRepo.getWorkspaceProjects(glanceAppWidgetSpaceState.space)
                }

                // A null result makes the !! throw, which is handled by the catch below like any
                // other failure.
                setWidgetState(glanceIds, projectsState!!)
            }
            return Result.success()
        } catch (ex: Exception) {
            Log.e("WorkspaceWorker", ex.toString())
            // runAttemptCount counts earlier attempts, so retries are asked for while it is 0
            // through 9, and the run fails once it reaches 10.
            return if (runAttemptCount < 10) {
                Result.retry()
            } else {
                Result.failure()
            }
        }
    }

    private suspend fun setWidgetState(
        glanceIds: List<GlanceId>,
        newState: WorkspaceSchema.WorkspaceAppWidgetStateDefinition,
    ) {
        for (glanceId in glanceIds) {
            updateAppWidgetState(
                context,
                WorkspaceInfoStateDefinition,
                glanceId,
            ) { newState }
            // Updating the stored state does not redraw the widget by itself. This call
            // re-composes it with the state just written.
            WorkspaceAppWidget().update(context, glanceId)
        }
    }

    private suspend fun buildSpaceIdGlanceIdsMap(): Map<String, GlanceAppWidgetSpaceState> {
        val glanceIds = GlanceAppWidgetManager(context).getGlanceIds(WorkspaceAppWidget::class.java)
        val spaceIdGlanceIdMap = mutableMapOf<String, GlanceAppWidgetSpaceState>()
        for (glanceId in glanceIds) {
            val workspaceAppWidgetStateDefinition = getAppWidgetState<
                WorkspaceSchema.WorkspaceAppWidgetStateDefinition
                >(
                    context,
                    WorkspaceInfoStateDefinition,
                    glanceId
                )
            val space = workspaceAppWidgetStateDefinition.space
            val spaceId = space.id
            // If widgets A and B both hold "starred", the map ends as starred to [A, B]. The
            // stored space is the one read from the last widget in the group.
            if (!spaceIdGlanceIdMap.containsKey(spaceId)) {
                spaceIdGlanceIdMap[spaceId] = GlanceAppWidgetSpaceState(listOf(glanceId), space)
            } else {
                val newGlanceIds =
                    spaceIdGlanceIdMap[spaceId]?.glanceIds?.toMutableList() ?: mutableListOf()
                newGlanceIds.add(glanceId)
                spaceIdGlanceIdMap[spaceId] = GlanceAppWidgetSpaceState(newGlanceIds, space)
            }
        }
        return spaceIdGlanceIdMap
    }

    companion object {
        /**
         * enqueue and cancel both use this name, so cancel removes exactly the work that enqueue
         * scheduled.
         */
        private val uniqueWorkName = WorkspaceWorker::class.java.simpleName
        fun enqueue(context: Context, forceUpdate: Boolean = false) {
            val manager = WorkManager.getInstance(context)
            val requestBuilder =
                PeriodicWorkRequestBuilder<WorkspaceWorker>(Duration.ofMinutes(15))

            // Use ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE to cancel and reschedule the work.
            // Use ExistingPeriodicWorkPolicy.KEEP (default) to keep the current work scheduled.
            val workPolicy =
                if (forceUpdate) ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE else ExistingPeriodicWorkPolicy.KEEP
            manager.enqueueUniquePeriodicWork(
                uniqueWorkName,
                workPolicy,
                requestBuilder.build()
            )
        }

        fun cancel(context: Context) {
            val manager = WorkManager.getInstance(context)
            manager.cancelUniqueWork(uniqueWorkName)
        }
    }
}

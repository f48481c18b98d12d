/*
 * Refreshes the custom agent avatars shown by every Shortcuts widget instance on a 30-minute
 * periodic schedule. For each widget id, doWork edits that instance's stored preferences. It
 * decodes the shortcuts saved under the widget's shortcuts key, clears the cached image of each
 * space agent with a custom avatar, and queues ShortcutsImageWorker to fetch that image again.
 * After all instances are edited, it redraws them once. The companion schedules the job as unique
 * periodic work under the class name, so enqueue and cancel act on the same single job.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.shortcuts

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.appwidget.updateAll
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.jaldedex.mobile.ui.appWidgets.models.ShortcutsSchema.AgentAvatar
import com.jaldedex.mobile.ui.appWidgets.models.ShortcutsSchema.Shortcut
import java.time.Duration

class ShortcutsWorker(
    internal val context: Context,
    workerParameters: WorkerParameters
) : CoroutineWorker(
    context,
    workerParameters
) {

    override suspend fun doWork(): Result {
        return try {
            val glanceManager = GlanceAppWidgetManager(context)
            val glanceIds = glanceManager.getGlanceIds(ShortcutsAppWidget::class.java)
            // Each widget instance has its own preferences, so the edit runs once per glance id.
            // With no widgets placed the loop does nothing.
            glanceIds.forEach { glanceId ->
                updateAppWidgetState(
                    context,
                    glanceId
                ) { preferences: MutablePreferences ->
                    val shortcuts: List<Shortcut?> =
                        preferences[stringPreferencesKey("widgets-shortcuts-v1")]?.let { data ->
                            ShortcutsAppWidget.migrateShortcutToShortcutsSchema(
                                data
                            )
                        }.orEmpty()
                    // The decoded list may hold nulls, and the type check below skips them as well
                    // as shortcuts of other kinds.
                    shortcuts.forEach { shortcut ->
                        if (shortcut is Shortcut.SpaceAgent && shortcut.avatar is AgentAvatar.Custom) {
                            // Drop the stored avatar image so it is loaded again
                            preferences.remove(ShortcutsAppWidget.getSpaceAgentImageKey(spaceAgentId = shortcut.id))
                            ShortcutsImageWorker.enqueue(
                                context = context,
                                shortcut = shortcut,
                                glanceId = glanceId,
                                force = true
                            )
                        }
                    }
                }
            }
            // This runs once after every instance's state was edited, so each widget redraws from
            // its updated preferences.
            ShortcutsAppWidget().updateAll(context)

            // Indicate whether the work finished successfully with the Result
            Result.success()
        } catch (e: Exception) {
            Log.e(uniqueWorkName, "Error while loading image", e)
            // runAttemptCount starts at 0, so failures on attempts 0 to 9 are retried and the
            // eleventh failing attempt returns failure.
            if (runAttemptCount < 10) {
                Result.retry()
            } else {
                Result.failure()
            }
        }
    }

    companion object {
        private val uniqueWorkName = ShortcutsWorker::class.java.simpleName

        fun enqueue(
            context: Context,
            replaceExisting: Boolean = false
        ) {
            val workManager = WorkManager.getInstance(context)
            val work = PeriodicWorkRequest.Builder(ShortcutsWorker::class.java, Duration.ofMinutes(30))
            // KEEP leaves an already scheduled job and its timing as they are, so repeated calls
            // do not restart the interval. CANCEL_AND_REENQUEUE replaces the job with this new
            // request.
            val existingPeriodicWorkPolicy = if (replaceExisting) {
                ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE
            } else {
                ExistingPeriodicWorkPolicy.KEEP
            }
            workManager.enqueueUniquePeriodicWork(uniqueWorkName, existingPeriodicWorkPolicy, work.build())
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(uniqueWorkName)
        }
    }
}

/*
 * Loads a custom avatar image for a widget shortcut in background work, caches it on disk through
 * Coil, turns the cached file into a content URI readable by the default home app, and stores that
 * URI in the widget's state before redrawing the widgets. enqueue packs the shortcut into input
 * Data under string keys that doWork reads back. Only "space_agent" input that carries an image
 * URL leads to a load; all other input ends as failure. getImage runs before updateShortcutWidget
 * because the URI it returns is the value written. cancel drops queued work for a widget through
 * the tag that enqueue adds.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.shortcuts

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.FileProvider
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.appwidget.updateAll
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import coil.Coil
import coil.memory.MemoryCache
import coil.request.ErrorResult
import coil.request.ImageRequest
import com.jaldedex.mobile.ui.appWidgets.models.ShortcutsSchema
import java.time.Duration

class ShortcutsImageWorker(
    private val context: Context,
    workerParameters: WorkerParameters,
) : CoroutineWorker(context, workerParameters) {
    companion object {
        /**
         * The class's simple name is the prefix of every unique work name and also the log tag in
         * doWork.
         */
        private val uniqueWorkName = ShortcutsImageWorker::class.java.simpleName

        fun enqueue(
            context: Context,
            shortcut: ShortcutsSchema.Shortcut,
            glanceId: GlanceId,
            force: Boolean = false,
        ) {
            val wm = WorkManager.getInstance(context)

            val requestBuilder = OneTimeWorkRequestBuilder<ShortcutsImageWorker>().apply {
                // The tag is the widget id string, so cancel can find every request enqueued for
                // this widget.
                addTag(glanceId.toString())

                val data = when (shortcut) {
                    is ShortcutsSchema.Shortcut.QuickActions -> Data.Builder()
                        .putString("type", "quick_action")
                        .putString("shortcut_id", shortcut.id)
                        .putBoolean("force", force)

                    is ShortcutsSchema.Shortcut.SpaceAgent -> Data.Builder()
                        .putString("type", "space_agent")
                        .putString("shortcut_id", shortcut.id)
                        .putString("glance_id", glanceId.toString())
                        .putBoolean("force", force).apply {
                            // Only custom avatars get an image_url. Without one, doWork returns
                            // failure when it reads that key, so no image is loaded.
                            if (shortcut.avatar is ShortcutsSchema.AgentAvatar.Custom) {
                                putString("image_url", shortcut.avatar.url)
                            }
                        }
                }

                setInputData(data.build())
            }

            // Work is unique per widget and shortcut id: without force an already queued or
            // running load is kept, with force it is replaced.
            wm.enqueueUniqueWork(
                "$uniqueWorkName-$glanceId-${shortcut.id}",
                if (force) {
                    ExistingWorkPolicy.REPLACE
                } else {
                    ExistingWorkPolicy.KEEP
                },
                requestBuilder.build(),
            )

            // Keeps one extra request pending, delayed by a year.
            wm.enqueueUniqueWork(
                "$uniqueWorkName-workaround",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<ShortcutsImageWorker>()
                    .setInitialDelay(Duration.ofDays(365)).build(),
            )
        }

        fun cancel(
            context: Context,
            glanceId: GlanceId,
        ) {
            WorkManager.getInstance(context)
                .cancelAllWorkByTag(glanceId.toString())
        }
    }

    private suspend fun getImage(
        url: String,
        force: Boolean,
    ): String {
        val request = ImageRequest.Builder(context)
            .data(url)
            .build()

        val imageLoader = Coil.imageLoader(context)
        // With force, the URL's disk and memory cache entries are removed first, so execute
        // fetches the image again instead of serving the cached copy.
        if (force) {
            imageLoader.diskCache?.remove(url)
            imageLoader.memoryCache?.remove(MemoryCache.Key(url))
        }

        val result = imageLoader.execute(request)
        if (result is ErrorResult) {
            // The error is rethrown so that doWork's catch decides between retry and failure.
            throw result.throwable
        }

        // This reads the file Coil stored on disk under the URL key. If there is no disk cache or
        // no entry, the result is null and the exception below is thrown.
        val head = Coil.imageLoader(context).diskCache?.openSnapshot(url)

        // use closes the snapshot once the URI string has been built.
        return head?.use { snapshot ->
            val file = snapshot.data.toFile()
            // getUriForFile throws IllegalArgumentException if the file is outside the paths
            // configured for this authority.
            val contentUri =
                FileProvider.getUriForFile(context, "com.jaldedex.mobile.provider", file)

            val packageManager = context.packageManager
            val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            // The read grant goes to the package of the resolved default home activity. If none
            // resolves, no grant is made, but the URI is still returned.
            val defaultLauncher =
                packageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)
            defaultLauncher?.activityInfo?.packageName?.let { launcherPackage ->
                context.grantUriPermission(
                    launcherPackage,
                    contentUri,
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }

            contentUri.toString()
        } ?: throw IllegalArgumentException("Couldn't find cached file")
    }

    override suspend fun doWork(): Result {
        @Suppress("TooGenericExceptionCaught")
        return try {
            val type = inputData.getString("type")
            // A missing key returns failure at once without a retry, because the early return
            // never reaches the catch.
            val shortcutId = inputData.getString("shortcut_id") ?: return Result.failure()
            val imageUrl = inputData.getString("image_url") ?: return Result.failure()
            val glanceId = inputData.getString("glance_id") ?: return Result.failure()
            val force = inputData.getBoolean("force", false)

            // A null type falls through to the else branch.
            when (type) {
                "space_agent" -> {
                    val prefKey = ShortcutsAppWidget.getSpaceAgentImageKey(shortcutId)
                    val localImageUrl = getImage(imageUrl, force)

                    updateShortcutWidget(glanceId, localImageUrl, prefKey)

                    Result.success()
                }

                else -> Result.failure()
            }
        } catch (e: Exception) {
            Log.e(uniqueWorkName, "Error while loading image", e)
            // runAttemptCount starts at 0, so attempts 0 through 9 retry and attempt 10 fails, for
            // at most eleven runs.
            if (runAttemptCount < 10) {
                Result.retry()
            } else {
                Result.failure()
            }
        }
    }

    private suspend fun updateShortcutWidget(
        glanceId: String,
        uri: String,
        key: Preferences.Key<String>,
    ) {
        val manager = GlanceAppWidgetManager(context)
        // Ids are compared as strings because only the string form travels through Data. If no id
        // matches, for example after the widget was removed, no state is written.
        manager.getGlanceIds(ShortcutsAppWidget::class.java).forEach { id ->
            if (id.toString() == glanceId) {
                updateAppWidgetState(context, id) { pref ->
                    pref[key] = uri
                }
            }
        }

        // Every instance of the widget is redrawn, not only the matching one, so the stored URI
        // gets rendered.
        ShortcutsAppWidget().updateAll(context)
    }
}

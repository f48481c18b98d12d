/*
 * Drives the RemoteViews version of the tasks widget: it stores each widget's state as JSON in
 * shared preferences, draws the widget frame and binds the list to TasksAppWidgetService. It also
 * handles the item clicks sent back from that list. A tap on a task row opens the document, while
 * a checkbox tap rewrites the stored state, redraws that widget and enqueues CompleteTaskWorker to
 * sync the change. The companion's get and set functions are also read by the factory, so a state
 * rewrite followed by onUpdate, which calls notifyAppWidgetViewDataChanged, is what makes the list
 * reload. TasksCompatWorker is enqueued on enable and cancelled on disable.
 */
package com.jaldedex.mobile.ui.appWidgets.remoteViews.tasks

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.edit
import androidx.core.net.toUri
import com.jaldedex.mobile.R
import com.jaldedex.mobile.ui.appWidgets.glance.tasks.CompleteTaskWorker
import com.jaldedex.mobile.ui.appWidgets.glance.tasks.TasksHelpers
import com.jaldedex.mobile.ui.appWidgets.glance.tasks.TasksInfoStateDefinition
import com.jaldedex.mobile.ui.appWidgets.models.TasksSchema
import kotlinx.serialization.json.Json

/**
 * RemoteViews-based widget receiver for My Tasks.
 * Provides scrollable full list via RemoteViewsService.
 */
class TasksAppWidgetReceiver : AppWidgetProvider() {
    /**
     * The system calls this when the first instance of this provider is placed, so the worker is
     * enqueued once for all widgets.
     */
    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        context?.let {
            TasksCompatWorker.enqueue(it)
        }
    }

    /**
     * Called after the last instance is removed; cancels the worker enqueued in onEnabled.
     */
    override fun onDisabled(context: Context?) {
        super.onDisabled(context)
        context?.let {
            TasksCompatWorker.cancel(it)
        }
    }

    /**
     * The shared entry must be cleared before the widget's own entry is removed.
     * clearStoredTasksSharedPreferences reads the deleted widget's spaceIds from that entry, and
     * once it is gone the read returns the default fallback spaceIds instead.
     */
    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        if (context != null && appWidgetIds != null) {
            appWidgetIds.forEach { appWidgetId ->
                clearStoredTasksSharedPreferences(context, appWidgetId)
                removeAppWidgetSharedPreferences(context, appWidgetId)
            }
        }
        super.onDeleted(context, appWidgetIds)
    }

    /**
     * Each widget gets a new frame built from its own stored state. The single notify afterward
     * makes the factory of every listed widget rerun onDataSetChanged, so the rows match the state
     * just read.
     */
    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        if (context != null && appWidgetManager != null && appWidgetIds != null) {
            appWidgetIds.forEach { widgetId ->
                val widgetState = getAppWidgetSharedPreferences(context, widgetId)
                appWidgetManager.updateAppWidget(
                    widgetId,
                    buildRemoteViews(context, widgetState, widgetId),
                )
            }
            // Show adapter data
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.task_list)
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    /**
     * super dispatches the standard widget broadcasts to the callbacks above. The branches below
     * handle the custom actions that arrive through the list's pending intent template.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        // Local implementation to support click events
        super.onReceive(context, intent)

        if (intent?.action == ACTION_TASK_ITEM_OPEN) {
            val documentId = intent.getStringExtra(VAL_TASK_ITEM_DOCUMENT_ID)
            val nodeId = intent.getStringExtra(VAL_TASK_ITEM_NODE_ID)

            if (documentId == null || nodeId == null) {
                Log.e("TasksAppWidgetReceiver", "Invalid ${intent.action} variables")
                return
            }

            // Open the document at the specific node
            val baseURL = "https://www.workspace.example/d/$documentId"
            // The node ID goes into the URL fragment as node-<nodeId> after the document path.
            val finalDestinationURLStr = "$baseURL#node-$nodeId"

            context?.let {
                val openDocIntent = Intent(Intent.ACTION_VIEW, finalDestinationURLStr.toUri())
                // Starting an activity from a receiver context needs FLAG_ACTIVITY_NEW_TASK; with
                // a null context nothing is opened.
                openDocIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                it.startActivity(openDocIntent)
            }
        } else if (intent?.action == ACTION_TASK_ITEM_COMPLETE) {
            val documentId = intent.getStringExtra(VAL_TASK_ITEM_DOCUMENT_ID)
            val nodeId = intent.getStringExtra(VAL_TASK_ITEM_NODE_ID)
            // A missing state extra defaults to true, which marks the task complete.
            val newState = intent.getBooleanExtra(VAL_TASK_ITEM_STATE, true)
            // The fill-in intent does not hold the widget ID; it comes from the template built in
            // buildRemoteViews, so a click without it is rejected below.
            val appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID,
            )

            if (context == null || documentId == null || nodeId == null || appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                Log.e("TasksAppWidgetReceiver", "Invalid ${intent.action} variables")
                return
            }

            // Use the shared helper for completion updates to have optimistic UI
            val widgetState = getAppWidgetSharedPreferences(context, appWidgetId)
            // A Loading or Unavailable state has no tasks to toggle, so the click is dropped and
            // no sync is enqueued.
            if (widgetState.tasks !is TasksSchema.TasksState.Available) {
                return
            }

            val moddedTasks = widgetState.tasks.tasks

            // All four buckets go through the helper with the same node and document IDs, so this
            // code does not need to know which bucket holds the task. category and spaceIds are
            // carried over unchanged.
            setAppWidgetSharedPreferences(
                context,
                appWidgetId,
                TasksSchema.TasksAppWidgetStateDefinition(
                    category = widgetState.category,
                    spaceIds = widgetState.spaceIds,
                    tasks = TasksSchema.TasksState.Available(
                        TasksSchema.Tasks(
                            pastDue = TasksHelpers.findAndUpdateTaskStatus(moddedTasks.pastDue, nodeId, documentId, newState),
                            today = TasksHelpers.findAndUpdateTaskStatus(moddedTasks.today, nodeId, documentId, newState),
                            upcoming = TasksHelpers.findAndUpdateTaskStatus(moddedTasks.upcoming, nodeId, documentId, newState),
                            noDate = TasksHelpers.findAndUpdateTaskStatus(moddedTasks.noDate, nodeId, documentId, newState),
                        ),
                    ),
                ),
            )

            // Partially update the app widget by triggering an onUpdate instant cycle
            onUpdate(context, AppWidgetManager.getInstance(context), intArrayOf(appWidgetId))

            // Schedule worker to sync the completion change
            CompleteTaskWorker.enqueue(
                context,
                appWidgetId.toString(),
                documentId,
                listOf(nodeId),
                newState,
                true,
            )
        } else if (intent?.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            // This branch covers update broadcasts that carry a single EXTRA_APPWIDGET_ID;
            // super.onReceive already handles the EXTRA_APPWIDGET_IDS array form.
            if (context == null) {
                return
            }
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID,
            )
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
            }
        }
    }

    /**
     * Builds the widget frame only; the rows themselves come from the factory behind the remote
     * adapter.
     */
    private fun buildRemoteViews(
        context: Context,
        widgetState: TasksSchema.TasksAppWidgetStateDefinition,
        appWidgetId: Int,
    ): RemoteViews {
        // The data URI is the intent's own serialized form, which includes the widget ID extra.
        // Intents that differ only in extras compare as equal, so without this URI one factory
        // binding could be reused for several widgets.
        val serviceIntent = Intent(context, TasksAppWidgetService::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            data = toUri(Intent.URI_INTENT_SCHEME).toUri()
        }

        val pendingIntentTemplate = Intent(context, TasksAppWidgetReceiver::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // FLAG_MUTABLE lets the factory's fill-in intents add their action and extras. The
            // per-widget data URI keeps request code 0 with FLAG_UPDATE_CURRENT from overwriting
            // another widget's widget ID extra.
            data = this.toUri(Intent.URI_INTENT_SCHEME).toUri()
        }.let {
            PendingIntent.getBroadcast(
                context,
                0,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
        }

        // Both activity PendingIntents use request code 0 but have different URIs, so they stay
        // separate. They are immutable because nothing fills them in.
        val createTaskIntent = Intent(
            Intent.ACTION_VIEW,
            "jaldedex://navigate/add".toUri(),
        ).let {
            PendingIntent.getActivity(
                context,
                0,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        val changeScheduleIntent = Intent(
            Intent.ACTION_VIEW,
            "jaldedex://navigate/my-tasks".toUri(),
        ).let {
            PendingIntent.getActivity(
                context,
                0,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        val configPendingIntent = Intent(context, TasksConfigurationActivity::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // The same data URI trick, so each widget opens its own configuration.
            data = this.toUri(Intent.URI_INTENT_SCHEME).toUri()
        }.let {
            PendingIntent.getActivity(
                context,
                0,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
        }

        // Unavailable supplies its own message. Every other state, including Available with no
        // rows, shows the caught-up text.
        val placeholderMessage = when (widgetState.tasks is TasksSchema.TasksState.Unavailable) {
            true -> (widgetState.tasks as TasksSchema.TasksState.Unavailable).message
            false -> "You're all caught up! \uD83C\uDF89"
        }

        return RemoteViews(context.packageName, R.layout.app_widget_tasks_compat).apply {
            // Initial widget UI
            when (widgetState.category) {
                is TasksSchema.TasksCategory.All -> {
                    // Each category sets the header label and a left drawable; 0 for a side means
                    // no drawable there.
                    setTextViewText(R.id.task_type, "All")
                    setTextViewCompoundDrawables(
                        R.id.task_type,
                        R.drawable.library_add_check, // leftDrawable
                        0, // topDrawable
                        0, // rightDrawable
                        0, // bottomDrawable
                    )
                }
                is TasksSchema.TasksCategory.General -> {
                    setTextViewText(R.id.task_type, "General")
                    setTextViewCompoundDrawables(
                        R.id.task_type,
                        R.drawable.notifications_off, // leftDrawable
                        0, // topDrawable
                        0, // rightDrawable
                        0, // bottomDrawable
                    )
                }
                is TasksSchema.TasksCategory.Scheduled -> {
                    setTextViewText(R.id.task_type, "Scheduled")
                    setTextViewCompoundDrawables(
                        R.id.task_type,
                        R.drawable.calendar_clock, // leftDrawable
                        0, // topDrawable
                        0, // rightDrawable
                        0, // bottomDrawable
                    )
                }
                is TasksSchema.TasksCategory.Today -> {
                    setTextViewText(R.id.task_type, "Today")
                    setTextViewCompoundDrawables(
                        R.id.task_type,
                        R.drawable.today, // leftDrawable
                        0, // topDrawable
                        0, // rightDrawable
                        0, // bottomDrawable
                    )
                }
            }

            // While loading, only the spinner is shown. Otherwise both the list and the
            // placeholder are made visible, and setEmptyView below makes the host show the
            // placeholder when the factory returns no rows.
            when (widgetState.tasks is TasksSchema.TasksState.Loading) {
                true -> {
                    setViewVisibility(R.id.progress_loader, View.VISIBLE)
                    setViewVisibility(R.id.placeholder_container, View.GONE)
                    setViewVisibility(R.id.task_list, View.GONE)
                }
                false -> {
                    setViewVisibility(R.id.progress_loader, View.GONE)
                    setViewVisibility(R.id.placeholder_container, View.VISIBLE)
                    setViewVisibility(R.id.task_list, View.VISIBLE)
                }
            }

            // Tell RemoteViews to use the intent to start the service (see above)
            setRemoteAdapter(R.id.task_list, serviceIntent)

            // Tell RemoteViews to use the intent to send a broadcast on collection item clicks.
            setPendingIntentTemplate(R.id.task_list, pendingIntentTemplate)

            // Click Actions
            setOnClickPendingIntent(R.id.quick_add, createTaskIntent)
            // Tapping the category label opens this widget's configuration activity. A tap on the
            // background opens the my-tasks deep link.
            setOnClickPendingIntent(R.id.task_type, configPendingIntent)
            setOnClickPendingIntent(android.R.id.background, changeScheduleIntent)

            // The placeholder container is shown while the list is empty
            setEmptyView(R.id.task_list, R.id.placeholder_container)

            // Set the placeholder message
            setTextViewText(R.id.placeholder, placeholderMessage)
        }
    }

    /**
     * Holds the intent keys and the preference access used by both this receiver and the factory.
     */
    companion object {
        // Keys
        val VAL_TASK_ITEM_DOCUMENT_ID = TasksAppWidgetReceiver::class.java.name + ".TASK_ITEM_DOCUMENT_ID"
        /**
         * Extra names and action strings are built from the class name. The factory writes them
         * into fill-in intents and onReceive reads them back, so both sides must use these same
         * values.
         */
        val VAL_TASK_ITEM_NODE_ID = TasksAppWidgetReceiver::class.java.name + ".TASK_ITEM_NODE_ID"
        val VAL_TASK_ITEM_STATE = TasksAppWidgetReceiver::class.java.name + ".TASK_ITEM_STATE"

        // Actions
        private val ACTION_TASK_ITEM_CLICK = TasksAppWidgetReceiver::class.java.name + ".ACTION.TASK_ITEM_CLICK"
        val ACTION_TASK_ITEM_COMPLETE = TasksAppWidgetReceiver::class.java.name + ".ACTION.TASK_ITEM_COMPLETE"
        val ACTION_TASK_ITEM_OPEN = TasksAppWidgetReceiver::class.java.name + ".ACTION.TASK_ITEM_OPEN"

        /**
         * ignoreUnknownKeys lets stored JSON with extra fields still decode. encodeDefaults writes
         * default-valued properties too, so saved entries hold every field.
         */
        private val jsonBuilder = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        /**
         * Example: widgets 5 and 7 both store spaceIds {a, b}. Deleting 5 counts one other match
         * and keeps the entry. Deleting 7 later, when no other widget matches, counts zero and
         * removes "v1_widget_tasks_a_b". Widgets with no saved entry read as the fallback spaceIds
         * and are counted with those.
         */
        fun clearStoredTasksSharedPreferences(context: Context, appWidgetId: Int) {
            // This is the state of the widget being deleted. Its shared tasks entry is keyed by
            // spaceIds, not by widget ID, so it is removed only when no other widget matches
            // those spaces.
            val targetSpaceIds = getAppWidgetSharedPreferences(context, appWidgetId).spaceIds

            // Delete stored widget tasks if no other active widgets are using it
            AppWidgetManager.getInstance(context)
                .getAppWidgetIds(ComponentName(context, TasksAppWidgetReceiver::class.java))
                .filter { it != appWidgetId }
                .map { getAppWidgetSharedPreferences(context, it) }
                .count { it.spaceIds == targetSpaceIds } // Count other widgets that use the same space IDs
                .let { associatedWidgetsWithTasks ->
                    when (associatedWidgetsWithTasks) {
                        0 -> { // Clear tasks widget state if no other widget is using it
                            context.getSharedPreferences("JALDEDEX_WIDGET_PREFS", Context.MODE_PRIVATE).edit {
                                remove("v1_widget_tasks_${targetSpaceIds.joinToString("_")}")
                            }
                        }
                    }
                }
        }

        /**
         * Per-widget entries share the JALDEDEX_WIDGET_PREFS file with the shared task entries and
         * differ by key prefix and the widget ID suffix.
         */
        fun removeAppWidgetSharedPreferences(context: Context, appWidgetId: Int) {
            val key = "v1_app_widget_tasks_$appWidgetId"
            val prefs = context.getSharedPreferences("JALDEDEX_WIDGET_PREFS", Context.MODE_PRIVATE)
            prefs.edit {
                remove(key)
            }
        }

        /**
         * Set the Initial state or change state of Tasks App Widget
         */
        fun setAppWidgetSharedPreferences(
            context: Context,
            appWidgetId: Int,
            widgetState: TasksSchema.TasksAppWidgetStateDefinition,
        ) {
            // The whole state is replaced, so callers must pass a complete definition; the
            // completion handler does this by copying category and spaceIds.
            val key = "v1_app_widget_tasks_$appWidgetId"
            val raw = jsonBuilder.encodeToString(TasksSchema.TasksAppWidgetStateDefinition.serializer(), widgetState)
            val prefs = context.getSharedPreferences("JALDEDEX_WIDGET_PREFS", Context.MODE_PRIVATE)
            prefs.edit {
                putString(key, raw)
            }
        }

        fun getAppWidgetSharedPreferences(
            context: Context,
            appWidgetId: Int,
        ): TasksSchema.TasksAppWidgetStateDefinition {
            // A missing or empty entry yields the All category, the fallback space and Loading. A
            // present but malformed JSON string is not caught here, so the decoding exception
            // reaches the caller.
            val key = "v1_app_widget_tasks_$appWidgetId"
            val prefs = context.getSharedPreferences("JALDEDEX_WIDGET_PREFS", Context.MODE_PRIVATE)
            return prefs.getString(key, null)?.let {
                if (it.isEmpty()) {
                    null
                } else {
                    jsonBuilder.decodeFromString(TasksSchema.TasksAppWidgetStateDefinition.serializer(), it)
                }
            } ?: TasksSchema.TasksAppWidgetStateDefinition(
                category = TasksSchema.TasksCategory.All(),
                spaceIds = setOf(TasksInfoStateDefinition.MY_TASKS_FALLBACK.id), // Default to the My Tasks fallback
                tasks = TasksSchema.TasksState.Loading,
            )
        }
    }
}

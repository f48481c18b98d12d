/*
 * Lets the user choose a category and spaces for a task widget, then saves that choice. onCreate
 * reads the widget ID and closes at once if there is none. Otherwise it loads the stored state and
 * shows TasksConfigurationScreen with save and dismiss callbacks. onSaveRequest stores the new
 * definition with a Loading state, broadcasts an update for that widget, force-reschedules
 * TasksCompatWorker to fetch the tasks and returns the widget ID to the host.
 */
package com.jaldedex.mobile.ui.appWidgets.remoteViews.tasks

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import com.jaldedex.mobile.ui.appWidgets.glance.tasks.TasksConfigurationActivity.Companion.WidgetState
import com.jaldedex.mobile.ui.appWidgets.glance.tasks.TasksConfigurationScreen
import com.jaldedex.mobile.ui.appWidgets.glance.tasks.TasksInfoStateDefinition
import com.jaldedex.mobile.ui.appWidgets.glance.workspace.WorkspaceConfigurationViewModel
import com.jaldedex.mobile.ui.appWidgets.glance.workspace.WorkspaceConfigurationViewModelFactory
import com.jaldedex.mobile.ui.appWidgets.models.TasksSchema.TasksAppWidgetStateDefinition
import com.jaldedex.mobile.ui.appWidgets.models.TasksSchema.TasksState
import com.jaldedex.mobile.ui.appWidgets.remoteViews.tasks.TasksAppWidgetReceiver.Companion.clearStoredTasksSharedPreferences
import com.jaldedex.mobile.ui.appWidgets.remoteViews.tasks.TasksAppWidgetReceiver.Companion.getAppWidgetSharedPreferences
import com.jaldedex.mobile.ui.appWidgets.remoteViews.tasks.TasksAppWidgetReceiver.Companion.setAppWidgetSharedPreferences
import com.jaldedex.mobile.ui.appWidgets.repository.MyMembershipsRepo
import com.jaldedex.mobile.ui.theme.AppTheme

class TasksConfigurationActivity : AppCompatActivity() {
    private val viewModel: WorkspaceConfigurationViewModel by viewModels {
        WorkspaceConfigurationViewModelFactory(MyMembershipsRepo(applicationContext))
    }

    /**
     * A cancelled result tells the host not to keep the widget being added.
     */
    private fun onDismissRequest() {
        setResult(RESULT_CANCELED)
        finish()
    }

    private fun onSaveRequest(appWidgetId: Int, newState: WidgetState) {
        val spaceIds = newState.spaceIds.toMutableSet()
        // An empty selection falls back to the MY_TASKS_FALLBACK space, so the worker always has
        // an ID to fetch.
        if (spaceIds.isEmpty()) spaceIds.add(TasksInfoStateDefinition.MY_TASKS_FALLBACK.id)

        // The sets differ only when the fallback was just added: a submitted {} becomes {fallback}
        // and clears the stored tasks, while a submitted {a} stays equal and clears nothing.
        if (spaceIds != newState.spaceIds) {
            clearStoredTasksSharedPreferences(this, appWidgetId)
        }

        // Loading is stored so the widget shows it until the worker writes fetched tasks.
        val definition = TasksAppWidgetStateDefinition(
            newState.category,
            spaceIds,
            TasksState.Loading,
        )
        setAppWidgetSharedPreferences(this, appWidgetId, definition)

        val updateIntent = Intent(this, TasksAppWidgetReceiver::class.java).apply {
            data = Uri.parse(this.toUri(Intent.URI_INTENT_SCHEME))
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        this.sendBroadcast(updateIntent)

        // force replaces the running schedule, so the new selection is fetched now rather than at
        // the next period.
        TasksCompatWorker.enqueue(this, force = true)

        // RESULT_OK with the widget ID confirms to the host that the widget should be placed.
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing intent or missing extras also gives INVALID_APPWIDGET_ID.
        val appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            onDismissRequest()
            return
        }

        // The screen opens filled in with the category and spaces already stored for this widget.
        val storedState = getAppWidgetSharedPreferences(applicationContext, appWidgetId)
        val widgetState = WidgetState(storedState.category, storedState.spaceIds)

        val composeView = ComposeView(this).apply {
            setContent {
                AppTheme {
                    TasksConfigurationScreen(
                        widgetState,
                        viewModel,
                        { newState -> onSaveRequest(appWidgetId, newState) },
                        { onDismissRequest() },
                    )
                }
            }
        }
        setContentView(composeView)
    }
}

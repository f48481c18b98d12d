/*
 * Lets the user set up a tasks home-screen widget by choosing a category and a set of spaces. On
 * launch it reads the widget id from the intent and cancels at once if there is none. Otherwise it
 * loads the widget's stored category and spaces into observable state and shows a Compose screen.
 * Dismissing returns a cancelled result. Saving returns the id with RESULT_OK, then in the
 * background stores the new settings with a Loading tasks state and enqueues TasksWorker to fetch
 * the data.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.tasks

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.jaldedex.mobile.R
import com.jaldedex.mobile.ui.appWidgets.glance.workspace.WorkspaceConfigurationViewModel
import com.jaldedex.mobile.ui.appWidgets.glance.workspace.WorkspaceConfigurationViewModelFactory
import com.jaldedex.mobile.ui.appWidgets.models.TasksSchema.TasksAppWidgetStateDefinition
import com.jaldedex.mobile.ui.appWidgets.models.TasksSchema.TasksCategory
import com.jaldedex.mobile.ui.appWidgets.models.TasksSchema.TasksState
import com.jaldedex.mobile.ui.appWidgets.repository.MyMembershipsRepo
import com.jaldedex.mobile.ui.theme.AppTheme
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TasksConfigurationActivity : AppCompatActivity() {

    /**
     * Defaults used until the stored state loads. Observable, so the screen shows the stored state
     * once it has loaded.
     */
    private var widgetTasksState by mutableStateOf(WidgetState(
        category = TasksCategory.Scheduled(),
        spaceIds = setOf(TasksInfoStateDefinition.MY_TASKS_FALLBACK.id),
    ))
    /**
     * The factory builds the view model around a memberships repository made from the application
     * context; the screen receives it as its workspace tree source.
     */
    private val viewModel: WorkspaceConfigurationViewModel by viewModels {
        WorkspaceConfigurationViewModelFactory(
            MyMembershipsRepo(applicationContext),
        )
    }

    /**
     * With a cancelled result the widget host does not keep a widget that was never configured.
     */
    private fun onDismissRequest() {
        setResult(RESULT_CANCELED)
        finish()
    }

    private fun onSaveRequest(
        appWidgetId: Int,
        newState: WidgetState,
    ) {
        // The host matches the result to the widget through this id extra.
        val resultValue = Intent().putExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            appWidgetId,
        )
        setResult(RESULT_OK, resultValue)
        // The activity finishes before the state is written, so the screen closes without waiting
        // for storage or the worker.
        finish()
        // Runs in GlobalScope so the state update continues after the activity has finished; it
        // holds the application context, not the finished activity.
        val context = applicationContext
        GlobalScope.launch {
            val glanceId = GlanceAppWidgetManager(context).getGlanceIdBy(appWidgetId)
            // The selection is copied into a mutable set, so the fallback id can be added without
            // changing newState. An empty selection becomes the single fallback space, so the
            // stored state always names at least one space.
            val newWidgetSpaceIds = newState.spaceIds.toMutableSet()
            if (newWidgetSpaceIds.isEmpty()) {
                newWidgetSpaceIds.add(TasksInfoStateDefinition.MY_TASKS_FALLBACK.id)
            }
            // The old widget's cached data is cleared only when the selected spaces change, so a
            // category-only change keeps the cached entries. The stored spaces are read here, as
            // the screen may not have loaded them yet.
            if (newWidgetSpaceIds != getAppWidgetState(context, TasksInfoStateDefinition, glanceId).spaceIds) {
                TasksAppWidget.clearSharedPreferencesOnDelete(
                    context,
                    glanceId,
                )
            }
            // The state starts as Loading, so the widget shows a loading state until the worker
            // supplies data for the new settings.
            val initialWidgetState = TasksAppWidgetStateDefinition(
                newState.category,
                newWidgetSpaceIds,
                TasksState.Loading,
            )
            updateAppWidgetState(
                context = context,
                definition = TasksInfoStateDefinition,
                glanceId = glanceId,
            ) {
                initialWidgetState
            }

            // This runs only after the suspending state update has returned, so the worker starts
            // with the new category and spaces already stored.
            TasksWorker.enqueue(
                context = context,
                replaceExisting = true,
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extras bundle and a missing key both end up as INVALID_APPWIDGET_ID.
        val appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            onDismissRequest()
            return
        }
        // The id mapping is done once here and reused by the loader below.
        val glanceId = GlanceAppWidgetManager(this).getGlanceIdBy(appWidgetId)
        lifecycleScope.launch {
            // The stored state is read again each time the activity reaches STARTED, and the read
            // is cancelled when the activity stops.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    val widgetState =
                        getAppWidgetState(this@TasksConfigurationActivity, TasksAppWidget().stateDefinition, glanceId)
                    // Writing the Compose-backed property recomposes the screen, replacing the
                    // defaults with the stored values.
                    widgetTasksState = WidgetState(
                        category = widgetState.category,
                        spaceIds = widgetState.spaceIds,
                    )
                }
            }
        }

        setContentView(
            ComposeView(this).apply {
                setContent {
                    AppTheme {
                        // The callbacks capture the appWidgetId read in onCreate, so a save always
                        // targets the widget that launched this screen.
                        TasksConfigurationScreen(
                            widgetState = widgetTasksState,
                            workspaceTreeViewModel = viewModel,
                            onSaveRequest = { newState ->
                                onSaveRequest(
                                    appWidgetId = appWidgetId,
                                    newState = newState,
                                )
                            },
                            onDismissRequest = {
                                onDismissRequest()
                            },
                        )
                    }
                }
            },
        )
    }

    companion object {
        /**
         * Pairs a task category with the drawable resource shown as its icon.
         */
        data class CategoryItem(
            val category: TasksCategory,
            @DrawableRes val icon: Int,
        )

        /**
         * The four categories offered for selection, each with its icon, in this order.
         */
        val tasksCategories = listOf(
            CategoryItem(TasksCategory.All(), R.drawable.library_add_check),
            CategoryItem(TasksCategory.Today(), R.drawable.today),
            CategoryItem(TasksCategory.Scheduled(), R.drawable.calendar_clock),
            CategoryItem(TasksCategory.General(), R.drawable.notifications_off),
        )

        /**
         * Holds only the settings the user edits; the saved widget state adds the tasks state to
         * these.
         */
        data class WidgetState(
            val category: TasksCategory,
            val spaceIds: Set<String>,
        )
    }
}

package com.jaldedex.mobile.ui.appWidgets.glance.workspace

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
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
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.ProjectState
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.Space
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.WorkspaceAppWidgetStateDefinition
import com.jaldedex.mobile.ui.appWidgets.repository.MyMembershipsRepo
import com.jaldedex.mobile.ui.theme.AppTheme
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class WorkspaceConfigurationActivity : AppCompatActivity() {

    private val viewModel by viewModels<WorkspaceConfigurationViewModel> {
        WorkspaceConfigurationViewModelFactory(MyMembershipsRepo(applicationContext))
    }

    // Observable, so the screen shows the saved space once it has loaded.
    private var widgetSpaceState by mutableStateOf(WorkspaceInfoStateDefinition.FALLBACK_WORKSPACE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Without a widget id there is nothing to configure, so the configuration is cancelled.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            onDismissRequest()
            return
        }

        // Glance state is keyed by GlanceId, not by the raw app widget id.
        val glanceId = GlanceAppWidgetManager(this).getGlanceIdBy(appWidgetId)
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    // Loads the space already saved for this widget, so reconfiguring starts from
                    // it instead of the fallback.
                    widgetSpaceState = getAppWidgetState<WorkspaceAppWidgetStateDefinition>(
                        this@WorkspaceConfigurationActivity, WorkspaceAppWidget().stateDefinition, glanceId
                    ).space
                }
            }
        }

        val view = ComposeView(this)
        view.setContent {
            AppTheme {
                WorkspaceConfigurationScreen(
                    spaceState = widgetSpaceState,
                    workspaceTreeViewModel = viewModel,
                    onSaveRequest = { newSpaceState ->
                        onSaveRequest(appWidgetId, newSpaceState)
                    },
                    onDismissRequest = { onDismissRequest() }
                )
            }
        }

        setContentView(view)
    }

    @OptIn(DelicateCoroutinesApi::class)
    private fun onSaveRequest(appWidgetId: Int, newSpaceState: Space) {
        // Return RESULT_OK from the activity to make the widget added to the home screen.
        val resultIntent = Intent().apply {
            // The host expects the same widget id back in the result.
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        setResult(RESULT_OK, resultIntent)
        finish()

        // The activity finishes right away, so the widget state is written from GlobalScope.
        // The activity is finishing, so the state write and the enqueue use the application
        // context.
        val appContext = applicationContext
        GlobalScope.launch {
            val glanceId = GlanceAppWidgetManager(appContext).getGlanceIdBy(appWidgetId)

            // A change of space discards the widget's stored preferences; keeping the same space
            // keeps them. The saved space is read here, as the screen may not have loaded it yet.
            if (getAppWidgetState(appContext, WorkspaceInfoStateDefinition, glanceId).space.id != newSpaceState.id) {
                WorkspaceAppWidget.clearSharedPreferencesOnDelete(appContext, id = glanceId)
            }

            updateAppWidgetState(
                context = appContext,
                definition = WorkspaceInfoStateDefinition,
                glanceId = glanceId,
                updateState = {
                    WorkspaceAppWidgetStateDefinition(
                        newSpaceState,
                        ProjectState.Loading
                    )
                }
            )

            // Schedule an update of the widget.
            WorkspaceWorker.enqueue(appContext, true)
        }
    }

    private fun onDismissRequest() {
        // Cancel the configuration so the widget is not added.
        setResult(RESULT_CANCELED)
        finish()
    }
}

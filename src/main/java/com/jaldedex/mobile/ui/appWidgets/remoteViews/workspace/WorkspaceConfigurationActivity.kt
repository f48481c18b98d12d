/*
 * Lets the user choose which space a workspace widget shows. onCreate reads the widget id from the
 * launch intent, reads the widget's stored space and shows a Compose screen seeded with it. Saving
 * writes the chosen space with a Loading project state, broadcasts a widget update, restarts the
 * periodic WorkspaceCompatWorker and returns RESULT_OK. Dismissing, or launching without a widget
 * id, returns RESULT_CANCELED.
 */
package com.jaldedex.mobile.ui.appWidgets.remoteViews.workspace

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import com.jaldedex.mobile.ui.appWidgets.glance.workspace.WorkspaceConfigurationScreen
import com.jaldedex.mobile.ui.appWidgets.glance.workspace.WorkspaceConfigurationViewModel
import com.jaldedex.mobile.ui.appWidgets.glance.workspace.WorkspaceConfigurationViewModelFactory
import com.jaldedex.mobile.ui.appWidgets.glance.workspace.WorkspaceInfoStateDefinition
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.ProjectState
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.Space
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.WorkspaceAppWidgetStateDefinition
import com.jaldedex.mobile.ui.appWidgets.repository.MyMembershipsRepo
import com.jaldedex.mobile.ui.theme.AppTheme

class WorkspaceConfigurationActivity : AppCompatActivity() {

    /**
     * Holds the fallback until onCreate loads the stored space; onSaveRequest compares against it
     * to detect a change of space.
     */
    private var widgetSpaceState: Space = WorkspaceInfoStateDefinition.FALLBACK_WORKSPACE

    private val viewModel: WorkspaceConfigurationViewModel by viewModels {
        WorkspaceConfigurationViewModelFactory(MyMembershipsRepo(applicationContext))
    }

    private fun onDismissRequest() {
        setResult(RESULT_CANCELED)
        finish()
    }

    private fun onSaveRequest(appWidgetId: Int, newSpaceState: Space) {
        val sharedPreferences = WorkspaceAppWidgetCompatSharedPreferences(this)
        val newWidgetState = WorkspaceAppWidgetStateDefinition(
            space = newSpaceState,
            projectState = ProjectState.Loading
        )
        // The old entry is removed only when the space id changes; with the same id, the write
        // below simply overwrites it.
        if (widgetSpaceState.id != newSpaceState.id) {
            // If space ID's are not the same, remove widget state from old space shared preferences
            sharedPreferences.removeUnusedWorkspaceFromSharedPreferences(appWidgetId)
        }
        sharedPreferences.setAppWidgetSharedPreferences(appWidgetId, newWidgetState)
        // force widget update
        sendBroadcast(Intent(this, WorkspaceAppWidgetReceiver::class.java).apply {
            this.data = Uri.parse(this.toUri(Intent.URI_INTENT_SCHEME))
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        })

        // replaceExisting = true selects CANCEL_AND_REENQUEUE, so the periodic work is replaced
        // rather than kept and can fetch projects for the new space.
        WorkspaceCompatWorker.enqueue(this, replaceExisting = true)

        // A widget configuration activity must return RESULT_OK with EXTRA_APPWIDGET_ID for the
        // host to keep the widget.
        setResult(
            RESULT_OK,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        )
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sharedPreferences = WorkspaceAppWidgetCompatSharedPreferences(this)
        val appWidgetId = this.intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Missing extras or a missing id fall back to INVALID_APPWIDGET_ID, so the activity
        // cancels before touching shared preferences.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            onDismissRequest()
            return
        }
        widgetSpaceState = sharedPreferences.getAppWidgetSharedPreferences(appWidgetId).space
        val view = ComposeView(this)
        view.setContent {
            AppTheme {
                // The callbacks are remembered, keyed on the activity and widget id, so
                // recomposition reuses the same lambdas.
                WorkspaceConfigurationScreen(
                    spaceState = widgetSpaceState,
                    workspaceTreeViewModel = viewModel,
                    onSaveRequest = remember(this, appWidgetId) {
                        { newState -> onSaveRequest(appWidgetId, newState) }
                    },
                    onDismissRequest = remember(this) {
                        { onDismissRequest() }
                    },
                )
            }
        }

        setContentView(view)
    }
}

package com.jaldedex.mobile.ui.appWidgets.glance.shortcuts

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.lifecycle.lifecycleScope
import com.jaldedex.mobile.ui.appWidgets.models.ShortcutsSchema.AgentAvatar
import com.jaldedex.mobile.ui.appWidgets.models.ShortcutsSchema.Shortcut
import com.jaldedex.mobile.ui.appWidgets.repository.SpaceAgentsRepo
import com.jaldedex.mobile.ui.theme.AppTheme
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/**
 * Shown by the host when a shortcuts widget is placed or reconfigured, to edit its shortcut list.
 */
class ShortcutsAppWidgetConfigurationActivity : AppCompatActivity() {
    private val viewModel by viewModels<ShortcutsConfigurationViewModel> { ShortcutsConfigurationViewModelFactory(SpaceAgentsRepo(applicationContext)) }
    /**
     * Stored widget state is read and written under this key, so renaming it orphans existing
     * saved shortcuts.
     */
    private val preferenceKey = stringPreferencesKey("widgets-shortcuts-v1")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Find the widget id from the intent.
        val appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // A launch without a widget id has nothing to configure, so it ends as cancelled.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            onDismissRequest()
            return
        }

        val glanceId =
            GlanceAppWidgetManager(this).getGlanceIdBy(appWidgetId)

        var shortcuts = ShortcutsAppWidget.DEFAULT_SHORTCUTS

        lifecycleScope.launch {
            shortcuts = getAppWidgetState(
                context = this@ShortcutsAppWidgetConfigurationActivity,
                definition = ShortcutsAppWidget().stateDefinition as PreferencesGlanceStateDefinition,
                glanceId = glanceId
            )[preferenceKey]?.let {
                // A stored value that migrateShortcutToShortcutsSchema returns null for falls back
                // to the defaults, as does a missing key.
                ShortcutsAppWidget.migrateShortcutToShortcutsSchema(it) ?: ShortcutsAppWidget.DEFAULT_SHORTCUTS
            } ?: ShortcutsAppWidget.DEFAULT_SHORTCUTS
        }

        val composeView = ComposeView(this)

        composeView.setContent {
            AppTheme {
                ConfigurationScreen(
                    shortcuts = shortcuts,
                    viewModel = viewModel,
                    onConfirmRequest = { newShortcuts -> onSaveRequest(appWidgetId, newShortcuts) },
                    onDismissRequest = { onDismissRequest() },
                )
            }
        }

        setContentView(composeView)
    }

    private fun onSaveRequest(appWidgetId: Int, shortcuts: List<Shortcut?>) {
        val resultValue = Intent().putExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            appWidgetId
        )
        // The result must carry the same widget id with RESULT_OK, or the host treats
        // configuration as cancelled and does not add the widget.
        setResult(Activity.RESULT_OK, resultValue)
        finish()


        // This runs after finish(), so it uses GlobalScope; lifecycleScope would be cancelled once
        // the activity is destroyed, dropping the save.
        GlobalScope.launch {
            val appWidget = ShortcutsAppWidget()

            val glanceId = GlanceAppWidgetManager(this@ShortcutsAppWidgetConfigurationActivity).getGlanceIdBy(appWidgetId)

            updateAppWidgetState(
                context = this@ShortcutsAppWidgetConfigurationActivity,
                glanceId = glanceId
            ) { preferences ->

                preferences[preferenceKey] = Json.encodeToString(ListSerializer(Shortcut.serializer().nullable), shortcuts)

                shortcuts.forEach {
                    // For each space agent with a custom avatar, the image stored under its
                    // per-agent key is removed while the new list is written.
                    if (it is Shortcut.SpaceAgent && it.avatar is AgentAvatar.Custom) {
                        preferences.remove(ShortcutsAppWidget.getSpaceAgentImageKey(it.id))
                    }
                }
            }

            // The widget only redraws after update is called; a state change alone does not
            // refresh it.
            appWidget.update(context = this@ShortcutsAppWidgetConfigurationActivity, glanceId = glanceId)
        }
    }

    /**
     * Cancelling during first setup makes the host discard the pending widget.
     */
    private fun onDismissRequest() {
        setResult(RESULT_CANCELED)
        finish()
    }
}

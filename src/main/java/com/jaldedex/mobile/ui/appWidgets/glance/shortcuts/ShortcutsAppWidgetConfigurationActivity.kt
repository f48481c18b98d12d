/*
 * Lets the user set up a widget's shortcut slots. The activity reads the widget id from the
 * launching intent and loads the saved list from the widget's Glance preferences state. It then
 * hosts a Compose screen with five rows, where tapping a row opens a selection dialog and
 * confirming writes the pick into a local copy of the list. Saving from the top bar returns
 * RESULT_OK, finishes the activity, then writes the list as JSON into widget state and redraws the
 * widget. Top-level helpers map a shortcut to its 24dp icon and its display name.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.shortcuts

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.lifecycle.lifecycleScope
import coil.compose.AsyncImage
import com.jaldedex.mobile.R
import com.jaldedex.mobile.ui.appWidgets.configuration.ScaffoldTopBar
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
 * Reads and writes one preferences key per widget; the read in onCreate and the write in
 * onSaveRequest go through the same preferenceKey, so the two must stay in step.
 */
class ShortcutsAppWidgetConfigurationActivity : AppCompatActivity() {
    /**
     * The factory gets a SpaceAgentsRepo built on the application context; the view model's
     * spaceAgentsState feeds the agent choices shown in the dialog.
     */
    private val viewModel by viewModels<ShortcutsConfigurationViewModel> { ShortcutsConfigurationViewModelFactory(SpaceAgentsRepo(applicationContext)) }
    /**
     * Holds the JSON-encoded List<Shortcut?>, which may contain nulls for empty slots.
     */
    private val preferenceKey = stringPreferencesKey("widgets-shortcuts-v1")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Find the widget id from the intent.
        val appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // With no valid id there is no widget to configure, so the host gets RESULT_CANCELED and
        // nothing is written.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            onDismissRequest()
            return
        }

        // Glance state is keyed by GlanceId rather than the platform int id, so the int is mapped
        // first.
        val glanceId =
            GlanceAppWidgetManager(this).getGlanceIdBy(appWidgetId)

        // Observable, so the screen shows the stored list once it has loaded.
        var shortcuts by mutableStateOf<List<Shortcut?>>(ShortcutsAppWidget.DEFAULT_SHORTCUTS)

        // The read is asynchronous, so the first frame shows DEFAULT_SHORTCUTS and the screen
        // recomposes when the stored list is assigned.
        lifecycleScope.launch {
            // The cast throws ClassCastException if the widget's stateDefinition is not a
            // PreferencesGlanceStateDefinition; a stored string goes through
            // migrateShortcutToShortcutsSchema before use.
            shortcuts = getAppWidgetState(
                context = this@ShortcutsAppWidgetConfigurationActivity,
                definition = ShortcutsAppWidget().stateDefinition as PreferencesGlanceStateDefinition,
                glanceId = glanceId
            )[preferenceKey]?.let {
                // A missing key falls back to the defaults.
                ShortcutsAppWidget.migrateShortcutToShortcutsSchema(it)
            } ?: ShortcutsAppWidget.DEFAULT_SHORTCUTS
        }

        val composeView = ComposeView(this)

        composeView.setContent {
            AppTheme {
                // The save lambda captures appWidgetId so the result intent and the state write
                // target the same widget.
                ConfigurationScreen(
                    shortcutsState = shortcuts,
                    shortcutsViewModel = viewModel,
                    onSaveRequest = { newShortcuts -> onSaveRequest(appWidgetId, newShortcuts) },
                    onDismissRequest = { onDismissRequest() },
                )
            }
        }

        setContentView(composeView)
    }

    /**
     * Called with the screen's edited list, which can hold nulls for empty slots.
     */
    private fun onSaveRequest(appWidgetId: Int, shortcuts: List<Shortcut?>) {
        val resultValue = Intent().putExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            appWidgetId
        )
        // The result is set before finish so the host receives RESULT_OK together with the widget
        // id.
        setResult(Activity.RESULT_OK, resultValue)
        finish()


        // Runs on GlobalScope rather than lifecycleScope, whose jobs are cancelled once the
        // finished activity is destroyed, so the write and redraw still run after finish.
        GlobalScope.launch {
            val appWidget = ShortcutsAppWidget()

            val glanceId = GlanceAppWidgetManager(this@ShortcutsAppWidgetConfigurationActivity).getGlanceIdBy(appWidgetId)

            // The list is stored as a single JSON string using a nullable element serializer, so
            // empty slots round-trip as JSON null.
            updateAppWidgetState(
                context = this@ShortcutsAppWidgetConfigurationActivity,
                glanceId = glanceId
            ) { preferences ->

                preferences[preferenceKey] = Json.encodeToString(ListSerializer(Shortcut.serializer().nullable), shortcuts)

                // For each space agent with a Custom avatar, removes the entry under
                // getSpaceAgentImageKey(id); emoji or null avatars, quick actions and empty slots
                // leave their keys untouched.
                shortcuts.forEach {
                    if (it is Shortcut.SpaceAgent && it.avatar is AgentAvatar.Custom) {
                        preferences.remove(ShortcutsAppWidget.getSpaceAgentImageKey(it.id))
                    }
                }
            }

            // Asks the widget to redraw only after updateAppWidgetState returns, so the redraw
            // reads the new list.
            appWidget.update(context = this@ShortcutsAppWidgetConfigurationActivity, id = glanceId)
        }
    }

    /**
     * Shared by the invalid-id path and the top bar's dismiss action.
     */
    private fun onDismissRequest() {
        setResult(RESULT_CANCELED)
        finish()
    }
}

/**
 * Draws the 24dp rounded badge used for one shortcut, choosing content by shortcut type and, for
 * agents, by avatar type.
 */
@Composable
fun getShortcutIcon(shortcut: Shortcut?) {
    Box(
        modifier = Modifier
            .width(24.dp)
            .height(24.dp)
            .background(
                MaterialTheme.colorScheme.surface,
                RoundedCornerShape(8.dp),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // This when is a statement, so a QuickActions id outside the five listed values leaves the
        // badge empty instead of failing.
        when (shortcut) {
            is Shortcut.SpaceAgent -> when (shortcut.avatar) {
                is AgentAvatar.Emoji -> {
                    Text(shortcut.avatar.emoji)
                }

                is AgentAvatar.Custom -> {
                    // Loads the custom avatar from its URL asynchronously, clipped to the same 8dp
                    // corner radius as the badge background.
                    AsyncImage(
                        model = shortcut.avatar.url,
                        modifier = Modifier
                            .width(24.dp)
                            .height(24.dp)
                            .clip(RoundedCornerShape(8.dp)),
                        contentDescription = shortcut.name,
                        contentScale = ContentScale.Fit,
                    )
                }

                // An agent without an avatar falls back to a bundled drawable tinted with
                // onSurface.
                null -> {
                    Image(
                        painterResource(R.drawable.dd_ai),
                        contentDescription = "Agent",
                        colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurface),
                    )
                }
            }
            is Shortcut.QuickActions -> when (shortcut.id) {
                "starred" -> Image(
                    painterResource(R.drawable.sidebar_starred),
                    contentDescription = "Starred Projects",
                    colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurface),
                )

                "my-tasks" -> Image(
                    painterResource(R.drawable.sidebar_mytasks),
                    contentDescription = "My Tasks",
                    colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurface),
                )

                "recent" -> Image(
                    painterResource(R.drawable.sidebar_recent),
                    contentDescription = "Recent Projects",
                    colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurface),
                )

                "calendar" -> Image(
                    painterResource(R.drawable.sidebar_calendar),
                    contentDescription = "Calendar",
                    colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurface),
                )

                "quick-add" -> Image(
                    painterResource(R.drawable.ic_quick_add),
                    contentDescription = "Quick Add",
                    colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurface),
                )
            }

            // An empty slot shows a plain slash.
            null -> Text("/")
        }
    }
}

/**
 * One tappable row at least 56dp tall, with a 1-based label on the left (index 0 shows "Shortcut
 * 1") and the shortcut's name on the right.
 */
@Composable
fun ShortcutRow(index: Int, shortcut: Shortcut?, onClick: () -> Unit) {
    // Takes its text from getShortcutName, so an empty slot reads "None".
    val shortcutName = getShortcutName(shortcut)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 56.dp)
            .clickable(
                onClick = { onClick() },
            ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Shortcut ${index + 1}",
            modifier = Modifier.padding(
                horizontal = 16.dp,
                vertical = 8.dp,
            ),
            style = MaterialTheme.typography.bodyLarge,
        )

        Text(
            text = shortcutName,
            modifier = Modifier.padding(
                horizontal = 16.dp,
                vertical = 8.dp,
            ),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Holds the editing state for the screen: a local copy of the list plus which row the dialog is
 * editing and the choice pending in it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConfigurationScreen(
    shortcutsState: List<Shortcut?>,
    shortcutsViewModel: ShortcutsConfigurationViewModel,
    onSaveRequest: (List<Shortcut?>) -> Unit,
    onDismissRequest: () -> Unit,
) {
    // remember keys on shortcutsState, so this local copy is taken again when the stored list
    // arrives; other recompositions keep the edits made on this screen.
    val shortcuts = remember(shortcutsState) { mutableStateOf(shortcutsState) }

    // Whether the selection dialog is shown.
    val openDialog = remember { mutableStateOf(false) }
    // Index of the row being edited; null when no dialog is open.
    val selectedIndex = remember { mutableStateOf<Int?>(null) }
    // The choice inside the dialog; it reaches the list only when the dialog's save runs.
    val selectedShortcut = remember { mutableStateOf<Shortcut?>(null) }

    // Collected as state so the dialog's agent list updates when the view model emits.
    val spaceAgents = shortcutsViewModel.spaceAgentsState.collectAsState()

    // Seeds the dialog with the row's current shortcut, so reopening a row starts from its
    // existing value.
    fun onShortcutRowPress(index: Int, shortcut: Shortcut?) {
        openDialog.value = true
        selectedIndex.value = index
        selectedShortcut.value = shortcut
    }

    // Resets all three dialog fields, so a later open never sees a stale index or choice.
    fun onCloseDialog() {
        openDialog.value = false
        selectedIndex.value = null
        selectedShortcut.value = null
    }

    // Commits the pending choice into a fresh copy of the list. For example, with a 3-item list
    // and index 4, the loop grows it to 5 items, putting nulls at 3 and 4, then sets index 4.
    fun onShortcutSaveSettings() {
        selectedIndex.value?.let {
            val tmp = shortcuts.value.toMutableList()
            // Rows beyond the stored list show as empty; grow the list so the slot exists
            while (tmp.size <= it) {
                tmp.add(null)
            }
            // Setting null here empties the slot.
            tmp[it] = selectedShortcut.value
            // A new list is assigned so the state change triggers recomposition of the rows.
            shortcuts.value = tmp
        } ?: return
        // Reached only when an index was selected; with no index the early return leaves the
        // dialog open.
        onCloseDialog()
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        Scaffold(
            topBar = {
                ScaffoldTopBar("Shortcuts", onDismissRequest, {
                    // Sends the locally edited list, not the original shortcutsState, to the
                    // activity.
                    onSaveRequest(shortcuts.value)
                })
            },
            content = { innerPadding ->
                LazyColumn(modifier = Modifier
                    .padding(innerPadding)
                    .fillMaxWidth()) {
                    // Always shows five rows; getOrNull gives null past the end of a shorter list,
                    // so missing slots show as empty and can still be edited.
                    items(5) { index ->
                        val shortcut = shortcuts.value.getOrNull(index)
                        // Passes the row's current shortcut so the dialog opens with it selected.
                        ShortcutRow(index, shortcut) {
                            onShortcutRowPress(index, shortcut)
                        }
                        HorizontalDivider()
                    }
                }

                SelectShortcutDialog(
                    openDialog.value,
                    selectedShortcut.value,
                    spaceAgents.value,
                    onShortcutSelected = { selectedShortcut.value = it },
                    onDismissRequest = { onCloseDialog() },
                    onSaveRequest = { onShortcutSaveSettings() },
                )
            },
        )
    }
}

/**
 * Display text for a shortcut: fixed labels for known quick-action ids, the agent's own name,
 * "None" for an empty slot, and "Unknown" otherwise.
 */
fun getShortcutName(shortcut: Shortcut?): String {
    return when (shortcut) {
        is Shortcut.QuickActions -> when (shortcut.id) {
            "starred" -> "Starred Projects"
            "my-tasks" -> "My Tasks"
            "recent" -> "Recent Projects"
            "calendar" -> "Calendar"
            "quick-add" -> "Quick Add"
            else -> "Unknown"
        }

        is Shortcut.SpaceAgent -> shortcut.name

        // Empty slots, including rows past the end of the stored list, read "None".
        null -> "None"

        else -> "Unknown"
    }
}

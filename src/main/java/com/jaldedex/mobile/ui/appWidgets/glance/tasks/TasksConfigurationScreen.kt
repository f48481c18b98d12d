/*
 * Renders the setup screen for a tasks widget, where the user picks one task category and a set of
 * spaces, then returns the choice through onSaveRequest. The main composable keeps both picks in
 * local state seeded from widgetState. It flattens the view model's workspace trees into one list
 * of spaces and lays out a card of category radio rows above a card of space checkbox rows. In the
 * space selection, the MY_TASKS_FALLBACK id marks every listed space as chosen, and three local
 * helpers convert between that marker and explicit ids. SelectAllSpaces and SpaceCardItem draw the
 * rows of the spaces card.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.tasks

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp

import com.jaldedex.mobile.ui.appWidgets.configuration.CardItem
import com.jaldedex.mobile.ui.appWidgets.configuration.ScaffoldTopBar
import com.jaldedex.mobile.ui.appWidgets.glance.workspace.WorkspaceConfigurationViewModel
import com.jaldedex.mobile.ui.appWidgets.glance.workspace.WorkspaceIcon
import com.jaldedex.mobile.ui.appWidgets.models.TasksSchema
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema
import com.jaldedex.mobile.util.GraphQLSchema

/**
 * The caller supplies the current widget state and a view model of workspace trees; the two
 * callbacks are handed to the top bar as its dismiss and save actions.
 */
@Composable
fun TasksConfigurationScreen(
    widgetState: TasksConfigurationActivity.Companion.WidgetState,
    workspaceTreeViewModel: WorkspaceConfigurationViewModel,
    onSaveRequest: (TasksConfigurationActivity.Companion.WidgetState) -> Unit,
    onDismissRequest: () -> Unit
) {
    // Edits stay in local state and reach the widget only through onSaveRequest; dismissing drops
    // them. They start again from widgetState when the stored state arrives.
    val newSpaceIdsSet = remember(widgetState) { mutableStateOf(widgetState.spaceIds) }
    val newTasksCategory = remember(widgetState) { mutableStateOf(widgetState.category) }
    // Collected as Compose state, so a new tree list triggers recomposition and a fresh evaluation
    // of spacesToRender below.
    val workspaceTrees by workspaceTreeViewModel.workspaceTreesState.collectAsState()

    // Each workspace tree contributes its root space followed by its child spaces
    val spacesToRender = remember {
        // derivedStateOf reads workspaceTrees, so the flattened list is rebuilt when the trees
        // change rather than on every recomposition; the derivation tracks that input itself,
        // which is why remember takes no key.
        derivedStateOf<List<WorkspaceSchema.Space>> {
            val list = mutableListOf<WorkspaceSchema.Space>()

            workspaceTrees.forEach { tree ->
                val spaceAndChildren = tree.children.toMutableList().apply {
                    // Inserting the root at index 0 puts each workspace's own space ahead of its
                    // children, e.g. a root R with children A and B yields R, A, B.
                    add(0, tree.space)
                }

                // Each GraphQL space becomes the widget's Space model; the id must be non-null and
                // a custom avatar must carry a small hdpi image, or the !! assertions throw while
                // the list is derived.
                val spacesList = spaceAndChildren.map { space ->
                    WorkspaceSchema.Space(
                        space.id!!,
                        space.color,
                        space.name,
                        when (val avatarV2 = space.preferences?.avatars_v2) {
                            is GraphQLSchema.SpaceAvatarsV2.SpaceAvatarsV2Custom -> WorkspaceSchema.SpaceAvatar.Custom(
                                avatarV2.small!!.hdpi!!.url
                            )
                            is GraphQLSchema.SpaceAvatarsV2.SpaceAvatarsV2Emoji -> WorkspaceSchema.SpaceAvatar.Emoji(
                                avatarV2.emoji
                            )
                            // A space with no avatars_v2, or no preferences at all through the
                            // safe call, gets a null avatar.
                            null -> null
                        }
                    )
                }

                // Lists are appended tree by tree, so the final order follows the order of
                // workspaceTrees.
                list.addAll(spacesList)
            }

            list
        }
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        Scaffold(
            topBar = {
                ScaffoldTopBar(
                    "Choose a Category",
                    onDismissRequest,
                    {
                        // The lambda reads the two state values when the save action fires, so the
                        // latest edits are saved even though the lambda was built during an
                        // earlier composition.
                        onSaveRequest(

                            TasksConfigurationActivity.Companion.WidgetState(
                                newTasksCategory.value,

                                // An empty selection falls back to the My Tasks id
                                if (newSpaceIdsSet.value.isEmpty()) setOf(TasksInfoStateDefinition.MY_TASKS_FALLBACK.id) else newSpaceIdsSet.value
                            )
                        )
                    }
                )
            }
        ) { innerPadding ->
            LazyColumn(
                modifier = Modifier.padding(innerPadding).fillMaxWidth()
            ) {
                item {
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
                        )
                    ) {
                        // One radio row per entry in tasksCategories; the label is chosen by the
                        // category's type, and a row shows as selected when its category equals
                        // the locally edited one.
                        TasksConfigurationActivity.tasksCategories.forEachIndexed { index, tasksInfoState ->
                            val categoryName = when(tasksInfoState.category) {
                                is TasksSchema.TasksCategory.All -> "All"
                                is TasksSchema.TasksCategory.Scheduled -> "Scheduled"
                                is TasksSchema.TasksCategory.General -> "General"
                                is TasksSchema.TasksCategory.Today -> "Today"
                            }
                            // The whole row is clickable with the radio role while the RadioButton
                            // has onClick null, so a tap anywhere on the row sets the category and
                            // the button only reflects it.
                            CardItem(
                                categoryName,
                                Modifier.clickable(
                                    role = Role.RadioButton,
                                    onClick = {
                                        newTasksCategory.value = tasksInfoState.category
                                    },
                                    onClickLabel = null,
                                ),
                                {
                                    Box(
                                        modifier = Modifier
                                            .width(40.dp)
                                            .height(40.dp)
                                            .background(
                                                MaterialTheme.colorScheme.onSurfaceVariant,
                                                RoundedCornerShape(12.dp)
                                            ),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // contentDescription reuses the category label, so
                                        // accessibility services announce the icon by that name.
                                        Image(
                                            painterResource(id = tasksInfoState.icon),
                                            contentDescription = categoryName,
                                            colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.surfaceVariant)
                                        )
                                    }
                                },
                                {
                                    RadioButton(
                                        selected = tasksInfoState.category == newTasksCategory.value,
                                        onClick = null,
                                        modifier = Modifier.padding(end = 16.dp)
                                    )
                                }
                            )

                            // Dividers go between rows only, e.g. three categories give a divider
                            // after rows 0 and 1 and none after the last.
                            if (index < TasksConfigurationActivity.tasksCategories.size-1) {
                                HorizontalDivider(modifier = Modifier.padding(start = 64.dp))
                            }
                        }
                    }

                }

                item {
                    Text(
                        "Spaces",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 24.dp, top = 16.dp, bottom = 8.dp)
                            .background(MaterialTheme.colorScheme.background),
                        style = MaterialTheme.typography.titleMedium,
                    )

                    Card(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
                        )
                    ) {
                        // The helpers are declared inside the card content, so they are redefined
                        // on each recomposition and read newSpaceIdsSet and spacesToRender at call
                        // time. Select All flips between everything and nothing. With the marker
                        // present, or with at least as many ids as listed spaces, it clears the
                        // set. Otherwise, including a partial pick, it replaces the set with just
                        // the marker. E.g. with three spaces and {A}, one tap gives {marker} and a
                        // second gives {}.
                        fun toggleSelectAllSpaces() {
                            val newSet = newSpaceIdsSet.value.toMutableSet()

                            if (newSet.contains(TasksInfoStateDefinition.MY_TASKS_FALLBACK.id)) {
                                newSet.clear()
                            } else {
                                // An explicit full set is cleared like the marker; with no listed
                                // spaces an empty set meets 0 >= 0 and stays empty.
                                if (newSet.size >= spacesToRender.value.size) {
                                    newSet.clear()
                                } else {
                                    newSet.clear()
                                    newSet.add(TasksInfoStateDefinition.MY_TASKS_FALLBACK.id)
                                }
                            }

                            // A new immutable set is assigned rather than the old one being
                            // changed, so the state holder sees a different value and recomposes.
                            newSpaceIdsSet.value = newSet.toSet()
                        }

                        // Maps the selection to the tri-state box. The marker or a full explicit
                        // set gives On, a partial set gives Indeterminate and an empty one gives
                        // Off. With no spaces listed, an empty set compares 0 == 0 and reads On.
                        fun getToggleState(): ToggleableState {
                            val newSet = newSpaceIdsSet.value.toMutableSet()
                            return if (newSet.contains(TasksInfoStateDefinition.MY_TASKS_FALLBACK.id)) {
                                ToggleableState.On
                            } else {
                                if (newSet.size == spacesToRender.value.size) {
                                    ToggleableState.On
                                } else {
                                    if (newSet.isNotEmpty()) {
                                        ToggleableState.Indeterminate
                                    } else {
                                        ToggleableState.Off
                                    }
                                }
                            }
                        }

                        // Toggles one space while keeping the marker form for a full selection.
                        // The marker is first expanded to every listed id, then the tapped id is
                        // flipped. A set that ends up covering every space collapses back to the
                        // marker. E.g. with spaces A, B, C and {marker}, tapping B gives {A, C};
                        // tapping B again fills the set to three ids, and it becomes {marker}.
                        fun handleSelectSpace(space: WorkspaceSchema.Space) {
                            val newSet = newSpaceIdsSet.value.toMutableSet()

                            if (newSet.contains(TasksInfoStateDefinition.MY_TASKS_FALLBACK.id)) {
                                newSet.clear()

                                spacesToRender.value.forEach {
                                    newSet.add(it.id)
                                }
                            }

                            if (newSet.contains(space.id)) {
                                newSet.remove(space.id)
                            } else {
                                newSet.add(space.id)
                            }

                            // Completeness is judged by count, which matches the listed spaces
                            // only while the set holds listed ids.
                            if (newSet.size == spacesToRender.value.size) {
                                newSet.clear()
                                newSet.add(TasksInfoStateDefinition.MY_TASKS_FALLBACK.id)
                            }

                            newSpaceIdsSet.value = newSet.toSet()
                        }

                        // The box state is computed during composition from the current set, and
                        // the helper is passed by reference as the click action.
                        SelectAllSpaces(
                            state = getToggleState(),
                            onClick = ::toggleSelectAllSpaces
                        )

                        // The divider under Select All appears only when at least one space row
                        // follows it.
                        if (spacesToRender.value.isNotEmpty()) {
                            HorizontalDivider(modifier = Modifier.padding(start = 64.dp))
                        }

                        // A row shows as checked when its id is in the set or when the marker is
                        // present, so the marker alone checks every row without listing their ids.
                        spacesToRender.value.forEachIndexed { index, space ->
                            SpaceCardItem(
                                space,
                                {
                                    handleSelectSpace(space)
                                },
                                newSpaceIdsSet.value.contains(space.id) || newSpaceIdsSet.value.contains(
                                    TasksInfoStateDefinition.MY_TASKS_FALLBACK.id
                                )
                            )

                            // As with categories, no divider follows the last space row.
                            if (index < spacesToRender.value.size-1) {
                                HorizontalDivider(modifier = Modifier.padding(start = 64.dp))
                            }
                        }
                    }
                }

                item {
                    // Bottom space
                    Spacer(modifier = Modifier.height(48.dp))
                }
            }
        }
    }
}

/**
 * Row for the Select All toggle, with an empty leading slot. The TriStateCheckbox has onClick
 * null, so the row's clickable with the checkbox role handles taps and the box only shows the
 * state it is given.
 */
@Composable
private fun SelectAllSpaces(
    state: ToggleableState,
    onClick: () -> Unit,
) {
    CardItem(
        "Select All",
        Modifier.clickable(
            role = Role.Checkbox,
            onClick = onClick,
            onClickLabel = null,
        ),
        {},
        {
            TriStateCheckbox(
                state = state,
                onClick = null,
                modifier = Modifier.padding(end = 16.dp)
            )
        }
    )
}

/**
 * Checkbox row for one space, showing its name, or "Untitled" when the name is null, beside its
 * WorkspaceIcon. selected defaults to false. As with Select All, the row handles taps and the
 * Checkbox, with onCheckedChange null, only displays the state.
 */
@Composable
private fun SpaceCardItem(
    space: WorkspaceSchema.Space,
    onClick: () -> Unit,
    selected: Boolean = false,
) {
    CardItem(
        space.name ?: "Untitled",
        Modifier.clickable(
            role = Role.Checkbox,
            onClick = onClick,
            onClickLabel = null,
        ),
        {
            WorkspaceIcon(space)
        },
        {
            Checkbox(
                checked = selected,
                onCheckedChange = null,
                modifier = Modifier.padding(end = 16.dp)
            )
        }
    )
}

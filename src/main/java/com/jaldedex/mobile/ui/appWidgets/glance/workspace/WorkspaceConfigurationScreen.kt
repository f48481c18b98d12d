/*
 * A screen for choosing one workspace, with the choice held locally until the user saves it.
 * WorkspaceConfigurationScreen collects workspace trees from the view model and converts every
 * node into a WorkspaceSchema.Space. It renders the built-in spaces first and the fetched ones
 * after them, all inside one card. Each row is a SpaceCardItem, a radio-style row whose leading
 * icon WorkspaceIcon draws from the space's avatar and color. Tapping a row only changes the
 * pending selection, and the top bar's save action passes that selection to onSaveRequest.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.jaldedex.mobile.ui.appWidgets.configuration.CardItem
import com.jaldedex.mobile.ui.appWidgets.configuration.ScaffoldTopBar
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema
import com.jaldedex.mobile.util.GraphQLSchema

@Composable
fun WorkspaceConfigurationScreen(
    spaceState: WorkspaceSchema.Space,
    workspaceTreeViewModel: WorkspaceConfigurationViewModel,
    onSaveRequest: (WorkspaceSchema.Space) -> Unit,
    onDismissRequest: () -> Unit
) {
    // Holds the pending choice until save. remember keys on spaceState, so the saved space
    // replaces it when it has loaded; other recompositions keep a selection in progress.
    val newSpaceState = remember(spaceState) { mutableStateOf(spaceState) }
    // collectAsState subscribes to the view model's flow, so each new list of trees recomposes the
    // screen and feeds the derived list below.
    val workspaceTrees by workspaceTreeViewModel.workspaceTreesState.collectAsState()

    // Each tree's root space followed by its children, flattened into one list
    val spacesToRender = remember {
        // Reading workspaceTrees inside derivedStateOf reads the collected State, so the list is
        // rebuilt only when the trees change and not on every recomposition. For example, a root A
        // with children B and C followed by a root D with no children gives the list A, B, C, D.
        derivedStateOf {
            sequence {
                workspaceTrees.forEach {
                    yieldAll(
                        sequenceOf(it.space).plus(it.children).map { space ->
                            WorkspaceSchema.Space(
                                id = space.id!!,
                                name = space.name,
                                color = space.color,
                                avatars = space.preferences?.avatars_v2?.let {
                                    // Only two avatar kinds are mapped: a custom avatar keeps the
                                    // URL of its small hdpi image, and an emoji avatar keeps its
                                    // emoji. If preferences or avatars_v2 is null, avatars stays
                                    // null and the icon falls back to an initial letter.
                                    when (it) {
                                        is GraphQLSchema.SpaceAvatarsV2.SpaceAvatarsV2Custom -> {
                                            WorkspaceSchema.SpaceAvatar.Custom(it.small!!.hdpi!!.url)
                                        }
                                        is GraphQLSchema.SpaceAvatarsV2.SpaceAvatarsV2Emoji -> {
                                            WorkspaceSchema.SpaceAvatar.Emoji(it.emoji)
                                        }
                                    }
                                },
                            )
                        }
                    )
                }

            }.toList()
        }
    }

    // Surface fills the screen with the theme background behind the Scaffold.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        Scaffold(
            topBar = {
                ScaffoldTopBar(
                    title = "Choose a Workspace",
                    onDismissRequest = onDismissRequest,
                    onSaveRequest = {
                        onSaveRequest(newSpaceState.value)
                    }
                )
            }
        ) { innerPadding ->
            LazyColumn(
                modifier = Modifier
                    .padding(innerPadding)
                    .fillMaxWidth()
            ) {
                item {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceContainerHighest
                        )
                    ) {
                        // Built-in spaces always come before the fetched ones. A row counts as
                        // selected when its id matches the pending space's id, so a saved space
                        // passed in as spaceState shows as selected even if its other fields
                        // differ.
                        WorkspaceInfoStateDefinition.JALDEDEX_INTERNAL_WORKSPACES.forEachIndexed { index, space ->
                            SpaceCardItem(
                                space = space,
                                onClick = {
                                    newSpaceState.value = space
                                },
                                selected = space.id == newSpaceState.value.id
                            )
                            // Dividers go only between rows. With three built-ins, dividers follow
                            // indices 0 and 1 but not the last row.
                            if (index < WorkspaceInfoStateDefinition.JALDEDEX_INTERNAL_WORKSPACES.size - 1) {
                                HorizontalDivider(
                                    modifier = Modifier.padding(start = 64.dp)
                                )
                            }
                        }
                        // This divider separates the built-in group from the fetched group, and it
                        // is drawn only when fetched spaces exist, so the card never ends with a
                        // stray divider.
                        if (spacesToRender.value.isNotEmpty()) {
                            HorizontalDivider(
                                modifier = Modifier.padding(start = 64.dp)
                            )
                        }
                        spacesToRender.value.forEachIndexed { index, space ->
                            SpaceCardItem(
                                space = space,
                                onClick = {
                                    newSpaceState.value = space
                                },
                                selected = newSpaceState.value.id == space.id
                            )

                            // This follows the same between-rows rule as the built-in group, so
                            // the final fetched row has no divider under it.
                            if (index < spacesToRender.value.size - 1) {
                                HorizontalDivider(
                                    modifier = Modifier.padding(start = 64.dp)
                                )
                            }
                        }
                    }
                }
                item {
                    // The footer is a separate lazy item, so it scrolls below the card.
                    AppVersionFooter()
                }
            }
        }
    }
}

/**
 * The icon is a 40dp tile with 12dp corners, and its background color and its content are each
 * chosen from the avatar kind.
 */
@Composable
fun WorkspaceIcon(space: WorkspaceSchema.Space) {
    Box(
        modifier = Modifier
            .width(40.dp)
            .height(40.dp)
            .background(
                when (space.avatars) {
                    is WorkspaceSchema.SpaceAvatar.JaldedexBuiltIn -> MaterialTheme.colorScheme.onSurfaceVariant
                    else -> if (!space.color.isNullOrEmpty()) {
                        // android.graphics.Color.parseColor accepts strings like "#RRGGBB" and
                        // throws IllegalArgumentException on text it cannot parse. Built-in
                        // avatars skip this parsing and always use onSurfaceVariant.
                        Color(android.graphics.Color.parseColor(space.color))
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }
                },
                RoundedCornerShape(12.dp)
            ),
        contentAlignment = Alignment.Center
    ) {
        when (val avatars = space.avatars) {
            is WorkspaceSchema.SpaceAvatar.Custom -> {
                // Coil loads the URL asynchronously. Clipping to the same 12dp shape keeps the
                // image inside the tile's rounded corners.
                AsyncImage(
                    model = avatars.url,
                    contentDescription = null,
                    modifier = Modifier
                        .width(40.dp)
                        .height(40.dp)
                        .clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Fit
                )
            }
            is WorkspaceSchema.SpaceAvatar.Emoji -> {
                Text(text = avatars.emoji)
            }
            is WorkspaceSchema.SpaceAvatar.JaldedexBuiltIn -> {
                // The drawable is tinted surfaceVariant so it contrasts with the onSurfaceVariant
                // background used for built-in spaces.
                Image(
                    painter = painterResource(id = avatars.icon),
                    contentDescription = space.name,
                    colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.surfaceVariant)
                )
            }
            // When there is no avatar, the tile shows the first character of the name in white. A
            // null name falls back to "Untitled", which shows "U".
            null -> {
                Text(
                    text = (space.name ?: "Untitled").first().toString(),
                    color = Color.White
                )
            }
        }
    }
}


/**
 * A single workspace row whose label falls back to "Untitled" when the name is null.
 */
@Composable
fun SpaceCardItem(
    space: WorkspaceSchema.Space,
    onClick: () -> Unit,
    selected: Boolean = false
) {
    // The whole row takes the click with the RadioButton role. The RadioButton's own onClick is
    // null, so it only displays the state and a tap anywhere on the row goes to the row's onClick.
    CardItem(
        label = space.name ?: "Untitled",
        modifier = Modifier
            .clickable(
                role = Role.RadioButton,
                onClick = onClick
            ),
        leading = {
            WorkspaceIcon(space)
        },
        trailing = {
            RadioButton(
                selected = selected,
                onClick = null,
                modifier = Modifier.padding(end = 16.dp)
            )
        }
    )
}

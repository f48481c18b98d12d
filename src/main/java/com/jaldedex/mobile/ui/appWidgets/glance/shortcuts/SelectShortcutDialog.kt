/*
 * Shows a configuration dialog in which the user picks one widget shortcut, or none, from a
 * scrolling list. SelectShortcutDialog wraps ConfigurationDialog with a title, Cancel and Save
 * buttons, and ShortcutList as its body. ShortcutList lays out a "no shortcut" row first, then the
 * quick actions under a sticky header, then the space agents under a second header. The dialog
 * keeps no selection state: each tap goes out through onShortcutSelected, and the radio buttons
 * only move when the caller passes the new value back in as selectedShortcut.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.shortcuts

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jaldedex.mobile.ui.appWidgets.configuration.ConfigurationDialog
import com.jaldedex.mobile.ui.appWidgets.models.ShortcutsSchema

/**
 * Dialog with a list of shortcuts to select from.
 *
 * The first item in the list selects no shortcut.
 */
@Composable
fun SelectShortcutDialog(
    show: Boolean,
    selectedShortcut: ShortcutsSchema.Shortcut?,
    spaceAgents: List<ShortcutsSchema.Shortcut.SpaceAgent>,
    onShortcutSelected: (ShortcutsSchema.Shortcut?) -> Unit,
    onDismissRequest: () -> Unit,
    onSaveRequest: () -> Unit,
) = ConfigurationDialog(
    visible = show,
    onDismissRequest = onDismissRequest,
    header = { Text("Select shortcut") },
    footer = {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            Row {
                TextButton(
                    onClick = onDismissRequest,
                    modifier = Modifier.padding(8.dp),
                ) {
                    Text("Cancel")
                }
            }
            // Save only calls onSaveRequest, because each tap has already reported its selection
            // through onShortcutSelected.
            TextButton(
                onClick = onSaveRequest,
                modifier = Modifier.padding(8.dp),
            ) {
                Text("Save")
            }
        }
    },
    content = {
        ShortcutList(
            shortcut = selectedShortcut,
            spaceAgents = spaceAgents,
            modifier = Modifier
                .fillMaxWidth()
                .weight(weight = 1f),
            onShortcutSelected = onShortcutSelected,
        )
    },
)

/**
 * stickyHeader is an experimental foundation API, so this opt-in is needed to call it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ShortcutList(
    shortcut: ShortcutsSchema.Shortcut?,
    spaceAgents: List<ShortcutsSchema.Shortcut.SpaceAgent>,
    modifier: Modifier,
    onShortcutSelected: (ShortcutsSchema.Shortcut?) -> Unit,
) {
    LazyColumn(modifier = modifier) {
        // This row passes null both as its shortcut and to the callback, and it shows as checked
        // whenever the current selection is null.
        item {
            ShortcutListItem(
                shortcut = null,
                selected = shortcut == null,
                onClick = { onShortcutSelected(null) },
            )
        }

        stickyHeader { StickyHeader("Quick actions") }
        // Rows are matched by id rather than by object, so a selected shortcut with the same id as
        // a quick action checks that row even if it is a different instance.
        items(SelectShortcutDialogHelpers.QUICK_ACTIONS) { shortcutItem ->
            ShortcutListItem(
                shortcut = shortcutItem,
                selected = shortcut?.id == shortcutItem?.id,
                onClick = { onShortcutSelected(shortcutItem) },
            )
        }
        // The header is added only when there are agents, so an empty list leaves no header
        // without rows beneath it.
        if (spaceAgents.isNotEmpty()) {
            stickyHeader { StickyHeader("Space Agents") }
            items(spaceAgents) { shortcutItem ->
                ShortcutListItem(
                    shortcut = shortcutItem,
                    selected = shortcut?.id == shortcutItem.id,
                    onClick = { onShortcutSelected(shortcutItem) },
                )
            }
        }
    }
}

@Composable
private fun ShortcutListItem(
    shortcut: ShortcutsSchema.Shortcut?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The whole row and the radio button share one onClick, so tapping either one reports the same
    // shortcut.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the label all the width the radio button does not use, which keeps the
        // button at the end of the row; long names wrap to two lines and then end in an ellipsis.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .padding(start = 12.dp)
                .weight(weight = 1f),
        ) {
            // For the "no shortcut" row, both the icon and the name helpers receive null.
            getShortcutIcon(shortcut)
            Text(
                text = getShortcutName(shortcut),
                style = MaterialTheme.typography.labelLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
        RadioButton(
            selected = selected,
            onClick = onClick,
        )
    }
}

@Composable
private fun StickyHeader(text: String) {
    // The header gets its own surfaceVariant background so that rows scrolling under it while it
    // is pinned do not show through.
    Row(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(PaddingValues(horizontal = 12.dp, vertical = 8.dp)),
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

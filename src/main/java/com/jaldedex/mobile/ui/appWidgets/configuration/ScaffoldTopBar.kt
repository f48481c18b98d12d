/*
 * Renders a configuration screen's top app bar with the title as text, a leading close icon button
 * that calls onDismissRequest and a Save text button in the actions slot that calls onSaveRequest.
 */
package com.jaldedex.mobile.ui.appWidgets.configuration

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

/**
 * The opt-in is needed because TopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScaffoldTopBar(
    title: String,
    onDismissRequest: () -> Unit,
    onSaveRequest: () -> Unit
) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(
                onClick = onDismissRequest,
                content = { Icon(Icons.Default.Close, "clear changes to widget configurations") }
            )
        },
        actions = {
            TextButton(
                onClick = onSaveRequest,
                content = { Text("Save") }
            )
        }
    )
}

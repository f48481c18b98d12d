package com.jaldedex.mobile.ui.appWidgets.configuration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/**
 * Component containing a dialog containing configurations
 * @param visible of the widget
 * builds a header based off the slots, uses a dialog layout for widget configuration
 * @param onDismissRequest when the dialog is triggered to close.
 */
@Composable
fun ConfigurationDialog(
    visible: Boolean,
    modifier: Modifier = Modifier
        .fillMaxWidth()
        .height(375.dp),
    content: @Composable ColumnScope.() -> Unit,
    header: (@Composable ColumnScope.() -> Unit)? = null,
    footer: (@Composable ColumnScope.() -> Unit)? = null,
    onDismissRequest: () -> Unit,
) {
    // When not visible the dialog is not composed at all, so it leaves composition and its content
    // state is dropped until shown again.
    if (visible) {
        // Back presses and taps outside the card call onDismissRequest; the caller must set
        // visible to false there, or the dialog stays up.
        Dialog(onDismissRequest = onDismissRequest) {
            Card(
                modifier = modifier,
                shape = MaterialTheme.shapes.extraLarge
            ) {
                Column(
                    modifier = modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The divider comes only after a header, so a dialog without one starts
                    // straight with content.
                    header?.let {
                        it.invoke(this)
                        HorizontalDivider()
                    }

                    // Content fills the middle, between the optional header and footer, in the
                    // same column.
                    content.invoke(this)

                    // The divider comes before the footer, so header and footer each get one
                    // divider between them and the content.
                    footer?.let {
                        HorizontalDivider()
                        it.invoke(this)
                    }
                }
            }
        }
    }
}

/**
 * configuration dialog header
 * @param text to display
 * uses headline small
 */
@Composable
fun ConfigurationDialogHeader(
    text: String
) {
    // The 16dp padding on all sides sets the header off from the card edge.
    Text(
        text = text,
        modifier = Modifier.padding(16.dp),
        style = MaterialTheme.typography.headlineSmall,
    )
}

/*
 * Holds shared composable lambdas: a close icon with a content description for accessibility, and
 * a Save label. The label has a RowScope receiver, which gives it the type of CardItem's leading
 * and trailing slots.
 */
package com.jaldedex.mobile.ui.appWidgets.configuration

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close")
    }

    val saveText: @Composable RowScope.() -> Unit = {
        Text(text = "Save", style = MaterialTheme.typography.bodyLarge)
    }
}

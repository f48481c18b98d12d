/*
 * Keeps a composable lambda in an object field, so each lazy list using this item shares one
 * lambda instance instead of building a new one at every use.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.workspace

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object WorkspaceConfigurationScreenLambdas {
    // List item that only adds vertical spacing.
    val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier.height(24.dp),
        )
    }
}

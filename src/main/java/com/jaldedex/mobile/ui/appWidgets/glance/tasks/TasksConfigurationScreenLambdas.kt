/*
 * Holds two composable lambdas for the tasks configuration screen: a fixed 24 dp vertical gap and
 * the icon for the my-tasks entry.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.tasks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jaldedex.mobile.ui.appWidgets.glance.workspace.WorkspaceIcon

/**
 * The LazyItemScope receiver lets this be passed directly as lazy list item content.
 */
internal val configurationSpacerItem: (@Composable LazyItemScope.() -> Unit) = {
    Spacer(modifier = Modifier.height(24.dp))
}

/**
 * The RowScope receiver lets this fill slots that run inside a Row.
 */
internal val myTasksFallbackIcon: (@Composable RowScope.() -> Unit) = {
    WorkspaceIcon(TasksInfoStateDefinition.MY_TASKS_FALLBACK)
}

package com.jaldedex.mobile.ui.appWidgets.glance.tasks

import androidx.compose.runtime.Composable
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.CircularProgressIndicator
import androidx.glance.layout.RowScope

/**
 * Shared loading indicator tinted with the widget theme's primary colour, kept in one value so
 * every recomposition reuses it.
 */
internal val appWidgetLambda1: @Composable () -> Unit = {
    CircularProgressIndicator(color = GlanceTheme.colors.primary)
}

internal val appWidgetLambda2: @Composable RowScope.() -> Unit = {  }

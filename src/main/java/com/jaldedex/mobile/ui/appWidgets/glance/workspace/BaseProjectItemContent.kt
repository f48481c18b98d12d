/*
 * Draws the shared background box that each project cell's content sits in. The caller supplies
 * its click or layout modifier and the inner layout, and this function adds the themed fill and
 * spacing around them.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.workspace

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.background
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import com.jaldedex.mobile.ui.appWidgets.appWidgetInnerCornerRadius

/**
 * Content box of a project item: filled surface with inner corner radius, followed by the caller's modifier.
 */
@Composable
internal fun BaseProjectItemContent(
    contentModifier: GlanceModifier,
    content: @Composable () -> Unit,
) {
    // The caller's modifier is chained last, so it adds to the full-size fill, the surfaceVariant
    // color and the 4dp padding rather than replacing them.
    Box(
        modifier =
            GlanceModifier
                .fillMaxSize()
                .background(GlanceTheme.colors.surfaceVariant)
                .padding(4.dp)
                .appWidgetInnerCornerRadius()
                .then(contentModifier),
        content = content,
    )
}

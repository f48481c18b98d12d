/*
 * Bundles one Space with a list of Glance widget ids; no logic here.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.workspace

import androidx.glance.GlanceId
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.Space

internal data class GlanceAppWidgetSpaceState(
    val glanceIds: List<GlanceId>,
    val space: Space,
)

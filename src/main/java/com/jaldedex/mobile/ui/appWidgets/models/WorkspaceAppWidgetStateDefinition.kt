package com.jaldedex.mobile.ui.appWidgets.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name keeps data encoded under it decodable even if this class is renamed or
 * moved.
 */
@Serializable
@SerialName("com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.WorkspaceAppWidgetStateDefinition")
data class WorkspaceAppWidgetStateDefinition(
    val space: WorkspaceSchema.Space,
    val projects: WorkspaceSchema.ProjectState,
)

package com.jaldedex.mobile.ui.appWidgets.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each SerialName is written as the type discriminator, so changing one stops states that were
 * already encoded from decoding.
 */
@Serializable
@SerialName("com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.ProjectState")
sealed interface ProjectState {
    @Serializable
    @SerialName("com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.ProjectState.Loading")
    data object Loading : ProjectState

    @Serializable
    @SerialName("com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.ProjectState.Available")
    data class Available(val projects: List<Project>) : ProjectState

    @Serializable
    @SerialName("com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.ProjectState.Unavailable")
    data class Unavailable(val message: String) : ProjectState
}

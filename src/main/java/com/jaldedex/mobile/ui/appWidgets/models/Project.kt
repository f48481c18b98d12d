package com.jaldedex.mobile.ui.appWidgets.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing title, color or avatar fall back to these defaults, but missing stats or updatedAt fail
 * decoding.
 */
@Serializable
@SerialName("com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.Project")
data class Project(
    val id: String,
    val title: String = "",
    val color: String = "#EB4563",
    val avatar: String? = null,
    val stats: ProjectStats,
    val updatedAt: String,
)

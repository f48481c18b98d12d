package com.jaldedex.mobile.ui.appWidgets.models

import kotlinx.serialization.Serializable

class WorkspaceSchema {

    /**
     * Only id is required; color, name and avatars may be null or absent.
     */
    @Serializable
    data class Space(
        val id: String,
        val color: String?,
        val name: String?,
        val avatars: SpaceAvatar?,
    )
    /**
     * Both counts default to 0, so missing JSON fields decode instead of failing.
     */
    @Serializable
    data class ProjectStats(
        val totalCount: Int = 0,
        val completedCount: Int = 0,
    )}

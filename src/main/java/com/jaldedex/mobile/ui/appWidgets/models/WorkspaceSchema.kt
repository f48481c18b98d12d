/*
 * Defines kotlinx.serialization models for a workspace space, its avatar and its projects.
 * WorkspaceAppWidgetStateDefinition pairs one Space with a ProjectState, which is Loading,
 * Available with a project list, or Unavailable with a message.
 */
package com.jaldedex.mobile.ui.appWidgets.models

import com.jaldedex.mobile.util.GraphQLSchema
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class WorkspaceSchema {

    @Serializable
    data class Space(
        val id: String,
        val color: String?,
        val name: String?,
        val avatars: SpaceAvatar?,
    )
    /**
     * Both counts default to 0, so input that omits them decodes as zero.
     */
    @Serializable
    data class ProjectStats(
        val totalCount: Int = 0,
        val completedCount: Int = 0,
    )

    @Serializable
    sealed class SpaceAvatar {
        @Serializable
        data class JaldedexBuiltIn(
            val icon: Int,
            @SerialName("avatar_type")
            val type: String = "jaldedexBuiltIn"
        ) : SpaceAvatar()

        @Serializable
        data class Emoji(
            val emoji: String,
            @SerialName("avatar_type")
            val type: String = "emoji"
        ) : SpaceAvatar()

        @Serializable
        data class Custom(
            val url: String,
            @SerialName("avatar_type")
            val type: String = "custom"
        ) : SpaceAvatar()
    }

    /**
     * Only title, color and avatar have defaults; stats and updatedAt must be present when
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

    /**
     * The explicit serial names keep the stored discriminator values fixed even if these classes
     * are renamed or moved.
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

    /**
     * projectState is encoded under the "projects" key, not its property name.
     */
    @Serializable
    @SerialName("com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.WorkspaceAppWidgetStateDefinition")
    data class WorkspaceAppWidgetStateDefinition(
        val space: WorkspaceSchema.Space,
        @SerialName("projects") val projectState: WorkspaceSchema.ProjectState,
    )

    /**
     * Uses GraphQLSchema.Space, not the Space above; children is var, so its list can be replaced
     * after construction.
     */
    @Serializable
    @SerialName("com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.WorkspaceTree")
    data class WorkspaceTree(
        val id: String,
        val order: Int,
        val space: GraphQLSchema.Space,
        var children: List<GraphQLSchema.Space>,
    )
}

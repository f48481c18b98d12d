/*
 * Fetches project lists for home-screen widgets from a GraphQL endpoint and caches each resulting
 * widget state as JSON in private SharedPreferences. Each public suspend function first loads the
 * cached state for its key (a workspace id, "recent" or "starred") and, if there is none, builds
 * an Unavailable state to fall back on. It then sends a query with JSON-encoded variables through
 * NetworkClient. A null response, a non-200 code, an empty body or a body that fails to decode all
 * return that fallback unchanged. On success the edges are mapped to Project values, wrapped in an
 * Available state, written back to the cache and returned, so a later failed fetch still shows the
 * last good list.
 */
package com.jaldedex.mobile.ui.appWidgets.repository

import android.content.Context

import com.jaldedex.mobile.ui.appWidgets.glance.workspace.WorkspaceInfoStateDefinition
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.Project
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.ProjectState
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.ProjectStats
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.Space
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.SpaceAvatar
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.WorkspaceAppWidgetStateDefinition
import com.jaldedex.mobile.util.GraphQLSchema.DocumentEdge
import com.jaldedex.mobile.util.GraphQLSchema.DocumentFiltering
import com.jaldedex.mobile.util.GraphQLSchema.ResponseData
import com.jaldedex.mobile.util.GraphQLSchema.SpaceAvatarsV2
import com.jaldedex.mobile.util.NetworkClient

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * One NetworkClient and one lenient Json instance serve every request, and one SharedPreferences
 * file holds the states for every widget, told apart only by the key suffix.
 */
class WorkspaceProjectsRepo(private val context: Context) {
    private val networkClient = NetworkClient(context)
    /**
     * ignoreUnknownKeys lets server responses and cached states carry fields the models do not
     * declare without making decoding fail.
     */
    private val jsonBuilder = Json { ignoreUnknownKeys = true }
    private val sharedPreferences = context.getSharedPreferences(
        "JALDEDEX_WIDGET_PREFS", Context.MODE_PRIVATE
    )
    /**
     * Asks for a page of recent projects, each with its space's id, name and color, which
     * trimStarredOrRecentProjects uses for the per-project color.
     */
    private val RecentProjectsQuery = """
        query recentProjects(${'$'}first: Int!, ${'$'}after: String) {
          recentProjects(first: ${'$'}first, after: ${'$'}after) {
            edges {
              cursor
              node {
                id
                info
                shared_preferences
                updated_at
                space {
                  id
                  name
                  color
                }
              }
            }
          }
        }
        """.trimIndent()
    /**
     * Fetches one membership together with its space, the space's avatar and a filtered, ordered
     * page of documents. The two inline fragments cover the two SpaceAvatarsV2 shapes that the
     * avatar mapping below handles, and __typename is returned with each one so the payload states
     * which shape it is.
     */
    private val SpaceMembershipByIdQuery = """
        query SpaceMembershipById(
        ${'$'}spaceId: ID!,
        ${'$'}filterby: DocumentFiltering!,
        ${'$'}first: Int,
        ${'$'}after: String,
        ${'$'}orderby: [DocumentOrdering]) {
          membership(space_id: ${'$'}spaceId) {
            id
            order
            space {
              id
              name
              color
              preferences {
                avatars_v2 {
                  ... on SpaceAvatarsV2Emoji {
                    __typename
                    emoji
                  }
                  ... on SpaceAvatarsV2Custom {
                    __typename
                    small {
                      hdpi {
                        url
                      }
                    }
                  }
                }
              }
              documents_v2(
                filterby: ${'$'}filterby,
                first: ${'$'}first,
                after: ${'$'}after,
                orderby: ${'$'}orderby) {
                edges {
                  node {
                    id
                    info
                    shared_preferences
                    updated_at
                  }
                }
              }
            }
          }
        } """.trimIndent()

    /**
     * Serializes the state and stores it under "v1_widget_workspace_" plus the id, so id "starred"
     * becomes key "v1_widget_workspace_starred". apply() updates the in-memory preferences at once
     * and writes to disk in the background.
     */
    private fun setWorkspaceWidgetInfo(
        id: String,
        state: WorkspaceAppWidgetStateDefinition
    ) {
        val encodedState = jsonBuilder.encodeToString(WorkspaceAppWidgetStateDefinition.serializer(), state)
        with(sharedPreferences.edit()) {
            putString("v1_widget_workspace_" + id, encodedState)
            apply()
        }
    }

    /**
     * Returns the widget state for one workspace, and every path returns a non-null state even
     * though the type is nullable. A server-side null membership gives a fresh Unavailable state,
     * and only a fully decoded response replaces the cache.
     */
    suspend fun getWorkspaceProjects(
        workspace: Space
    ): WorkspaceAppWidgetStateDefinition? {
        // The last successful fetch for this workspace id is the fallback. With no cache, the
        // fallback carries the passed workspace but marks its projects Unavailable.
        var spaceProjectsWidgetState = getWorkspaceWidgetInfo(workspace.id)
        if (spaceProjectsWidgetState == null) {
            workspace.let {
                spaceProjectsWidgetState = WorkspaceAppWidgetStateDefinition(
                    space = workspace,
                    projectState = ProjectState.Unavailable("Unable to fetch workspace information")
                )
            }
        }
        // Only documents that are neither deleted nor archived are requested, with first = 30 as
        // the page size.
        val filter = DocumentFiltering(deleted = false, archived = false)
        val vars = SpaceMembershipByIdVariables(spaceId = workspace.id, filterby = filter, first = 30)
        networkClient.getRequest(
            SpaceMembershipByIdQuery,
            jsonBuilder.encodeToString(SpaceMembershipByIdVariables.serializer(), vars)
        ).let {
            return if (it == null) {
                //return a stored, expired or default projects
                spaceProjectsWidgetState
            } else {
                val (resultCode, body) = it
                if (resultCode != 200) {
                    spaceProjectsWidgetState
                } else {
                    if (body.isEmpty()) {
                        spaceProjectsWidgetState
                    } else {
                        // A body that decodes but has a null membership means the server answered
                        // without this membership. That case returns a new Unavailable state and
                        // ignores the cache, unlike the network and decode failures above.
                        val deserialized = decodeOrNull(
                            ResponseData.serializer(SpaceByMembershipIdResults.serializer()),
                            body
                        ) ?: return spaceProjectsWidgetState
                        val membership = deserialized.data.membership
                        if (membership == null) {
                            // return an error that informs user
                            return WorkspaceAppWidgetStateDefinition(
                                space = workspace,
                                projectState = ProjectState.Unavailable("Unable to fetch workspace information")
                            )
                        }
                        // A missing space color becomes the fixed default "#EB4563", and this one
                        // color is given to the space and to every project in it.
                        val workspaceColor = membership.space.color ?: "#EB4563"
                        val space = membership.space
                        // space.id is forced non-null, so a response without it throws instead of
                        // falling back. An emoji avatar keeps its emoji, a custom avatar keeps its
                        // small hdpi url (also forced non-null), and no avatar gives null.
                        val projectSpace = Space(
                            id = space.id!!,
                            color = workspaceColor,
                            name = space.name,
                            avatars = when (space.preferences?.avatars_v2) {
                                is SpaceAvatarsV2.SpaceAvatarsV2Emoji -> {
                                    SpaceAvatar.Emoji(emoji = space.preferences.avatars_v2.emoji)
                                }
                                is SpaceAvatarsV2.SpaceAvatarsV2Custom -> {
                                    SpaceAvatar.Custom(url = space.preferences.avatars_v2.small!!.hdpi!!.url)
                                }
                                null -> {
                                    null
                                }
                            }
                        )
                        // Edges with a null node are skipped. A missing title or updated_at
                        // becomes an empty string and missing counts become 0, so a node with no
                        // info yields title "" and ProjectStats(0, 0).
                        val projects = mutableListOf<Project>().apply {
                            val edges = membership.space.documents_v2?.edges ?: listOf()
                            for (edge in edges) {
                                edge.node?.let {
                                    add(Project(
                                        id = it.id!!,
                                        title = it.info?.title ?: "",
                                        color = workspaceColor,
                                        avatar = it.shared_preferences?.avatar?.value,
                                        stats = ProjectStats(it.info?.stats?.totalCount ?: 0, it.info?.stats?.completedCount ?: 0),
                                        updatedAt = it.updated_at ?: ""
                                    ))
                                }
                            }
                        }
                        spaceProjectsWidgetState = WorkspaceAppWidgetStateDefinition(
                            space = workspace,
                            projectState = ProjectState.Unavailable("Unable to fetch workspace information")
                        )
                        // The cached and returned state uses the space as the server returned it,
                        // with its color and avatar, rather than the workspace passed in.
                        spaceProjectsWidgetState = WorkspaceAppWidgetStateDefinition(
                            space = projectSpace,
                            projectState = ProjectState.Available(projects)
                        )
                        // Stored under the requested workspace id, which is the same key read at
                        // the start of this method.
                        setWorkspaceWidgetInfo(workspace.id, spaceProjectsWidgetState!!)
                        return spaceProjectsWidgetState
                    }
                }
            }
        }
    }
    /**
     * A missing or empty stored string gives null, so callers build their own default. A non-empty
     * string is decoded with the same lenient Json that wrote it.
     */
    private fun getWorkspaceWidgetInfo(id: String): WorkspaceAppWidgetStateDefinition? {
        sharedPreferences.getString("v1_widget_workspace_" + id, null).let {
            return if(it == null || it.isEmpty()) null else jsonBuilder.decodeFromString(
                WorkspaceAppWidgetStateDefinition.serializer(),
                it
            )
        }
    }
    /**
     * Follows the same fetch-and-cache flow as getWorkspaceProjects, keyed "recent" and labelled
     * with entry 1 of JALDEDEX_INTERNAL_WORKSPACES. There is no membership check here, and a null
     * edges list becomes an empty Available list.
     */
    suspend fun getRecentProjects(): WorkspaceAppWidgetStateDefinition? {
        var spaceProjectsWidgetState = getWorkspaceWidgetInfo("recent")
        if (spaceProjectsWidgetState == null) {
            spaceProjectsWidgetState = WorkspaceAppWidgetStateDefinition(
                space = WorkspaceInfoStateDefinition.JALDEDEX_INTERNAL_WORKSPACES[1],
                projectState = ProjectState.Unavailable("Unable to fetch workspace information")
            )
        }
        // Only first is set, so a single page of 30 is requested.
        val vars = DocumentConnectionVariables(first = 30)
        networkClient.getRequest(
            RecentProjectsQuery,
            jsonBuilder.encodeToString(DocumentConnectionVariables.serializer(), vars)
        ).let {
            return if (it == null) {
                //return a stored, expired or default projects
                spaceProjectsWidgetState
            } else {
                val (resultCode, body) = it
                if (resultCode != 200) {
                    spaceProjectsWidgetState
                } else {
                    if (body.isEmpty()) {
                        spaceProjectsWidgetState
                    } else {
                        val deserialized = decodeOrNull(
                            ResponseData.serializer(RecentProjectsResults.serializer()),
                            body
                        ) ?: return spaceProjectsWidgetState
                        spaceProjectsWidgetState = WorkspaceAppWidgetStateDefinition(
                            space = WorkspaceInfoStateDefinition.JALDEDEX_INTERNAL_WORKSPACES[1],
                            projectState = ProjectState.Available(trimStarredOrRecentProjects(deserialized.data.recentProjects.edges ?: listOf()))
                        )
                        setWorkspaceWidgetInfo("recent", spaceProjectsWidgetState!!)
                        return spaceProjectsWidgetState
                    }
                }
            }
        }
    }
    /**
     * Mirrors getRecentProjects for starred projects, keyed "starred" and labelled with entry 0 of
     * JALDEDEX_INTERNAL_WORKSPACES.
     */
    suspend fun getStarredProjects(): WorkspaceAppWidgetStateDefinition? {
        var spaceProjectsWidgetState = getWorkspaceWidgetInfo("starred")
        if (spaceProjectsWidgetState == null) {
            spaceProjectsWidgetState = WorkspaceAppWidgetStateDefinition(
                space = WorkspaceInfoStateDefinition.JALDEDEX_INTERNAL_WORKSPACES[0],
                projectState = ProjectState.Unavailable("Unable to fetch workspace information")
            )
        }
        val vars = DocumentConnectionVariables(first = 30)
        networkClient.getRequest(
            StarredProjectsQuery,
            Json.encodeToString(DocumentConnectionVariables.serializer(), vars)
        ).let {
            return if (it == null) {
                //return a stored, expired or default projects
                spaceProjectsWidgetState
            } else {
                val (resultCode, body) = it
                if (resultCode != 200) {
                    spaceProjectsWidgetState
                } else {
                    if (body.isEmpty()) {
                        spaceProjectsWidgetState
                    } else {
                        val deserialized = decodeOrNull(
                            ResponseData.serializer(StarredProjectsResults.serializer()),
                            body
                        ) ?: return spaceProjectsWidgetState
                        spaceProjectsWidgetState = WorkspaceAppWidgetStateDefinition(
                            space = WorkspaceInfoStateDefinition.JALDEDEX_INTERNAL_WORKSPACES[0],
                            projectState = ProjectState.Available(trimStarredOrRecentProjects(deserialized.data.starredProjects.edges ?: listOf()))
                        )
                        setWorkspaceWidgetInfo("starred", spaceProjectsWidgetState!!)
                        return spaceProjectsWidgetState
                    }
                }
            }
        }
    }

    /**
     * A body that does not decode, such as an error payload, gives null, so the caller returns the
     * stored or default state as for a failed request.
     */
    private fun <T> decodeOrNull(deserializer: DeserializationStrategy<T>, body: String): T? =
        try {
            // Only SerializationException and its subclasses are caught here, and any other
            // exception reaches the caller.
            jsonBuilder.decodeFromString(deserializer, body)
        } catch (e: SerializationException) {
            null
        }

    /**
     * Maps recent or starred edges to Projects in the same way as the workspace mapping, except
     * that each project takes its own space's color. It falls back to "#EB4563" when the node has
     * no space or no color. Null nodes are dropped, and the built list is copied into a read-only
     * list.
     */
    private fun trimStarredOrRecentProjects(edges: List<DocumentEdge>): List<Project> {
        return buildList {
            for (edge in edges) {
                edge.node?.let {
                    add(
                        Project(
                            id = it.id!!,
                            title = it.info?.title ?: "",
                            color = it.space?.color ?: "#EB4563",
                            avatar = it.shared_preferences?.avatar?.value,
                            stats = ProjectStats(it.info?.stats?.totalCount ?: 0, it.info?.stats?.completedCount ?: 0),
                            updatedAt = it.updated_at ?: ""
                        )
                    )
                }
            }
        }.toList()
    }

    /**
     * The starred query sits in the companion, so one string is shared by all instances, while the
     * recent and membership queries are built once per instance.
     */
    companion object  {
        /**
         * Has the same shape as the recent query but reads the starredProjects field, so
         * trimStarredOrRecentProjects can map both results.
         */
        private val StarredProjectsQuery = """
            query starredProjects(${'$'}first: Int!, ${'$'}after: String) {
              starredProjects(first: ${'$'}first, after: ${'$'}after) {
                edges {
                  cursor
                  node {
                    id
                    info
                    shared_preferences
                    updated_at
                    space {
                      id
                      name
                      color
                    }
                  }
                }
              }
            }
            """.trimIndent()

    }
}

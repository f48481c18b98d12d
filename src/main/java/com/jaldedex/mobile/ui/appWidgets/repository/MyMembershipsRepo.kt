/*
 * Fetches the user's memberships with one GraphQL request and groups them into top-level workspace
 * trees. The constructor creates a NetworkClient only when NetworkClient.isCookiesAvailable
 * passes. Without it, getMemberships returns an empty list without any request. The decoded
 * connection's edges are flattened to Membership nodes, which buildWorkspaceTrees splits into
 * parents and children keyed by parent space id. Both levels are sorted by order, with a missing
 * membership order counted as 0.
 */
package com.jaldedex.mobile.ui.appWidgets.repository

import android.content.Context
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.WorkspaceTree
import com.jaldedex.mobile.util.GraphQLSchema.Membership
import com.jaldedex.mobile.util.GraphQLSchema.MembershipConnection
import com.jaldedex.mobile.util.GraphQLSchema.MembershipFiltering
import com.jaldedex.mobile.util.GraphQLSchema.ResponseData
import com.jaldedex.mobile.util.NetworkClient
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import java.net.HttpURLConnection

/**
 * The query takes $filterby and asks for each membership's space, its parent membership's space,
 * and its avatar as either an emoji or a custom image URL. `${'$'}` puts a literal dollar sign
 * inside the raw string.
 */
private val query = """
  query Memberships(${'$'}filterby: MembershipFiltering) {
  memberships(filterby: ${'$'}filterby) {
    totalCount
    edges {
      node {
        id
        order
        space {
          id
          name
          color
          parent_membership {
            id
            space {
              id
              name
            }
          }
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
        }
      }
    }
  }
}""".trimIndent()

class MyMembershipsRepo(context: Context) {

    private var networkClient: NetworkClient? = null

    init {
        val appContext = context.applicationContext
        if (NetworkClient.isCookiesAvailable(appContext)) {
            networkClient = NetworkClient(appContext)
        }
    }

    fun getMemberships(): List<Membership> {
        if (networkClient == null) {
            return emptyList()
        }

        val json = Json
        val variablesString = json.encodeToString(
            MembershipsVariables.serializer(),
            MembershipsVariables(
                MembershipFiltering(
                    show_as_child = false,
                )
            )
        )
        // A null response, a non-200 code or an empty body each throw below rather than returning
        // an empty list, so callers must handle exceptions.
        val response = networkClient!!.getRequest(query, variablesString)

        if (response === null) {
            throw Exception("Empty response object")
        }

        val (code, content) = response
        if (code != HttpURLConnection.HTTP_OK) {
            throw Exception("Invalid response code: " + code + "\n" + content)
        }
        if (content.isEmpty()) {
            throw Exception("Empty response object")
        }

        // The serializer is resolved for the full generic type ResponseData<MembershipsResults>.
        // Default Json rejects unknown keys, so any field missing from the schema classes makes
        // decoding throw.
        val responseSerializer = json.serializersModule.serializer<ResponseData<MembershipsResults>>()
        val responseData = json.decodeFromString(responseSerializer, content)
        return getMembershipsFromMembershipConnection(responseData.data.memberships)
    }

    // Edges with a null node are skipped, and a null edges list yields an empty list. For example,
    // edges [m1, null, m2] give [m1, m2].
    private fun getMembershipsFromMembershipConnection(members: MembershipConnection): List<Membership> {
        val membershipList = mutableListOf<Membership>()
        members.edges?.let {
            for (edge in it) {
                val membership = edge.node ?: continue
                membershipList.add(membership)
            }
            return membershipList.toList()
        }
        return emptyList()
    }

    private val membershipOrderComparator =
        Comparator<Membership> { first, second -> (first.order ?: 0) - (second.order ?: 0) }
    private val workspaceTreeOrderComparator =
        Comparator<WorkspaceTree> { first, second -> first.order - second.order }

    // Memberships without a parent space id, whether null or empty, become trees keyed by their
    // own space id. All others are grouped by parent id and attached after the loop, so a child
    // listed before its parent still lands under it. Children whose parent id matches no tree are
    // dropped. Example: A(order 2), B(order 1), C(order 5, parent A) and D(order 3, parent A) give
    // [B, A], with A's children [D, C].
    fun buildWorkspaceTrees(memberships: List<Membership>): List<WorkspaceTree> {
        val workspaceMap = mutableMapOf<String, WorkspaceTree>()
        val folderMap = mutableMapOf<String, MutableList<Membership>>()

        memberships.forEach { membership ->
            val parentId = membership.space.parent_membership?.space?.id
            if (parentId.isNullOrEmpty()) {
                // Parent workspace.
                workspaceMap[membership.space.id!!] = WorkspaceTree(
                    id = membership.space.id,
                    order = membership.order ?: 0,
                    space = membership.space,
                    children = emptyList(),
                )
            } else {
                // Child.
                if (folderMap.containsKey(parentId).not()) {
                    folderMap[parentId] = mutableListOf()
                }
                folderMap[parentId]?.add(membership)
            }
        }

        // Map children.
        folderMap.forEach { (parentId, memberships) ->
            val children = memberships
                .sortedWith(membershipOrderComparator)
                .map { it.space }
            // Only the child spaces are kept, sorted by membership order; the child memberships
            // themselves are discarded.
            workspaceMap[parentId]?.children = children
        }

        return workspaceMap.values.sortedWith(workspaceTreeOrderComparator).toList()
    }
}

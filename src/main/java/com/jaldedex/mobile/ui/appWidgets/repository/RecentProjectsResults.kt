/*
 * Deserializable wrapper holding the recent projects document connection from a GraphQL response.
 */
package com.jaldedex.mobile.ui.appWidgets.repository

import com.jaldedex.mobile.util.GraphQLSchema.DocumentConnection
import kotlinx.serialization.Serializable

@Serializable
data class RecentProjectsResults(
    val recentProjects: DocumentConnection
)

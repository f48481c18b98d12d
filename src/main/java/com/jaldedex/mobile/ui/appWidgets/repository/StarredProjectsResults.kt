/*
 * Holds the decoded starred-projects response; starredProjects is non-null with no default, so
 * decoding fails if the field is missing or null.
 */
package com.jaldedex.mobile.ui.appWidgets.repository

import com.jaldedex.mobile.util.GraphQLSchema
import kotlinx.serialization.Serializable

@Serializable
data class StarredProjectsResults(
    val starredProjects: GraphQLSchema.DocumentConnection
)

/*
 * Holds the decoded `data` payload of the space agents query, wrapping a single agent connection.
 */
package com.jaldedex.mobile.ui.appWidgets.repository

import com.jaldedex.mobile.util.GraphQLSchema
import kotlinx.serialization.Serializable

@Serializable
data class SpaceAgentsResults(
    val spaceAgents: GraphQLSchema.SpaceAgentConnection
)

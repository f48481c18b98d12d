package com.jaldedex.mobile.util

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields may be null when the query does not request them.
 */
@Serializable
@SerialName("com.jaldedex.mobile.util.GraphQLSchema.SpaceAgentConnection")
data class SpaceAgentConnection(
    val edges: List<SpaceAgentEdge>? = null,
    val totalCount: Int? = null
)

package com.jaldedex.mobile.util

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One pagination entry; cursor and node are independently nullable.
 */
@Serializable
@SerialName("com.jaldedex.mobile.util.GraphQLSchema.SpaceAgentEdge")
data class SpaceAgentEdge(
    val cursor: String? = null,
    val node: SpaceAgent? = null
)

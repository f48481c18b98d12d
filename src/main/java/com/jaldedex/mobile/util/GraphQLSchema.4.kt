package com.jaldedex.mobile.util

import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so an edge missing either key in the JSON still decodes.
 */
class GraphQLSchema {
    @Serializable
    data class TaskEdge(val cursor: String? = null, val node: Task? = null)
}

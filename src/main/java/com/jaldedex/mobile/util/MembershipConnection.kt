package com.jaldedex.mobile.util

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing edges field decodes as null rather than an empty list, so callers must handle null.
 */
@Serializable
@SerialName("com.jaldedex.mobile.util.GraphQLSchema.MembershipConnection")
data class MembershipConnection(private val totalCount: Int? = null, val edges: List<MembershipEdge>? = null)

/*
 * Holds the variables sent with a space membership query: spaceId is required, and filtering, page
 * size, the after cursor and ordering are optional.
 */
package com.jaldedex.mobile.ui.appWidgets.repository

import com.jaldedex.mobile.util.GraphQLSchema
import kotlinx.serialization.Serializable

/**
 * The optional fields default to null, and kotlinx.serialization leaves default values out of the
 * encoded JSON unless encodeDefaults is enabled.
 */
@Serializable
data class SpaceMembershipByIdVariables(
    val spaceId: String,
    val filterby: GraphQLSchema.DocumentFiltering? = null,
    val first: Int? = null,
    val after: String? = null,
    val orderby: List<GraphQLSchema.DocumentOrdering>? = null
)

/*
 * Supplies the GraphQL variables sent with the space agents query.
 */
package com.jaldedex.mobile.ui.appWidgets.repository

import com.jaldedex.mobile.util.GraphQLSchema
import kotlinx.serialization.Serializable

/**
 * Defaults ask for the first 40 agents with no cursor or filter; the repo's encodeDefaults setting
 * keeps these defaults in the encoded JSON.
 */
@Serializable
data class SpaceAgentsVariables(
    val first: Int? = 40,
    val after: String? = null,
    val filterby: GraphQLSchema.SpaceAgentFiltering? = null
)

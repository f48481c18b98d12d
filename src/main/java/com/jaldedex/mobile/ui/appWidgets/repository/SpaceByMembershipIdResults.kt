/*
 * Holds the decoded response of a membership lookup query, whose single membership field is
 * nullable.
 */
package com.jaldedex.mobile.ui.appWidgets.repository

import com.jaldedex.mobile.util.GraphQLSchema
import kotlinx.serialization.Serializable

@Serializable
data class SpaceByMembershipIdResults(
    val membership: GraphQLSchema.Membership?
)

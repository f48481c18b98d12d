/*
 * Deserializable wrapper holding the memberships connection from a GraphQL response.
 */
package com.jaldedex.mobile.ui.appWidgets.repository

import com.jaldedex.mobile.util.GraphQLSchema.MembershipConnection
import kotlinx.serialization.Serializable

@Serializable
data class MembershipsResults(
    val memberships: MembershipConnection
)

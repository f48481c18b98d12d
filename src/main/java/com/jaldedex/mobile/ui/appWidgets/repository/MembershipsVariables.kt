/*
 * Serializable GraphQL variables carrying an optional membership filter under the key filterby.
 */
package com.jaldedex.mobile.ui.appWidgets.repository

import com.jaldedex.mobile.util.GraphQLSchema.MembershipFiltering
import kotlinx.serialization.Serializable

@Serializable
data class MembershipsVariables(
    private var filterby: MembershipFiltering? = null
)

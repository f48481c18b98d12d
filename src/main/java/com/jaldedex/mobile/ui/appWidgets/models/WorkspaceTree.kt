package com.jaldedex.mobile.ui.appWidgets.models

import com.jaldedex.mobile.util.GraphQLSchema
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Changing this serial name breaks decoding of data already written under it; children stays
 * reassignable after construction.
 */
@Serializable
@SerialName("com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.WorkspaceTree")
data class WorkspaceTree(
    val id: String,
    val order: Int,
    val space: GraphQLSchema.Space,
    var children: List<GraphQLSchema.Space>,
)

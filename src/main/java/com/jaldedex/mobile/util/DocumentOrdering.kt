package com.jaldedex.mobile.util

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Direction defaults to "asc" when absent from decoded input; sort has no default.
 */
@Serializable
@SerialName("com.jaldedex.mobile.util.GraphQLSchema.DocumentOrdering")
public data class DocumentOrdering(
    private val sort: String,
    private val direction: String = "asc",
)

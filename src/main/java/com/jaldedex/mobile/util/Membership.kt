package com.jaldedex.mobile.util

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except space defaults to null, so input lacking them still decodes; space is
 * required.
 */
@Serializable
@SerialName("com.jaldedex.mobile.util.GraphQLSchema.Membership")
data class Membership(
    private val id: String? = null,
    private val role: String? = null,
    val order: Int? = null,
    val space: Space
)

package com.jaldedex.mobile.util

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized under the explicit name given below, so renaming or moving this class leaves its
 * serial name unchanged.
 */
@Serializable
@SerialName("com.jaldedex.mobile.util.GraphQLSchema.Image")
data class Image(val url: String)

package com.jaldedex.mobile.util

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * avatars_v2 matches the serialised key and decodes to null when absent.
 */
@Serializable
@SerialName("com.jaldedex.mobile.util.GraphQLSchema.SpacePreferences")
data class SpacePreferences(
    val avatars_v2: SpaceAvatarsV2? = null,
)

package com.jaldedex.mobile.util

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Avatar setting from a space's preferences: either a customised avatar
 * (small and default images) or a single emoji.
 */
@Serializable(with = SpaceAvatarsV2Serializer::class)
sealed class SpaceAvatarsV2 {
    /**
     * Both images default to null, so either key may be omitted.
     */
    @Serializable
    @SerialName("com.jaldedex.mobile.util.GraphQLSchema.SpaceAvatarsV2.SpaceAvatarsV2Custom")
    data class SpaceAvatarsV2Custom(
        val small: SpaceAvatar? = null,
        @SerialName("default") val default: SpaceAvatar? = null,
        val __typename: String = "SpaceAvatarsV2Custom",
    ) : SpaceAvatarsV2()

    /**
     * emoji has no default, so decoding fails without it.
     */
    @Serializable
    @SerialName("com.jaldedex.mobile.util.GraphQLSchema.SpaceAvatarsV2.SpaceAvatarsV2Emoji")
    data class SpaceAvatarsV2Emoji(
        val emoji: String,
        val __typename: String = "SpaceAvatarsV2Emoji",
    ) : SpaceAvatarsV2()
}

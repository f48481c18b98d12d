package com.jaldedex.mobile.util

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoding and decoding go through SpaceAgentAvatarSerializer, so the SerialName values and type
 * fields below take effect only as far as that serializer uses them.
 */
@Serializable(with = SpaceAgentAvatarSerializer::class)
sealed class AgentAvatar {
    @Serializable
    @SerialName("com.jaldedex.mobile.util.GraphQLSchema.AgentAvatar.SpaceAvatarCustom")
    data class SpaceAvatarCustom(
        val url: String,
        val type: String = "custom"
    ) : AgentAvatar()

    @Serializable
    @SerialName("com.jaldedex.mobile.util.GraphQLSchema.AgentAvatar.SpaceAvatarEmoji")
    data class SpaceAvatarEmoji(
        val emoji: String,
        val type: String = "emoji"
    ) : AgentAvatar()
}

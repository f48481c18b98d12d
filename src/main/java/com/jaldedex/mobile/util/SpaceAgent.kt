package com.jaldedex.mobile.util

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a response that omits any of them still decodes; avatar goes
 * through its own serializer.
 */
@Serializable
@SerialName("com.jaldedex.mobile.util.GraphQLSchema.SpaceAgent")
data class SpaceAgent(
    val id: String? = null,
    val name: String? = null,
    val space_id: String? = null,
    @Serializable(with = SpaceAgentAvatarSerializer::class)
    val avatar: AgentAvatar? = null
)

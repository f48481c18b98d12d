/*
 * Decodes agent avatars polymorphically, reading the object's "type" value before choosing which
 * concrete avatar serializer parses it.
 */
package com.jaldedex.mobile.util

import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Picks the agent avatar serializer from the "type" field of the JSON object.
 */
internal object SpaceAgentAvatarSerializer : JsonContentPolymorphicSerializer<GraphQLSchema.AgentAvatar>(GraphQLSchema.AgentAvatar::class) {
  /**
   * A missing key, a non-primitive value, or any type other than "custom" or "emoji" throws and
   * aborts the whole decode.
   */
  override fun selectDeserializer(element: JsonElement) = when (element.jsonObject["type"]?.jsonPrimitive?.content) {
    "custom" -> GraphQLSchema.AgentAvatar.SpaceAvatarCustom.serializer()
    "emoji" -> GraphQLSchema.AgentAvatar.SpaceAvatarEmoji.serializer()
    else -> throw Exception("Unknown SpaceAvatars type: key 'type' not found or does not matches any module type")
  }
}

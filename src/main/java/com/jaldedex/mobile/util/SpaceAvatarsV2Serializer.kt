/*
 * Decodes space avatars polymorphically, using the GraphQL "__typename" field to choose between
 * the emoji and custom serializers.
 */
package com.jaldedex.mobile.util

import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Picks the space avatar serializer from the "__typename" field of the JSON object.
 */
internal object SpaceAvatarsV2Serializer : JsonContentPolymorphicSerializer<GraphQLSchema.SpaceAvatarsV2>(GraphQLSchema.SpaceAvatarsV2::class) {
  /**
   * Only the exact names "SpaceAvatarsV2Emoji" and "SpaceAvatarsV2Custom" match; a missing or
   * differently named __typename throws, and jsonObject itself throws if the element is not an
   * object.
   */
  override fun selectDeserializer(element: JsonElement) = when (element.jsonObject["__typename"]?.jsonPrimitive?.content) {
    "SpaceAvatarsV2Emoji" -> GraphQLSchema.SpaceAvatarsV2.SpaceAvatarsV2Emoji.serializer()
    "SpaceAvatarsV2Custom" -> GraphQLSchema.SpaceAvatarsV2.SpaceAvatarsV2Custom.serializer()
    else -> throw Exception("Unknown SpaceAvatars type: key '__typename' not found or does not matches any module type")
  }
}

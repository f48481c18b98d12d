package com.jaldedex.mobile.util

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All three fields default to null, so payloads may omit any of them.
 */
@Serializable
@SerialName("com.jaldedex.mobile.util.GraphQLSchema.DocumentSharedPreferences")
public data class DocumentSharedPreferences(
    private val start: DateTimeDesc? = null,
    private val end: DateTimeDesc? = null,
    public val avatar: DocumentAvatar? = null,
)

package com.jaldedex.mobile.util

import kotlinx.serialization.Serializable

/**
 * Payload sits under a top-level "data" key; T needs its own serializer.
 */
@Serializable
data class ResponseData<out T>(
    val data: T,
)

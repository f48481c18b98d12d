package com.jaldedex.mobile.util

import kotlinx.serialization.Serializable

/**
 * Both fields lack defaults, so decoding fails when the payload omits type or value.
 */
@Serializable
data class DocumentAvatar (

    val type: String,

    val value: String
)

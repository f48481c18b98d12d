package com.jaldedex.mobile.util

import kotlinx.serialization.Serializable

/**
 * A null cursor or node decodes without error, so consumers must check both.
 */
@Serializable
data class DocumentEdge(
    val cursor: String? = null,
    val node: Document? = null
)

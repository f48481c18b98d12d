package com.jaldedex.mobile.util

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so an empty JSON object still decodes successfully.
 */
@Serializable
data class  DocumentConnection (

    val totalCount: Int? = null,

    val edges: List<DocumentEdge>? = null
)

package com.jaldedex.mobile.util

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name, not the Kotlin class name, identifies this type in encoded data, so renaming
 * the class keeps payloads compatible.
 */
@Serializable
@SerialName("com.jaldedex.mobile.util.GraphQLSchema.DocumentInfoStats")
public data class DocumentInfoStats(
    private val cleared: Boolean,
    private val completed: Boolean,
    val totalCount: Int,
    val completedCount: Int,
)
